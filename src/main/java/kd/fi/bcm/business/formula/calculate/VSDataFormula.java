/*
 * Names a VS_DATA formula; fillBack stores whatever VSDataCalculate hands it, either the raw rows
 * or the summed BigDecimal.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * VS_DATA: a sum of values of an outside data source.
 */
public class VSDataFormula extends Formula {

    @Override
    public String getName() {
        return "VS_DATA";
    }

    /**
     * Sets the fetched result: a number, or for floating rows a map of row key to value.
     */
    public void fillBack(Object value) {
        setValue(value);
    }
}
