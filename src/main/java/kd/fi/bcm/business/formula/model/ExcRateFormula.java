/*
 * Reuses the VFormula model and changes only the name, to EXCRATE.
 */
package kd.fi.bcm.business.formula.model;

/**
 * EXCRATE: reads an exchange rate.
 */
public class ExcRateFormula extends VFormula {

    @Override
    public String getName() {
        return "EXCRATE";
    }
}
