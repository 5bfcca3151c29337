/*
 * Only supplies the fixed name VS_DS; everything else is inherited from the base.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * VS_DS: a sum of data-set values.
 */
public class VSDsFormula extends Formula {

    @Override
    public String getName() {
        return "VS_DS";
    }
}
