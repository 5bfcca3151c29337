/*
 * MONTH converts its single parameter with DateValues.toDate and returns getMonthValue, so January
 * gives 1.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * MONTH(date): 1 to 12.
 */
public class MonthCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 1);
        f.setValue(DateValues.toDate(paramValue(f, 0)).getMonthValue());
    }
}
