/*
 * Reuses every check of NotDetailedLabelBizAccess unchanged. Its results are reported under the
 * adjustment member control code, so adjustments follow the same not-detailed and label rules.
 */
package kd.fi.bcm.business.bizstatus.access.adjust;

import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.NotDetailedLabelBizAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * The not-detailed and label member control applied to adjustments: the same rules, reported under
 * the adjustment status code.
 */
public class AdjustNotDetailedLabelBizAccess extends NotDetailedLabelBizAccess {

    public AdjustNotDetailedLabelBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.AdjustMemberSelfControl.getCode();
    }
}
