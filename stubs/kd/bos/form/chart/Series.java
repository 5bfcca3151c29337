/*
 * Stand-in for the platform's chart series: a named row of values and its options.
 */
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {

    private final String name;
    private final Map<String, Object> propValues = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();
    private int animationDuration;

    protected Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPropValue(String name, Object value) {
        propValues.put(name, value);
    }

    /** Marks the option at the path as a script function rather than text. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }
}
