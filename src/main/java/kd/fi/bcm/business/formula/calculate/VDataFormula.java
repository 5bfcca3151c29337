/*
 * Holds a V_DATA formula's cell members and its fetched result; fillBack only stores the value
 * through setValue, so the result is whatever the caller passes.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Map;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * V_DATA: a value of an outside data source.
 */
public class VDataFormula extends Formula {

    /**
     * Row and column members of the cell, by lower-cased dimension number.
     */
    private Map<String, String> dimNumMap;

    @Override
    public String getName() {
        return "V_DATA";
    }

    public Map<String, String> getDimNumMap() {
        return dimNumMap;
    }

    /**
     * The map is stored as given and not copied, so later changes by the caller show through.
     */
    public void setDimNumMap(Map<String, String> dimNumMap) {
        this.dimNumMap = dimNumMap;
    }

    /**
     * Sets the fetched result: a number, or for floating rows a map of row key to value.
     */
    public void fillBack(Object value) {
        setValue(value);
    }
}
