/*
 * Stand-in for the OLAP server's property bag (kd.bos.olap): named string values that commands
 * carry and functions return.
 */
package kd.bos.olap.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyBag {

    private final Map<String, String> values = new LinkedHashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

    public Collection<String> getValues() {
        return values.values();
    }

    public Map<String, String> asMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
