/*
 * List of member permission items with a null-tolerant first accessor and a filter by permission
 * type.
 */
package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * 用户在一个维度上的全部成员权限项，按分配顺序
 */
public class MembPermItemList extends ArrayList<MembPermItem> {

    private static final long serialVersionUID = 1L;

    public MembPermItem first() {
        // Returns null rather than throwing on an empty list.
        return isEmpty() ? null : get(0);
    }

    /**
     * A new list of the items of the permission type, in order.
     */
    public List<MembPermItem> searchPermItemByPermType(PermEnum permType) {
        List<MembPermItem> items = new ArrayList<>(size());
        for (MembPermItem item : this) {
            // Enum identity comparison; a null permType argument picks the items that have no
            // type.
            if (item.getPermType() == permType) {
                items.add(item);
            }
        }
        return items;
    }
}
