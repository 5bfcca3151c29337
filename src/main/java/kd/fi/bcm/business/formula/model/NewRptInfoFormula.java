/*
 * Only supplies the fixed name NEWRPTINFO; the rest is inherited.
 */
package kd.fi.bcm.business.formula.model;

/**
 * NEWRPTINFO(prefix, property, format): report information.
 */
public class NewRptInfoFormula extends Formula {

    @Override
    public String getName() {
        return "NEWRPTINFO";
    }
}
