/*
 * Supplies the name MID and returns true from isExcelSupport, so a spreadsheet can calculate it.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * MID(text, start, count).
 */
public class MIDFormula extends Formula {

    @Override
    public String getName() {
        return "MID";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
