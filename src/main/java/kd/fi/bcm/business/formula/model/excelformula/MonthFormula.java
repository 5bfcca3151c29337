/*
 * Supplies the name MONTH and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * MONTH(date).
 */
public class MonthFormula extends Formula {

    @Override
    public String getName() {
        return "MONTH";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
