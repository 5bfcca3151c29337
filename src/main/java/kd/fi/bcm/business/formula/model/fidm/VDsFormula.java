/*
 * Only supplies the fixed name V_DS; everything else is inherited.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * V_DS: a data-set value.
 */
public class VDsFormula extends Formula {

    @Override
    public String getName() {
        return "V_DS";
    }
}
