package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;

/**
 * Reading and copying data objects.
 */
public class DynUtils {

    private DynUtils() {
    }

    /** The id of the object that the field refers to (a reference, or an id as read by a query), 0 for none. */
    public static Long getBaseId(DynamicObject object, String field) {
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            return LongUtil.toLong(((DynamicObject) value).getPkValue());
        }
        return LongUtil.toLong(value);
    }

    /**
     * The id of the object that the field refers to, 0 for none; the caller names itself for the
     * error raised when the object has no such field.
     */
    public static Long getBaseId(String caller, DynamicObject object, String field) {
        if (!object.containsProperty(field)) {
            throw new IllegalArgumentException(caller + ": " + object.getDataEntityType().getName() + " has no field " + field);
        }
        return getBaseId(object, field);
    }

    /** The value of the field, null when the object has no such field. */
    public static Object getProperty(DynamicObject object, String field) {
        return object != null && object.containsProperty(field) ? object.get(field) : null;
    }

    /**
     * The names of the entity's fields, its entries left out, in field order and each once: a
     * list that is also a set (callers take it as either).
     */
    public static PropertyNames getDynamicTypeProperties(String entityName) {
        PropertyNames names = new PropertyNames();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (!DynamicObjectCollection.class.isAssignableFrom(property.getPropertyType())) {
                names.add(property.getName());
            }
        }
        return names;
    }

    /** A deep copy of the object; with clearPk the copy (and its entry rows) have no ids. */
    public static DynamicObject copyDynamicObject(DynamicObject object, boolean clearPk) {
        return (DynamicObject) new CloneUtils(false, clearPk).clone(object);
    }

    /** Shows an amount with thousands separators and at least two decimals. */
    public static void formatNumber(PackageDataEvent e) {
        Object value = e.getFormatValue();
        if (value == null || value.toString().trim().isEmpty()) {
            return;
        }
        BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        e.setFormatValue(new DecimalFormat("#,##0.00##########").format(amount));
    }

    /** Names in order, each once. */
    public static final class PropertyNames extends ArrayList<String> implements Set<String> {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean add(String name) {
            return !contains(name) && super.add(name);
        }

        @Override
        public boolean addAll(Collection<? extends String> names) {
            boolean changed = false;
            for (String name : names) {
                changed |= add(name);
            }
            return changed;
        }
    }
}
