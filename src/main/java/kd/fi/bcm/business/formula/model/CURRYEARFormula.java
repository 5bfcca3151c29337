/*
 * Fixes the model name to CURRYEAR, with no other behaviour.
 */
package kd.fi.bcm.business.formula.model;

/**
 * CURRYEAR(): the year of the calculation context.
 */
public class CURRYEARFormula extends Formula {

    @Override
    public String getName() {
        return "CURRYEAR";
    }
}
