/*
 * Stand-in for the platform's store of design metadata. There is no form designer here: the form
 * and the entity of a number are made from the entity's schema (EntityMetadataCache), one field
 * and one field control a property, and kept, so fields added to them at run time stay.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public final class MetadataDao {

    private static final Map<String, Object> METADATA = new ConcurrentHashMap<>();

    private MetadataDao() {
    }

    /** The id of the form or entity of the number (the number itself here), or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && EntityMetadataCache.exists(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !EntityMetadataCache.exists(id)) {
            return null;
        }
        return METADATA.computeIfAbsent(category + ":" + id, k -> build(id, category));
    }

    private static Object build(String id, MetaCategory category) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(id);
        if (category == MetaCategory.Form) {
            FormMetadata form = new FormMetadata(id, id);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && p != type.getPrimaryKey()) {
                    FieldAp ap = new FieldAp();
                    ap.setId(p.getName());
                    ap.setKey(p.getName());
                    ap.setName(caption(p));
                    ap.setField(field(p));
                    form.getItems().add(ap);
                }
            }
            return form;
        }
        EntityMetadata entity = new EntityMetadata(id, type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) && p != type.getPrimaryKey()) {
                Field f = field(p);
                f.setEntityMetadata(entity);
                entity.getItems().add(f);
            }
        }
        return entity;
    }

    private static Field field(IDataEntityProperty p) {
        Field f = new Field();
        f.setId(p.getName());
        f.setKey(p.getName());
        f.setName(caption(p));
        return f;
    }

    private static LocaleString caption(IDataEntityProperty p) {
        LocaleString name = p.getDisplayName();
        return name == null || name.getLocaleValue() == null ? new LocaleString(p.getName()) : name;
    }
}
