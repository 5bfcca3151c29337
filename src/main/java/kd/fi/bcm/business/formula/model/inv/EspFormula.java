/*
 * Takes its name from the FormulaEnum constant Esp, so getName always returns "Esp".
 */
package kd.fi.bcm.business.formula.model.inv;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Esp: a share ratio.
 */
public class EspFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Esp.name();
    }
}
