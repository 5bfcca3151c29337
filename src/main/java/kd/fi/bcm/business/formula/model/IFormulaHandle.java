/*
 * One-method callback that returns nothing, so it works by changing the formula passed in.
 */
package kd.fi.bcm.business.formula.model;

/**
 * A step the calculation runs on each formula, e.g. to fill default parameters.
 */
public interface IFormulaHandle {

    void handle(IFormula f);
}
