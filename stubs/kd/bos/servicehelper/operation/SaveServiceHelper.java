/*
 * Stand-in for the platform's save service: writes data objects (with their entry rows) to the
 * in-process store, inserting new ones and updating stored ones by id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }

    /**
     * The option is ignored here, unlike the platform's save, which reads its operation settings
     * from it.
     */
    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        EntityStore.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        EntityStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        EntityStore.save(new DynamicObject[]{dataEntity});
    }

    /** The stand-in keeps no cache of data objects: nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }
}
