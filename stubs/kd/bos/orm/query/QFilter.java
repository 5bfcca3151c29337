/*
 * Stand-in for the platform's query filter: "property operator value" on an entity's (dotted)
 * fields, or an expression with ? parameters (of), joined with and / or into nested filters. The
 * ORM stand-in (kd.bos.orm.impl.EntityStore) turns it into SQL on the in-process store.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private final String cp;
    private final Object value;
    /** The expression of a filter made by of(), else null. */
    private final String expression;
    private final Object[] params;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.expression = null;
        this.params = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.params = params == null ? new Object[0] : params;
    }

    /** A filter written as an expression on the entity's fields, with ? for each parameter. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    /** A filter joined to another one by AND or OR. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filters joined to this one; with true, those of the joined ones too, depth first. */
    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.getFilter().getNests(true));
        }
        return all;
    }

    /** Removes the filters joined to this one. */
    public void clearNests() {
        nests.clear();
    }

    /** Points the filter at another property (for example the same field through a reference). */
    public void __setProperty(String property) {
        this.property = property;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The expression of a filter made by of(), else null. */
    public String getExpression() {
        return expression;
    }

    /** The parameters of a filter made by of(). */
    public Object[] getParams() {
        return params == null ? null : params.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression).append(' ').append(Arrays.toString(params));
        } else {
            Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
            sb.append(property).append(' ').append(cp).append(' ').append(v);
        }
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
        }
        return sb.toString();
    }
}
