/*
 * Only supplies the fixed name V_DM_V; everything else is inherited.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * V_DM_V: a data-model value.
 */
public class VDmvFormula extends Formula {

    @Override
    public String getName() {
        return "V_DM_V";
    }
}
