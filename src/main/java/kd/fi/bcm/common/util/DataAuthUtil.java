package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data permissions of the merge approval.
 */
public class DataAuthUtil {

    private DataAuthUtil() {
    }

    /** The approval steps of the model's merge flow, in order. */
    public static DynamicObject[] getApprovalInfo(long modelId) {
        return QueryServiceHelper.query("bcm_flowstep", "id,number,name,sort",
                new QFilter("model", "=", modelId).toArray(), "sort").toArray(new DynamicObject[0]);
    }
}
