/*
 * Supplies the name SUMIF and marks the formula as one a spreadsheet can calculate.
 */
package kd.fi.bcm.business.formula.model.excelformula;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * SUMIF(area, criteria[, sum area]).
 */
public class SumIfFormula extends Formula {

    @Override
    public String getName() {
        return "SUMIF";
    }

    @Override
    public boolean isExcelSupport() {
        return true;
    }
}
