/*
 * Only supplies the fixed name VS_DM_EX; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * VS_DM_EX: a sum of data-model values with extended dimensions.
 */
public class VSDmExFormula extends Formula {

    @Override
    public String getName() {
        return "VS_DM_EX";
    }
}
