/*
 * Only supplies the fixed name VS_DS_EX; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model.fidm;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * VS_DS_EX: a sum of data-set values with extended dimensions.
 */
public class VSDsExFormula extends Formula {

    @Override
    public String getName() {
        return "VS_DS_EX";
    }
}
