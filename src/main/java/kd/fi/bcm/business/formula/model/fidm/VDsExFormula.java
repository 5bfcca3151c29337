/*
 * Only supplies the fixed name V_DS_EX; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * V_DS_EX: a data-set value with extended dimensions.
 */
public class VDsExFormula extends Formula {

    @Override
    public String getName() {
        return "V_DS_EX";
    }
}
