/*
 * Extends the base member item with the permission assigned for that member and range.
 */
package kd.fi.bcm.business.permission.cache;

import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * 一条分配给用户的成员权限：成员、范围及权限
 */
public class MembPermItem extends MembBaseItem {

    private static final long serialVersionUID = 1L;

    private final PermEnum permType;

    public MembPermItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range,
            PermEnum permType, boolean isCustom, Object modelId) {
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
        this.permType = permType;
    }

    public PermEnum getPermType() {
        return permType;
    }

    @Override
    public String genKey(Object cpId) {
        // Appending the type gives items on the same member and range but with different
        // permissions separate keys, so a read item and a write item never share a keyed entry.
        return super.genKey(cpId) + permType;
    }
}
