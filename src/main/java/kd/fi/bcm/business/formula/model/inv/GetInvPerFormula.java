/*
 * Ties this Formula subclass to FormulaEnum.Getinvper: getName returns that constant's name(),
 * "Getinvper", so renaming the constant renames the formula.
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Getinvper: an investment share ratio.
 */
public class GetInvPerFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Getinvper.name();
    }
}
