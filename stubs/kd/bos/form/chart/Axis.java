/*
 * Stand-in for the platform's chart axis: a name, its categories (empty for a value axis) and its
 * options.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {

    private final String name;
    private final List<String> categorys;
    private final Map<String, Object> propValues = new LinkedHashMap<>();

    public Axis(String name, List<String> categorys) {
        this.name = name;
        this.categorys = categorys == null ? new ArrayList<>() : new ArrayList<>(categorys);
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String name, Object value) {
        propValues.put(name, value);
    }
}
