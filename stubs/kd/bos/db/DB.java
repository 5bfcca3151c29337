/*
 * Stand-in for the platform's SQL access: the statements run on the in-process H2 store
 * (kd.bos.db.impl.H2Store), in the thread's transaction when one is open. Parameters bind to the ?
 * marks in order (SqlParameter values included).
 */
package kd.bos.db;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.impl.H2Store;
import kd.bos.orm.impl.EntityStore;

/**
 * Every method here takes a DBRoute but never reads it, so every statement runs on the one H2
 * store; the platform instead runs each statement on the database that the route names.
 */
public class DB {

    private static final String DIALECT = "/*dialect*/";

    /** The platform's paging form "select TOP n,skip ...": the first n rows after skip. */
    private static final Pattern TOP = Pattern.compile("(?is)^select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s+(.*?);?$");

    /** The platform's guard "if not exists (select 1 from ksql_indexes where ksql_indname = 'n') statement". */
    private static final Pattern NO_INDEX = Pattern.compile(
            "(?is)^if\\s+not\\s+exists\\s*\\(\\s*select\\s+1\\s+from\\s+ksql_indexes\\s+where\\s+ksql_indname\\s*=\\s*'[^']*'\\s*\\)\\s*(.*)$");

    private static final Pattern PRIMARY_KEY = Pattern.compile(
            "(?is)^alter\\s+table\\s+(\\S+)\\s+add\\s+constraint\\s.*primary\\s+key\\s*\\(([^)]*)\\).*$");

    private static String sql(String sql) {
        // the platform takes JDBC time escapes with no space ({ts'...'}); H2 wants one
        String s = sql.trim().replace("{ts'", "{ts '");
        if (s.startsWith(DIALECT)) {
            return s.substring(DIALECT.length());
        }
        Matcher noIndex = NO_INDEX.matcher(s);
        if (noIndex.matches()) {
            // H2 guards the index or constraint it makes itself
            return noIndex.group(1).replaceFirst("(?i)^create\\s+index\\s", "create index if not exists ")
                    .replaceFirst("(?i)\\sadd\\s+constraint\\s", " add constraint if not exists ");
        }
        Matcher top = TOP.matcher(s);
        return top.matches() ? "select " + top.group(3) + " limit " + top.group(1) + " offset " + top.group(2) : s;
    }

    private static List<Object> params(Object[] params) {
        List<Object> list = new ArrayList<>();
        if (params != null) {
            for (Object p : params) {
                list.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
        }
        return list;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        String s = sql(sql);
        Matcher pk = PRIMARY_KEY.matcher(s);
        H2Store.execute(con -> {
            // as the platform's databases do, a primary key makes its columns not null (H2 wants them so first)
            for (int i = 0; pk.matches() && i < pk.group(2).split(",").length; i++) {
                try (PreparedStatement notNull = con.prepareStatement("alter table " + pk.group(1) + " alter column "
                        + pk.group(2).split(",")[i] + " set not null")) {
                    notNull.execute();
                }
            }
            try (PreparedStatement ps = EntityStore.prepare(con, s, params(params))) {
                return ps.execute();
            }
        });
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Store.execute(con -> {
            try (PreparedStatement ps = EntityStore.prepare(con, sql(sql), params(params))) {
                return ps.executeUpdate();
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        return H2Store.execute(con -> {
            try (PreparedStatement ps = con.prepareStatement(sql(sql))) {
                for (Object[] row : paramsList) {
                    List<Object> values = params(row);
                    for (int i = 0; i < values.size(); i++) {
                        ps.setObject(i + 1, jdbc(values.get(i)));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    private static Object jdbc(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return H2Store.execute(con -> {
            try (PreparedStatement ps = EntityStore.prepare(con, sql(sql), params(params));
                 ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    /** The rows as a data set whose fields are the result's column labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = rs.getObject(i + 1);
                    row[i] = v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
                }
                rows.add(row);
            }
            return new ListDataSet(names, rows);
        });
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return H2Store.execute(con -> {
            try (ResultSet rs = con.getMetaData().getTables(null, null, upper(tableName), new String[]{"TABLE"})) {
                return rs.next();
            }
        });
    }

    /** The tables of the store, in lower case. */
    public static List<String> getTables(DBRoute route) {
        return H2Store.execute(con -> {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return tables;
        });
    }

    public static List<String> getPrimaryKeys(DBRoute route, String tableName) {
        return H2Store.execute(con -> {
            List<String> keys = new ArrayList<>();
            try (ResultSet rs = con.getMetaData().getPrimaryKeys(null, null, upper(tableName))) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            return keys;
        });
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        List<String> names = new ArrayList<>();
        for (FieldInfo f : getFieldInfo(route, tableName)) {
            names.add(f.getFieldName());
        }
        return names;
    }

    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        return H2Store.execute(con -> {
            List<FieldInfo> fields = new ArrayList<>();
            DatabaseMetaData md = con.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, upper(tableName), null)) {
                while (rs.next()) {
                    fields.add(new FieldInfo(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT),
                            rs.getString("TYPE_NAME").toLowerCase(Locale.ROOT)));
                }
            }
            return fields;
        });
    }

    private static String upper(String name) {
        return name.trim().toUpperCase(Locale.ROOT);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = H2Store.genLongId();
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        Arrays.setAll(ids, i -> String.valueOf(H2Store.genLongId()));
        return ids;
    }
}
