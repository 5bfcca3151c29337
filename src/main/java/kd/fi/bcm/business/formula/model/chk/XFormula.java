/*
 * Only supplies the fixed name X; all other behaviour comes from the base formula.
 */
package kd.fi.bcm.business.formula.model.chk;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * X: a value of a check formula.
 */
public class XFormula extends Formula {

    @Override
    public String getName() {
        return "X";
    }
}
