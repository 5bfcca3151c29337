/*
 * Holds the settings of one run of the share ratio rules: the model, scenario, year and period
 * passed to AbstractContext, the org unit number, the calculation type, and two flags that choose
 * whether static and dynamic ratios are computed. All fields are final, so a run's settings cannot
 * change once it is built.
 */
package kd.fi.bcm.business.invest.invratio.model;

import kd.fi.bcm.business.AbstractContext;

/**
 * Context of running the investment-only rules that compute share ratios for an organisation
 * unit.
 */
public class InvRelationRuleContext extends AbstractContext {

    private final String orgUnitNumber;
    /** 1 recalculates, 2 recalculates keeping manual changes */
    private final int calcType;
    private final boolean calcStaticstock;
    private final boolean calcdynamicStock;

    public InvRelationRuleContext(long modelId, long scenarioId, long fyId, long periodId, String orgUnitNumber,
            int calcType, boolean calcStaticstock, boolean calcdynamicStock) {
        super(modelId, scenarioId, fyId, periodId);
        this.orgUnitNumber = orgUnitNumber;
        this.calcType = calcType;
        this.calcStaticstock = calcStaticstock;
        this.calcdynamicStock = calcdynamicStock;
    }

    public String getOrgUnitNumber() {
        return orgUnitNumber;
    }

    /**
     * Returned as an int, while InvRelationScaleInfo holds its calc type as a String.
     */
    public int getCalcType() {
        return calcType;
    }

    public boolean isCalcStaticstock() {
        return calcStaticstock;
    }

    public boolean isCalcdynamicStock() {
        return calcdynamicStock;
    }
}
