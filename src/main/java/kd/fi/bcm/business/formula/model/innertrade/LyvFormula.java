/*
 * Takes its name from the FormulaEnum constant Lyv, so getName always returns "Lyv".
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Lyv: the value at the end of the last year.
 */
public class LyvFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Lyv.name();
    }
}
