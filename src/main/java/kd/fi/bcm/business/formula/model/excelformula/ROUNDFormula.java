/*
 * Supplies the name ROUND and marks the formula as calculable inside a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * ROUND(number, digits).
 */
public class ROUNDFormula extends Formula {

    @Override
    public String getName() {
        return "ROUND";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
