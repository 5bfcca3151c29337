/*
 * Supplies the name CONCAT and returns true from isExcelSupport, allowing calculation inside a
 * spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * CONCAT(text, ...).
 */
public class CONCATFormula extends Formula {

    @Override
    public String getName() {
        return "CONCAT";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
