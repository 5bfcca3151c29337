/*
 * Supplies the name LEN and returns true from isExcelSupport, so it may be calculated inside a
 * spreadsheet.
 */
package kd.fi.bcm.business.formula.model.chk;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * LEN(text): the length of the text.
 */
public class LENFormula extends Formula {

    @Override
    public String getName() {
        return "LEN";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
