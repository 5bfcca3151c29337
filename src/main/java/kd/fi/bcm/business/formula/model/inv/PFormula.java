/*
 * Names this Formula subclass after FormulaEnum.P: getName returns "P", the constant's name(), so
 * the enum decides it.
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * P: a piecewise value.
 */
public class PFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.P.name();
    }
}
