/*
 * Computes the DESP share ratio for each formula in a batch. The parameters are read as trimmed
 * text. The holder (6), investee (7) and change type (1) go to InvShareRelations.query, with the
 * end of the year (4) and period (5) as the upper date bound, and the scale of the newest row
 * becomes the value. A failure is stored on its own formula rather than thrown, so the rest of the
 * batch still runs.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.DEspFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * DESP(unit, change type, relation type, scenario, year, period, holder, investee): the dynamic
 * share ratio, i.e. the share scale of the holder's latest relation in the investee up to the end of
 * the period; 0 without one. The unit is put first by the sheet.
 */
public class DEspCalculate extends AbstractCalculate<DEspFormula> {

    /**
     * The sheet fills the parameters before calculation; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the parameters are complete
    }

    @Override
    protected void execCalculate(List<DEspFormula> formulas) {
        for (DEspFormula f : formulas) {
            try {
                if (f.getParamList().size() != 8) {
                    throw new EvalException("DESP needs 8 parameters.");
                }
                List<DynamicObject> rows = InvShareRelations.query(_ctx, p(f, 6), p(f, 7), p(f, 1), null, null,
                        null, InvShareRelations.periodEnd(_ctx, p(f, 4), p(f, 5)));
                // Rows arrive ordered by investdate descending, so index 0 is the latest relation.
                // An empty result or a null scale yields zero.
                BigDecimal scale = rows.isEmpty() ? null : rows.get(0).getBigDecimal("sharescale");
                f.setValue(scale == null ? BigDecimal.ZERO : scale);
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private static String p(DEspFormula f, int i) {
        return f.getParamList().get(i).toString().trim();
    }
}
