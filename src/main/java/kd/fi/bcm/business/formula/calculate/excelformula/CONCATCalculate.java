/*
 * Joins the text forms of all values, with areas spread, using no separator; 2.50 and "x" give
 * "2.5x". There is no parameter count check.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * CONCAT(text or area, ...): the texts joined.
 */
public class CONCATCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        StringBuilder sb = new StringBuilder();
        for (Object v : flatValues(f)) {
            sb.append(toText(v));
        }
        f.setValue(sb.toString());
    }
}
