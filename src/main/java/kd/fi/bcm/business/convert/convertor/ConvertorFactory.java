/*
 * Builds the fixed, ordered chain of conversion steps for one context: a rate step and then a
 * user-formula step, both of them sharing the same context object.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.convert.ctx.ICvtContext;

/**
 * The steps of a standard conversion, in order: every cell at the rate of its account and change
 * type, then the user-defined conversion formulas, which may replace cells of the first step.
 */
public class ConvertorFactory {

    private ConvertorFactory() {
    }

    public static List<IConvertor> genConvertorChain(ICvtContext ctx) {
        List<IConvertor> chain = new ArrayList<>(2);
        chain.add(new RateConvertor(ctx));
        chain.add(new UserDefinedFormulaConvertor(ctx));
        return chain;
    }

    /** Converts each cell at the rate of its account and change type. */
    static class RateConvertor extends AbstractConvertor {

        /**
         * Adds no behaviour of its own, so every phase of this step is inherited from
         * AbstractConvertor.
         */
        RateConvertor(ICvtContext ctx) {
            super(ctx);
        }
    }
}
