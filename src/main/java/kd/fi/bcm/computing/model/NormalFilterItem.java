/*
 * One condition on a source column of a when() clause. An "=" condition keeps its single value in
 * value, and an "in" condition gathers several through addValue. Nothing ties the two stores to
 * the condition, so both may be set.
 */
package kd.fi.bcm.computing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition of a when() clause on one column of the source data: "=" with one value, or "in"
 * with a list of values.
 */
public class NormalFilterItem {

    private final String col;
    private final String condition;
    private String value;
    /**
     * Starts empty and only grows; duplicates are kept.
     */
    private final List<String> values = new ArrayList<>(4);

    public NormalFilterItem(String col, String condition) {
        this.col = col;
        this.condition = condition;
    }

    public String getCol() {
        return col;
    }

    public String getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getValues() {
        return values;
    }

    public void addValue(String value) {
        values.add(value);
    }
}
