/*
 * Supplies the name SUM and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * SUM(number or area, ...).
 */
public class SumFormula extends Formula {

    @Override
    public String getName() {
        return "SUM";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
