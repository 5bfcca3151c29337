/*
 * Only supplies the fixed name V_DM_EX; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * V_DM_EX: a data-model value with extended dimensions.
 */
public class VDmExFormula extends Formula {

    @Override
    public String getName() {
        return "V_DM_EX";
    }
}
