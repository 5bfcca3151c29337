/*
 * Takes its name from the FormulaEnum constant Dvb, so getName always returns "Dvb".
 */
package kd.fi.bcm.business.formula.model.innertrade;

import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.FormulaEnum;

/**
 * Dvb: distribution by proportion.
 */
public class DvbFormula extends Formula {

    @Override
    public String getName() {
        return FormulaEnum.Dvb.name();
    }
}
