/*
 * Ties this Formula subclass to FormulaEnum.Gev: getName returns the constant's name(), "Gev", so
 * the enum decides the formula's name.
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Gev: an extended-dimension member value.
 */
public class GevFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Gev.name();
    }
}
