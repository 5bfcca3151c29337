/*
 * Supplies the name YEAR and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * YEAR(date).
 */
public class YearFormula extends Formula {

    @Override
    public String getName() {
        return "YEAR";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
