/*
 * Supplies the name LEFT and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * LEFT(text[, count]).
 */
public class LEFTFormula extends Formula {

    @Override
    public String getName() {
        return "LEFT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
