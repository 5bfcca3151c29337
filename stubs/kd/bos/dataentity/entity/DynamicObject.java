/*
 * Stand-in for the platform's DynamicObject: a data object of an entity type, holding its
 * properties, references (other DynamicObjects, loaded when first read) and entry rows
 * (DynamicObjectCollections). Setting a property that an entity type lacks fails; a type made in
 * code (query rows) takes any name.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.EntityStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private final DataEntityState state = new DataEntityState();
    /** A reference read from the store by id only; its other values are read when first asked for. */
    private boolean lazy;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp)) {
                Object v = ((DynamicProperty) p).getDefaultValue();
                if (v != null) {
                    values.put(key(p.getName()), v);
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null && type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    /** A reference to the stored object of the type with the given id, read when first used. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject o = new DynamicObject(type);
        o.values.clear();
        o.set(type.getPrimaryKey(), pk);
        o.lazy = true;
        return o;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk != null ? get(pk) : values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    private void ensureLoaded(String k) {
        if (lazy) {
            IDataEntityProperty pk = type.getPrimaryKey();
            if (pk == null || !pk.getName().equalsIgnoreCase(k)) {
                lazy = false;
                EntityStore.fill(this);
            }
        }
    }

    public Object get(String name) {
        String k = key(name);
        IDataEntityProperty p = type.getProperty(name);
        if (values.containsKey(k) && !(p instanceof BasedataProp)) {
            return values.get(k);
        }
        if (p != null) {
            return get(p);
        }
        ensureLoaded(k);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        if (k.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                return idOf(get(ref));
            }
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            IDataEntityProperty ref = type.getProperty(name.substring(0, dot));
            if (ref instanceof BasedataProp && "id".equals(k.substring(dot + 1))) {
                return head;
            }
            return null;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        String k = key(property.getName());
        if (!values.containsKey(k)) {
            ensureLoaded(k);
        }
        Object v = values.get(k);
        if (v == null && property instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) property).getItemType(), this);
            values.put(k, rows);
            return rows;
        }
        if (property instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            DynamicObject ref = toReference(property instanceof ItemClassProp ? ((ItemClassProp) property)
                    .getComplexType(getString(((ItemClassProp) property).getTypePropName())) : ((BasedataProp) property).getComplexType(), v);
            values.put(k, ref);
            return ref;
        }
        return v;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public int getInt(int index) {
        return (int) toLong(get(index));
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    private static DynamicObject toReference(DynamicObjectType p, Object id) {
        if (id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id) || " ".equals(id)) {
            return null;
        }
        return reference(p, id instanceof String ? Long.valueOf((String) id) : id);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            set(p, value);
            return;
        }
        String k = key(name);
        if (k.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                set(ref, value);
                return;
            }
        }
        // "ref.name" sets the name on the object that ref holds, read in full first
        int dot = k.indexOf('.');
        if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
            DynamicObject head = (DynamicObject) get(name.substring(0, dot));
            head.resolveReference();
            head.set(name.substring(dot + 1), value);
            return;
        }
        if (type instanceof EntityType) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(k, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        Object v = value;
        if (property instanceof MuliLangTextProp && v != null && !(v instanceof OrmLocaleValue)) {
            OrmLocaleValue ls = new OrmLocaleValue();
            if (v instanceof Map) {
                ((Map<?, ?>) v).forEach((a, b) -> ls.put(String.valueOf(a), b == null ? null : b.toString()));
            } else {
                ls.setLocaleValue(v.toString());
            }
            v = ls;
        } else if (property instanceof EntryProp && v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        values.put(key(property.getName()), v);
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    private static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return toLong(get(property));
    }

    private static long toLong(Object v) {
        v = idOf(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty property) {
        return (int) toLong(get(property));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return toBoolean(get(property));
    }

    private static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return toDecimal(get(property));
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return toDate(get(property));
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new ClassCastException(v.getClass().getName() + " is not a date");
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return (DynamicObject) get(p);
        }
        throw new ClassCastException(name + " of " + type.getName() + " is not a data object");
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
            values.put(key(name), rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new OrmLocaleValue(new LocaleString(v.toString()));
    }

    /** The values held, by lower-case property name (for the store). */
    public Map<String, Object> values() {
        return values;
    }

    /** Reads the rest of the object if it is still an unread reference. */
    public void resolveReference() {
        if (lazy) {
            lazy = false;
            EntityStore.fill(this);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
