/*
 * Only supplies the fixed name VS_DM_V; everything else is inherited.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * VS_DM_V: a sum of data-model values.
 */
public class VSDmvFormula extends Formula {

    @Override
    public String getName() {
        return "VS_DM_V";
    }
}
