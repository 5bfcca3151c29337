/*
 * Supplies the name OR and marks the formula as calculable inside a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * OR(condition, ...).
 */
public class ORFormula extends Formula {

    @Override
    public String getName() {
        return "OR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
