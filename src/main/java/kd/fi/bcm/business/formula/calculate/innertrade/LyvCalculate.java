/*
 * Lyv reads, for each formula, the first parameter's field from the row stored under LAST_YEAR_ROW
 * and stores it as the value. The value is null when that row or its data is absent.
 */
package kd.fi.bcm.business.formula.calculate.innertrade;

import java.util.List;

import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.model.innertrade.LyvFormula;

/**
 * Lyv(field, row key): the field of the same merged row at the end of the last year.
 */
public class LyvCalculate extends AbstractCalculate<LyvFormula> {

    /**
     * The merge loads the previous rows onto the context; nothing to prepare.
     */
    @Override
    protected void initFormula() {
        // the rows are on the context
    }

    @Override
    protected void execCalculate(List<LyvFormula> formulas) {
        formulas.forEach(f -> f.setValue(IntrRowData.lastValue(_ctx, f, IntrRowData.LAST_YEAR_ROW)));
    }
}
