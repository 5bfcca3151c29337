/*
 * Stand-in for the platform's JSON serializer of the web actions: writes data objects as JSON, a
 * record as an object of its values, base data nested as objects, entry rows as arrays and
 * multi-language texts as {locale: text}.
 */
package kd.bos.login.actions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public final class SerializationUtils {

    /** Records nested deeper than this (a reference of a reference of ...) are written as their id. */
    private static final int MAX_DEPTH = 3;

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(toPlain(value, 0), SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object toPlain(Object value, int depth) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            if (depth > MAX_DEPTH) {
                return obj.getPkValue();
            }
            Set<String> names = new LinkedHashSet<>();
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                names.add(p.getName());
            }
            names.addAll(obj.values().keySet());
            Map<String, Object> map = new LinkedHashMap<>();
            for (String name : names) {
                if (!containsIgnoreCase(map.keySet(), name)) {
                    map.put(name, toPlain(obj.get(name), depth + 1));
                }
            }
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, toPlain(v, depth)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(toPlain(item, depth));
            }
            return list;
        }
        if (value != null && value.getClass().isArray() && !value.getClass().getComponentType().isPrimitive()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(toPlain(Array.get(value, i), depth));
            }
            return list;
        }
        return value;
    }

    private static boolean containsIgnoreCase(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
