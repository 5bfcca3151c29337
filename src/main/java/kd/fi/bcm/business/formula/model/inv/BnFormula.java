/*
 * Takes its name from the FormulaEnum constant Bn, so getName always returns "Bn".
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Bn: a balance amount.
 */
public class BnFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Bn.name();
    }
}
