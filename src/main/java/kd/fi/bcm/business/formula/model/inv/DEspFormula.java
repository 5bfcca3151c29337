/*
 * Takes its name from the FormulaEnum constant Desp, so getName always returns "Desp".
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Desp: a dynamic share ratio.
 */
public class DEspFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Desp.name();
    }
}
