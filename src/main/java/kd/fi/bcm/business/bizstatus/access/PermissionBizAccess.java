/*
 * Marks a combination when the current user's member permissions, combined across its members,
 * come out as read-only.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * Member permission of the current user: a combination whose members, taken together, give the
 * user only read permission takes no input (no permission at all is reported by NoPermAccess).
 */
public class PermissionBizAccess extends AbstractPermissionStatusAccess {

    public PermissionBizAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // unControl comes from the base class; when it is set, no combination is marked.
        if (unControl) {
            return false;
        }
        // Works on a copy of the prepared pack, so every combination starts from the same base and
        // one check does not change the next.
        PermTypePack result = pack.copyPack();
        cycleComparedPermType(comb, result);
        return PermEnum.READONLY == result.getPermType();
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode();
    }
}
