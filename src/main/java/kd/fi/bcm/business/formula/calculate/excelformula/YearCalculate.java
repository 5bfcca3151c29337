/*
 * YEAR converts its single parameter with DateValues.toDate and returns getYear of the result.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * YEAR(date).
 */
public class YearCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 1);
        f.setValue(DateValues.toDate(paramValue(f, 0)).getYear());
    }
}
