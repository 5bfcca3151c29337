/*
 * Inherits all of V's behaviour, including its batch key, and changes only the name.
 */
package kd.fi.bcm.business.formula.model;

/**
 * V_DM: a cube value by dimension members, like V; conversion writes it with relative members.
 */
public class VDmFormula extends VFormula {

    @Override
    public String getName() {
        return "V_DM";
    }
}
