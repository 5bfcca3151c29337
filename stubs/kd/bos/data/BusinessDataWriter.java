/*
 * Stand-in for the platform's business data writer: saves, updates and deletes data objects of a
 * type in the in-process store.
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataWriter {

    /**
     * The type argument is ignored in this stub and the objects go to the in-process store as they
     * are, whereas the platform's writer saves them into the tables of the given type.
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static void update(DynamicObjectType type, Object[] dataEntities) {
        EntityStore.save(dataEntities);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        EntityStore.delete(type, pks);
    }

    /** Deletes the objects of the entity that the filters keep; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
