/*
 * Supplies the name MIN and marks the formula as calculable inside a spreadsheet.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * MIN(number or area, ...).
 */
public class MINFormula extends Formula {

    @Override
    public String getName() {
        return "MIN";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
