/*
 * Fixes the name to AND and marks the function as one the spreadsheet side can evaluate.
 */
package kd.fi.bcm.business.formula.model;

/**
 * AND(condition, ...): true when every condition holds.
 */
public class ANDFormula extends Formula {

    @Override
    public String getName() {
        return "AND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
