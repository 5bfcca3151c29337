/*
 * Computes GETINVACT by querying relations for holder (3), investee (4), change type (1), share
 * case (0) and investment change type (2) between the parsed start (6) and end (7) dates. When a
 * currency is given at 5, only rows whose holderec.number equals it are kept before investamount
 * is summed. A failure such as unparsable date text is stored on that formula alone.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.GetInvActFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * GETINVACT(share case, change type, investment change type, holder, investee, currency, start,
 * end): the amount the holder invested in the investee from start to end, over the relations kept
 * in the given currency.
 */
public class GetInvActCalculate extends AbstractCalculate<GetInvActFormula> {

    /**
     * The sheet fills the parameters before calculation; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the parameters are complete
    }

    @Override
    protected void execCalculate(List<GetInvActFormula> formulas) {
        for (GetInvActFormula f : formulas) {
            try {
                if (f.getParamList().size() != 8) {
                    throw new EvalException("GETINVACT needs 8 parameters.");
                }
                String currency = p(f, 5);
                List<DynamicObject> rows = InvShareRelations.query(_ctx, p(f, 3), p(f, 4), p(f, 1), p(f, 0), p(f, 2),
                        InvShareRelations.date(p(f, 6)), InvShareRelations.date(p(f, 7)));
                // The currency filter runs in memory after the query. A blank currency keeps every
                // row, and the comparison is exact and case-sensitive.
                if (!currency.isEmpty()) {
                    rows = rows.stream().filter(r -> currency.equals(r.getString("holderec.number"))).collect(Collectors.toList());
                }
                f.setValue(InvShareRelations.sum(rows, "investamount"));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private static String p(GetInvActFormula f, int i) {
        return f.getParamList().get(i).toString().trim();
    }
}
