/*
 * Marks a combination when its period member has the isadjust property equal to Boolean true. A
 * combination without a period is never marked.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * An adjustment period (period member with isadjust) takes its data through adjustments only, not
 * by input in reports.
 */
public class AdjustPeriodAccess extends AbstractBizStatusAccess {

    public AdjustPeriodAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String period = comb.get(DimTypesEnum.PERIOD.getNumber());
        if (period == null) {
            return false;
        }
        IDNumberTreeNode node = getMember(DimTypesEnum.PERIOD.getNumber(), period);
        // Only a Boolean TRUE counts; a missing property, or a value of another type such as a
        // string, gives false.
        return Boolean.TRUE.equals(node.getProperty("isadjust"));
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.AdjustPeriodControl.getCode();
    }
}
