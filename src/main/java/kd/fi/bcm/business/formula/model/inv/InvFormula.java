/*
 * Ties this Formula subclass to FormulaEnum.Inv: getName returns the constant's name(), "Inv", so
 * renaming the constant renames the formula.
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Inv: an investment change amount.
 */
public class InvFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Inv.name();
    }
}
