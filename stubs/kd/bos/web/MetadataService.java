/*
 * Stand-in for the platform's metadata service, as far as the export needs it: the export format
 * of a form, made from the entity of the same number. Each field is a column titled with its
 * display name; base data is written by number and name. Each entry of a bill becomes an entry
 * format, its rows written one a line; each entry of a base data (a member tree) is one column,
 * as the member export writes a member's records on its one line.
 */
package kd.bos.web;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.web.actions.export.ExportWriterFormat;

class MetadataService {

    /** The export format of the form as JSON, or "" when there is no such form. */
    public String getExportWriter(Object formId, Object template, String fields, Object extendData) {
        String number = String.valueOf(formId);
        if (formId == null || !EntityMetadataCache.exists(number)) {
            return "";
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
        return JSON.toJSONString(format(number, type));
    }

    private static ExportWriterFormat format(String name, DynamicObjectType type) {
        ExportWriterFormat format = new ExportWriterFormat();
        format.name = name;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp && !(type instanceof BasedataEntityType)) {
                format.next.add(format(p.getName(), ((EntryProp) p).getItemType()));
                continue;
            }
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("propName", p.getName());
            props.put("DisplayName", p.getDisplayName() == null || p.getDisplayName().getLocaleValue() == null
                    ? p.getName() : p.getDisplayName().getLocaleValue());
            if (p instanceof BasedataProp) {
                JSONArray dataKey = new JSONArray();
                dataKey.add("number");
                dataKey.add("name");
                props.put("DataKey", dataKey);
            }
            format.fields.add(p.getName());
            format.properties.put(p.getName(), props);
        }
        return format;
    }
}
