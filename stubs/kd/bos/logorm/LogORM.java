/*
 * Stand-in for the platform's ORM of log entities; the logs are kept in the in-process store like
 * any entity.
 */
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityStore;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> dataEntities) {
        return EntityStore.save(dataEntities.toArray(new DynamicObject[0]));
    }

    public int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
