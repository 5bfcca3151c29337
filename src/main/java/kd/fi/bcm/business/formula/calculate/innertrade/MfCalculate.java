/*
 * Mf subtracts IntrRowData.total of the part reference from IntrRowData.single of the total
 * reference, and records any failure on that formula only.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.MfFormula;

/**
 * Mf(total[, part], row key): fills the difference item: the field of the total's model row less
 * the part field added up over the part model's rows (the part defaults to the total field).
 */
public class MfCalculate extends AbstractCalculate<MfFormula> {

    /**
     * The rows are on the context; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the rows are on the context
    }

    @Override
    protected void execCalculate(List<MfFormula> formulas) {
        for (MfFormula f : formulas) {
            try {
                String totalRef = f.getParamList().get(0).toString();
                // Three or more parameters name a separate part; otherwise the total's own field
                // is summed over its model's row list.
                String partRef = f.getParamList().size() > 2 ? f.getParamList().get(1).toString() : totalRef;
                // For example, a total row of 1000 and part rows of 300 and 500 give 200.
                f.setValue(IntrRowData.single(_ctx, f, totalRef).subtract(IntrRowData.total(_ctx, f, partRef)));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }
}
