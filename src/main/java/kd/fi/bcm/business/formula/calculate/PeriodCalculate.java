/*
 * Sets the period text of a PERIOD() formula, which takes no parameters, falling back from the
 * cell's month to the report's month to the context's period.
 */
package kd.fi.bcm.business.formula.calculate;

import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * PERIOD(): the period member of the cell the formula stands in; outside a cell with a period, the
 * period of the report, else of the context.
 */
public class PeriodCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        checkParamCount(f, 0, 0);
        PeriodFormula pf = (PeriodFormula) f;
        String period = pf.getCellMonth();
        if (StringUtils.isEmpty(period)) {
            period = pf.getRptMonth();
        }
        // Reached only when neither the cell nor the report gave a month; the context's period is
        // set even if it is empty as well.
        if (StringUtils.isEmpty(period)) {
            period = _ctx.getPeriod();
        }
        f.setValue(period);
    }
}
