/*
 * Reads the cell named by the formula's reference key through CellValues.read, so f must be a
 * ReferenceFormula.
 */
package kd.fi.bcm.business.formula.calculate.excelformula;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;

/**
 * CELLREF: the value of the referenced cell, from the calculated cell expressions first, then from
 * the sheet; an empty cell gives null.
 */
public class ReferenceCalculate extends ExcelFormulaCalculate {

    @Override
    protected void calculateFormula(IFormula f) {
        Object v = CellValues.read(_ctx, ((ReferenceFormula) f).getRefKey());
        // A read that returns an Exception is recorded as the formula's exception instead of being
        // stored as its value, so the reference counts as failed.
        if (v instanceof Exception) {
            f.setException((Exception) v);
        } else {
            f.setValue(v);
        }
    }
}
