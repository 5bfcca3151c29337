/*
 * Stores expression variables in a plain map by name.
 */
package kd.fi.bcm.fel;

import java.util.HashMap;
import java.util.Map;

/**
 * Variables an expression reads. Subclasses may resolve names on demand.
 */
public class FelContext {

    private final Map<String, Object> vars = new HashMap<>(16);

    public Object get(String name) {
        return vars.get(name);
    }

    /**
     * get returns null both for a missing name and for one set to null; contains tells the two
     * apart.
     */
    public boolean contains(String name) {
        return vars.containsKey(name);
    }

    public void set(String name, Object value) {
        vars.put(name, value);
    }
}
