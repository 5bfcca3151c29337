/*
 * Holds field conditions of rule data sources and turns each one into a platform query filter.
 */
package kd.fi.bcm.computing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Fields of the rule data sources.
 */
public class Field {

    /**
     * One condition on a field: its name, the condition (such as "=", "in" or "like") and the
     * values compared with.
     */
    public static class FieldFilterItem {

        private String name;
        private final String condition;
        private final List<Object> values;

        public FieldFilterItem(String name, String condition, List<?> values) {
            this.name = name;
            this.condition = condition;
            // The values are copied, so later changes to the caller's list are not seen; a null
            // list throws NullPointerException.
            this.values = new ArrayList<>(values);
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCondition() {
            return condition;
        }

        public List<Object> getValues() {
            return values;
        }

        /** The filter of the condition; a list condition ("in", "not in") takes all values. */
        public QFilter buildQFilter() {
            // The condition is matched trimmed and in lower case, but the filter receives it as
            // given.
            String cond = condition.trim().toLowerCase();
            boolean list = "in".equals(cond) || "not in".equals(cond);
            // Other conditions use the first value only: "=" with [5, 6] compares with 5, and an
            // empty list compares with null.
            return new QFilter(name, condition, list ? values : values.isEmpty() ? null : values.get(0));
        }
    }
}
