/*
 * Takes its name from the FormulaEnum constant Getinvact, so getName always returns "Getinvact".
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Getinvact: an investment amount.
 */
public class GetInvActFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Getinvact.name();
    }
}
