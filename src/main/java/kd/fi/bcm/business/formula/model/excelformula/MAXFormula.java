/*
 * Supplies the name MAX and marks the formula as calculable inside a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * MAX(number or area, ...).
 */
public class MAXFormula extends Formula {

    @Override
    public String getName() {
        return "MAX";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
