/*
 * Marks a combination whose change type member number is exactly BFLY; it needs no prepared data
 * and no member lookup.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The opening balance carried from the last year (change type BFLY) is written by the year-end
 * carry-forward and takes no input.
 */
public class BFLYStatusAccess extends AbstractBizStatusAccess {

    private static final String BFLY = "BFLY";

    public BFLYStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // Comparing from the constant makes a missing change type simply give false.
        return BFLY.equals(comb.get(DimTypesEnum.CHANGETYPE.getNumber()));
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.BLFYControl.getCode();
    }
}
