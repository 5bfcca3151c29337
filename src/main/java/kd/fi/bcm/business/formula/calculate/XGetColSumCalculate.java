/*
 * Pairs each XGETCOLSUM formula with its own cell members and hands all formulas and pairs to
 * CubeSumReader.sum in one call.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * XGETCOLSUM("short.m1,m2", ...): the sum of the cube values of the cell's column over the given
 * members; the cell's own members fill the other dimensions.
 */
public class XGetColSumCalculate extends AbstractCalculate<XGetColSum> {

    /**
     * The members come from the cells; nothing is shared between formulas.
     */
    @Override
    protected void initFormula() {
        // the cell members are set on each formula before calculation
    }

    @Override
    protected void execCalculate(List<XGetColSum> formulas) {
        Map<Formula, Map<String, String>> cells = new HashMap<>(formulas.size());
        // A formula whose members were never set is paired with null.
        formulas.forEach(f -> cells.put(f, f.getDimNumMap()));
        CubeSumReader.sum(_ctx, formulas, cells);
    }
}
