/*
 * Adds only a name to the base class, whose dealFormula returns each expression untouched.
 */
package kd.fi.bcm.business.adjust.formula.handler;

/**
 * Handles functions that have no handler of their own (the calculation engine's own functions):
 * they are calculated as written.
 */
public class DefaultFormulaHandler extends AbstractFormulaHandler {

    @Override
    public String getName() {
        return "Default";
    }
}
