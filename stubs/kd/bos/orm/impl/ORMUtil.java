/*
 * Stand-in for the platform's ORM utilities: data set rows as plain data objects.
 */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    /** The rows of the data set as objects of the entity whose properties are the data set's fields. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        Field[] fields = ds.getRowMeta().getFields();
        for (Field f : fields) {
            DynamicProperty p = new DynamicProperty(f.getName(), Object.class);
            type.addProperty(p);
            if ("id".equalsIgnoreCase(f.getName())) {
                type.setPrimaryKey(p);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                o.set(fields[i].getName(), row.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
