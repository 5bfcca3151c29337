/*
 * Stand-in for the platform's clone helper: copies of data objects (with their entry rows; the
 * references are shared), and copies of other objects.
 */
package kd.bos.dataentity.entity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class CloneUtils {

    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /**
     * @param onlyDbProperty copy only the properties that are stored
     * @param clearPrimaryKeyValue leave the ids of the copy (and of its entry rows) empty, so that
     *        saving it makes new objects
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        return clone(source.getDynamicObjectType(), source);
    }

    /** A copy of the data object as an object of the given type (properties matched by name). */
    public Object clone(DynamicObjectType type, Object dataEntity) {
        DynamicObject source = (DynamicObject) dataEntity;
        source.resolveReference();
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            IDataEntityProperty target = type.getProperty(e.getKey());
            if (target == null) {
                if (onlyDbProperty) {
                    continue;
                }
                copy.values().put(e.getKey(), e.getValue());
                continue;
            }
            if (onlyDbProperty && target.isDbIgnore()) {
                continue;
            }
            Object v = e.getValue();
            if (target instanceof EntryProp && v instanceof DynamicObjectCollection) {
                DynamicObjectType itemType = ((EntryProp) target).getItemType();
                DynamicObjectCollection rows = new DynamicObjectCollection(itemType, copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add((DynamicObject) clone(itemType, row));
                }
                v = rows;
            } else if (v instanceof OrmLocaleValue) {
                v = new OrmLocaleValue((OrmLocaleValue) v);
            }
            copy.values().put(target.getName().toLowerCase(Locale.ROOT), v);
        }
        if (clearPrimaryKeyValue && type.getPrimaryKey() != null) {
            copy.values().put(type.getPrimaryKey().getName().toLowerCase(Locale.ROOT), 0L);
        }
        return copy;
    }

    /** A copy of any object: by its public clone(), or else through serialization. */
    public static Object cloneObject(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            if (obj instanceof Cloneable) {
                return obj.getClass().getMethod("clone").invoke(obj);
            }
            if (obj instanceof Serializable) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(obj);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    return in.readObject();
                }
            }
        } catch (ReflectiveOperationException | java.io.IOException e) {
            throw new IllegalStateException("cannot clone " + obj.getClass().getName(), e);
        }
        throw new IllegalArgumentException("cannot clone " + obj.getClass().getName());
    }
}
