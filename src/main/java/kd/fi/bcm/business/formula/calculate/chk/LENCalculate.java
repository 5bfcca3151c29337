/*
 * LEN takes exactly one parameter and counts the characters of its text form; the BigDecimal 12.50
 * reads as "12.5" and gives 4, and null gives 0.
 */
package kd.fi.bcm.business.formula.calculate.chk;

import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;

/**
 * LEN(text): the number of characters.
 */
public class LENCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 1, 1);
        f.setValue(toText(paramValue(f, 0)).length());
    }
}
