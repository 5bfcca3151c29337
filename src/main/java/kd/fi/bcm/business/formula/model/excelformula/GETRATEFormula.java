/*
 * Inherits the exchange-rate formula's behaviour and only changes the name to GETRATE.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.ExcRateFormula;

/**
 * GETRATE: an exchange rate.
 */
public class GETRATEFormula extends ExcRateFormula {

    @Override
    public String getName() {
        return "GETRATE";
    }
}
