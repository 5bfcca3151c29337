/*
 * Functional callback that sets a formula's value from collected results. A lambda implements only
 * the four-argument method, and the two-argument default forwards to it with collects and dynaKey
 * both null, so every implementation must tolerate those two nulls.
 */
package kd.fi.bcm.business.formula.model.value;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;

/**
 * Sets a collected formula's value from the results collected for one member combination.
 */
@FunctionalInterface
public interface ICollectResultHandle {

    void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx);

    /**
     * Called by the calculation for each collected formula. A handle that knows the current
     * combination and its results passes them on; by default neither is known, which leaves the
     * formula's value as it is.
     */
    default void handle(IFormula formula, ICalContext ctx) {
        handle(null, null, formula, ctx);
    }
}
