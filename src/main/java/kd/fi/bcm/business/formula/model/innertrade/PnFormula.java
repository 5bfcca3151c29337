/*
 * Takes its name from the FormulaEnum constant Pn, so getName always returns "Pn".
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Pn: the number of periods.
 */
public class PnFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Pn.name();
    }
}
