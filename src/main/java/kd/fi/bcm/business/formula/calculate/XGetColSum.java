/*
 * Holds an XGETCOLSUM formula's cell members, which are set from outside before calculation;
 * XGetColSumCalculate passes this map on to CubeSumReader.sum for each formula.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * XGETCOLSUM: a column sum of a float area.
 */
public class XGetColSum extends Formula {

    /**
     * Row and column members of the cell, by lower-cased dimension number.
     */
    private Map<String, String> dimNumMap;

    @Override
    public String getName() {
        return "XGETCOLSUM";
    }

    public Map<String, String> getDimNumMap() {
        return dimNumMap;
    }

    public void setDimNumMap(Map<String, String> dimNumMap) {
        this.dimNumMap = dimNumMap;
    }
}
