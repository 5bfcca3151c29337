/*
 * Takes its name from the FormulaEnum constant Mf, so getName always returns "Mf".
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Mf: the difference item fill.
 */
public class MfFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Mf.name();
    }
}
