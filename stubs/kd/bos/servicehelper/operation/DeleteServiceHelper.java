/*
 * Stand-in for the platform's delete service: removes data objects (with their entry rows) from
 * the in-process store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the objects of the entity that the filters keep; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        EntityStore.delete(type, pks);
    }

    public static void delete(String entityName, Object[] pks) {
        EntityStore.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
    }
}
