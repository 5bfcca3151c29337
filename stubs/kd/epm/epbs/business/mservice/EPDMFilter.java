/*
 * Stand-in for the data-model filter of the platform's EPM base module (kd.epm.epbs): a field,
 * an operator and a value, with further filters joined by "and" or "or". An empty filter has no
 * field.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EPDMFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    private String op;
    private Object value;
    private final List<EPDMFilter> ands = new ArrayList<>(2);
    private final List<EPDMFilter> ors = new ArrayList<>(2);

    public EPDMFilter() {
    }

    public EPDMFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public EPDMFilter and(EPDMFilter filter) {
        ands.add(filter);
        return this;
    }

    public EPDMFilter or(EPDMFilter filter) {
        ors.add(filter);
        return this;
    }

    public String getField() {
        return field;
    }

    public String getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }

    public List<EPDMFilter> getAnds() {
        return ands;
    }

    public List<EPDMFilter> getOrs() {
        return ors;
    }
}
