/*
 * Supplies the name ABS and marks the formula as calculable inside a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * ABS(number).
 */
public class ABSFormula extends Formula {

    @Override
    public String getName() {
        return "ABS";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
