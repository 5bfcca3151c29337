/*
 * Computes GETINVPER with the same query positions as GETINVACT, but with no currency, so start
 * and end sit at 5 and 6. It sums changescale over the matched rows, and no match gives zero. A
 * wrong parameter count or an unparsable date becomes the formula's exception instead of stopping
 * the batch.
 */
package kd.fi.bcm.business.formula.calculate.inv;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.inv.GetInvPerFormula;
import kd.fi.bcm.fel.exception.EvalException;

/**
 * GETINVPER(share case, change type, investment change type, holder, investee, start, end): the
 * share ratio the holder gained in the investee by the changes invested from start to end (the
 * change scales added up). Blank conditions and the change type None select everything.
 */
public class GetInvPerCalculate extends AbstractCalculate<GetInvPerFormula> {

    /**
     * The sheet fills the parameters before calculation; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the parameters are complete
    }

    @Override
    protected void execCalculate(List<GetInvPerFormula> formulas) {
        for (GetInvPerFormula f : formulas) {
            try {
                if (f.getParamList().size() != 7) {
                    throw new EvalException("GETINVPER needs 7 parameters.");
                }
                // Null changescale values are skipped by the sum, so a row without a scale adds
                // nothing.
                f.setValue(InvShareRelations.sum(InvShareRelations.query(_ctx, p(f, 3), p(f, 4), p(f, 1), p(f, 0), p(f, 2),
                        InvShareRelations.date(p(f, 5)), InvShareRelations.date(p(f, 6))), "changescale"));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    private static String p(GetInvPerFormula f, int i) {
        return f.getParamList().get(i).toString().trim();
    }
}
