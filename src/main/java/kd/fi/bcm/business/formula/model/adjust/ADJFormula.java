/*
 * Only supplies the fixed name ADJ; everything else is inherited from the base formula.
 */
package kd.fi.bcm.business.formula.model.adjust;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * ADJ: adjustment amounts.
 */
public class ADJFormula extends Formula {

    @Override
    public String getName() {
        return "ADJ";
    }
}
