/*
 * Wraps a formula calculation service so conversion formulas can be evaluated one expression at a
 * time.
 */
package kd.fi.bcm.business.convert.convertor.calculate;

import kd.fi.bcm.business.formula.calculate.CalculateService;

/** Calculates conversion formulas with a formula calculation service. */
public class CalculateEngineProxy {

    protected final CalculateService calculateService;

    public CalculateEngineProxy(CalculateService calculateService) {
        this.calculateService = calculateService;
    }

    /** The value of a formula; an error comes back as the exception. */
    public Object calculate(String express) {
        // Passes the expression straight to singleCalculate, with no caching or error handling of
        // its own.
        return calculateService.singleCalculate(express);
    }
}
