/*
 * Calculation context for investment formulas. It takes the same constructor arguments as
 * CalContext but reports isFromInvest as true and narrows clone to this subclass.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;

public class InvestCalContext extends CalContext implements Cloneable {
    public InvestCalContext(String cubeNumber, String org, String year, String period, String scenario, String currency) {
        super(cubeNumber, org, year, period, scenario, currency);
    }

    @Override
    public boolean isFromInvest() {
        return true;
    }

    @Override
    public InvestCalContext clone() {
        return (InvestCalContext) super.clone();
    }
}
