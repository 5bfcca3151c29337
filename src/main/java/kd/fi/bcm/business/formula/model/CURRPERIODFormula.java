/*
 * Fixes the model name to CURRPERIOD and keeps the default server-side evaluation.
 */
package kd.fi.bcm.business.formula.model;

/**
 * CURRPERIOD(): the period of the calculation context.
 */
public class CURRPERIODFormula extends Formula {

    @Override
    public String getName() {
        return "CURRPERIOD";
    }
}
