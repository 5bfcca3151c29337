/*
 * Hands every XSUMBYAREA formula to CubeSumReader.sum in one call with an empty member map, unlike
 * XGetColSumCalculate, so nothing per cell is passed along.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Collections;
import java.util.List;

import kd.fi.bcm.business.formula.model.XSumByAreaFormula;

/**
 * XSUMBYAREA("short.m1,m2", ...): the sum of the cube values over every combination of the given
 * members; other dimensions come from the context.
 */
public class XSumByAreaCalculate extends AbstractCalculate<XSumByAreaFormula> {

    /**
     * The area is in the parameters; nothing is shared between formulas.
     */
    @Override
    protected void initFormula() {
        // the area is read from each formula's parameters
    }

    @Override
    protected void execCalculate(List<XSumByAreaFormula> formulas) {
        CubeSumReader.sum(_ctx, formulas, Collections.emptyMap());
    }
}
