/*
 * Stand-in for the data-entity helper of the platform's EPM base module (kd.epm.epbs).
 */
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;

public class DynUtils {

    /** A deep copy of the object; with clearPk the copy has no primary key values. */
    public static DynamicObject copyDynamicObject(DynamicObject dynamicObject, boolean clearPk) {
        return (DynamicObject) OrmUtils.clone(dynamicObject, false, clearPk);
    }
}
