/*
 * Collects SQL text and its parameter values side by side. Each call appends to the text, and
 * equal and in push one value per placeholder in the same order, so getSQL and getParams line up
 * for the caller to run together. Calls must come in the order the text should read, e.g. where(),
 * equal, and(), in.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds a SQL statement for the relational database piece by piece, with its values as
 * parameters.
 */
public class SQLBuilder4RDB {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SQLBuilder4RDB append(String text) {
        sql.append(text);
        return this;
    }

    public SQLBuilder4RDB where() {
        sql.append(" where ");
        return this;
    }

    public SQLBuilder4RDB and() {
        sql.append(" and ");
        return this;
    }

    /** column = ?, with the value as parameter. */
    public SQLBuilder4RDB equal(String column, Object value) {
        sql.append(column).append(" = ?");
        params.add(value);
        return this;
    }

    /** column in (?, ...), with the values as parameters; no value matches no row. */
    public SQLBuilder4RDB in(String column, Collection<?> values) {
        // An empty or null collection writes a condition that is always false and adds no
        // parameter, so the placeholder count and the parameter count stay equal.
        if (values == null || values.isEmpty()) {
            sql.append("1 = 0");
            return this;
        }
        sql.append(column).append(" in (");
        int i = 0;
        for (Object value : values) {
            // For example, in("fid", [3, 5]) writes fid in (?,?) and adds 3 and then 5.
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
