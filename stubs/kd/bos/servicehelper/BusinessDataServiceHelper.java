/*
 * Stand-in for the platform's business data service: whole data objects (with their entry rows;
 * references read when first used) loaded from and saved to the in-process store. The "FromCache"
 * forms read the store too.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(entityName);
    }

    /**
     * selectProperties is ignored here and in the other overloads of this stub, so every field is
     * loaded; the platform's helper loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.load(entityName, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return EntityStore.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int top) {
        return EntityStore.load(entityName, filters, orderBy, top);
    }

    /** One page (pageIndex from 0) of the objects. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int pageIndex, int pageSize) {
        List<Object> ids = EntityStore.queryPrimaryKeys(entityName, filters, orderBy, -1);
        int from = Math.min(ids.size(), Math.max(0, pageIndex) * pageSize);
        int to = Math.min(ids.size(), from + pageSize);
        return EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), ids.subList(from, to).toArray());
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return first(EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), new Object[]{pk}));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(EntityStore.load(type, new Object[]{pk}));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(EntityStore.load(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(EntityStore.load(entityName, filters, null, 1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(EntityStore.load(EntityMetadataCache.getDataEntityType(entityName), pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(EntityStore.load(type, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(EntityStore.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return byId(EntityStore.load(entityName, filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        return byId(EntityStore.load(entityName, filters, orderBy, -1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return EntityStore.save(dataEntities);
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
