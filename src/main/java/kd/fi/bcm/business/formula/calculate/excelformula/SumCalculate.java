/*
 * SUM flattens all parameters, areas included, keeps the numeric values and adds them from
 * BigDecimal.ZERO, so no numbers give 0.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * SUM(number or area, ...).
 */
public class SumCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal v : numbers(flatValues(f))) {
            sum = sum.add(v);
        }
        f.setValue(sum);
    }
}
