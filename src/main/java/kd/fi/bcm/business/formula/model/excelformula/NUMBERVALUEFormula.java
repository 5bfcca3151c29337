/*
 * Supplies the name NUMBERVALUE and returns true from isExcelSupport, so the formula may be
 * calculated within a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * NUMBERVALUE(text[, decimal separator[, group separator]]).
 */
public class NUMBERVALUEFormula extends Formula {

    @Override
    public String getName() {
        return "NUMBERVALUE";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
