/*
 * ROUND sets the number's scale with HALF_UP, which on BigDecimal rounds halves away from zero.
 * 2.345 to 2 digits gives 2.35, -2.5 gives -3, and 1250 to -2 digits gives 1.3E+3.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.RoundingMode;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * ROUND(number, digits): rounds half away from zero; negative digits round left of the point.
 */
public class ROUNDCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 2);
        int digits = paramCount(f) > 1 ? toNumber(paramValue(f, 1)).intValue() : 0;
        f.setValue(toNumber(paramValue(f, 0)).setScale(digits, RoundingMode.HALF_UP));
    }
}
