/*
 * Supplies the name CVT both per instance and through a static getter that needs no formula
 * object.
 */
package kd.fi.bcm.business.formula.model.cvt;

import kd.fi.bcm.business.formula.model.Formula;

/**
 * CVT: a converted value at a rate, e.g. CVT("exchange@CurYearAvgRate").
 */
public class CvtFormula extends Formula {

    @Override
    public String getName() {
        return "CVT";
    }

    public static String getCVTName() {
        return "CVT";
    }
}
