/*
 * Lpv fetches, for each formula, the first parameter's field from the row stored under
 * LAST_PERIOD_ROW and passes it to fillBack. It passes null when that row or its data is absent.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.LpvFormula;

/**
 * Lpv(field, row key): the field of the same merged row at the end of the last period.
 */
public class LpvCalculate extends AbstractCalculate<LpvFormula> {

    /**
     * The merge loads the previous rows onto the context; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the rows are on the context
    }

    @Override
    protected void execCalculate(List<LpvFormula> formulas) {
        formulas.forEach(f -> f.fillBack(IntrRowData.lastValue(_ctx, f, IntrRowData.LAST_PERIOD_ROW)));
    }
}
