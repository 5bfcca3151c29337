/*
 * ABS takes exactly one parameter; null or blank text counts as 0, and non-numeric text fails the
 * formula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * ABS(number).
 */
public class ABSCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 1);
        f.setValue(toNumber(paramValue(f, 0)).abs());
    }
}
