/*
 * Supplies the name RIGHT and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * RIGHT(text[, count]).
 */
public class RIGHTFormula extends Formula {

    @Override
    public String getName() {
        return "RIGHT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
