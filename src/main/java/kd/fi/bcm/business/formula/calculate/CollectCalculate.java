/*
 * Runs each formula through the collect handle and records any failure on that formula. Then it
 * passes the formulas that did not fail and have no floating member to the stable handle in one
 * batch. Either handle may be absent from the context, and its step is then skipped.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * Calculates collected formulas one member combination at a time: each formula takes its value
 * from the results collected before, through the context's collect result handle. Formulas whose
 * text has no floating member ("@") give the same value for every combination and are handed to
 * the stable result handle.
 */
public class CollectCalculate extends AbstractCalculate<Formula> {

    /**
     * The collected results are prepared by the collect service, not here.
     */
    @Override
    protected void initFormula() {
        // nothing to prepare: the results come from the handle
    }

    @Override
    protected void execCalculate(List<Formula> formulas) {
        List<IFormula> stable = new ArrayList<>();
        for (Formula f : formulas) {
            try {
                if (_ctx.getCollectResultHandle() != null) {
                    _ctx.getCollectResultHandle().handle(f, _ctx);
                }
                // A formula that failed, inside the handle or before it, is never passed on as
                // stable. The "@" test is made on the formula's toString.
                if (!f.hasException() && !f.toString().contains("@")) {
                    stable.add(f);
                }
            } catch (Exception e) {
                f.setException(e);
            }
        }
        // The stable handle gets one call per batch and is never called with an empty list.
        if (!stable.isEmpty() && _ctx.getCollectStableResultHandle() != null) {
            _ctx.getCollectStableResultHandle().handle(stable);
        }
    }
}
