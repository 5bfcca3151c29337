/*
 * Only supplies the fixed name XSUMBYAREA; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model;

/**
 * XSUMBYAREA: sums the values of a float area.
 */
public class XSumByAreaFormula extends Formula {

    @Override
    public String getName() {
        return "XSUMBYAREA";
    }
}
