/*
 * Marks a combination when any of its non-null member numbers is not found in its dimension.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A combination is not valid when one of its members is not a member of its dimension in the
 * model.
 */
public class ValidCrossStatusAccess extends AbstractBizStatusAccess {

    public ValidCrossStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // Stops at the first unknown member and skips entries with null values. For example,
        // {Account:A1, Entity:null, Year:X} is marked only if A1 or X is unknown.
        for (Map.Entry<String, String> e : comb.entrySet()) {
            if (e.getValue() != null && getMember(e.getKey(), e.getValue()) == IDNumberTreeNode.NotFoundTreeNode) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode();
    }
}
