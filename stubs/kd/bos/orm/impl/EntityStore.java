/*
 * Stand-in for the platform's ORM engine: entities of the schema files (see
 * kd.bos.entity.EntityMetadataCache) kept in tables of the in-process H2 database
 * (kd.bos.db.impl.H2Store). Queries on dotted fields join the referenced tables and entry tables;
 * loaded objects carry their entry rows, and their references are read when first used.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.impl.H2Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class EntityStore {

    private static final Set<String> KEYWORDS = new java.util.HashSet<>(Arrays.asList("and", "or", "not", "in",
            "is", "null", "like", "between", "exists", "as", "asc", "desc", "case", "when", "then", "else", "end",
            "distinct", "true", "false", "escape"));

    private EntityStore() {
    }

    // ------------------------------------------------------------------ schema

    /** Creates the tables (and missing columns) of every entity schema file, and the platform's permission tables. */
    public static void createTables() {
        createTables(true);
    }

    /**
     * As createTables(); with sqlKept false, the tables of entries whose schema names their key and
     * parent columns (rows that SQL keeps) are left for later, so a seed may make them first.
     */
    public static void createTables(boolean sqlKept) {
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            PermissionServiceHelper.createTables(con);
            for (String name : EntityMetadataCache.getSchemaEntityNumbers()) {
                MainEntityType type;
                try {
                    type = EntityMetadataCache.getDataEntityType(name);
                } catch (RuntimeException e) {
                    System.err.println("entity schema " + name + " skipped: " + e.getMessage());
                    continue;
                }
                if (type.getDBRouteKey() == null) {
                    createTable(st, type, false, sqlKept);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTable(Statement st, DynamicObjectType type, boolean entry, boolean sqlKept)
            throws SQLException {
        String table = type.getAlias();
        String key = pkColumn(type);
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + key + " BIGINT NOT NULL PRIMARY KEY)");
        if (entry) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parentColumn(type) + " BIGINT DEFAULT 0");
        }
        List<IDataEntityProperty> multi = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
            if (p instanceof MuliLangTextProp) {
                multi.add(p);
            }
        }
        if (!multi.isEmpty()) {
            String l = table + "_l";
            st.execute("CREATE TABLE IF NOT EXISTS " + l + " (fpkid VARCHAR(64) NOT NULL PRIMARY KEY, " + key
                    + " BIGINT, flocaleid VARCHAR(16))");
            for (IDataEntityProperty p : multi) {
                st.execute("ALTER TABLE " + l + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " VARCHAR");
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : null;
            if (item != null && (sqlKept || "fid".equals(parentColumn(item)))) {
                createTable(st, item, true, sqlKept);
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(38,10) DEFAULT 0";
        }
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ' '";
    }

    private static String pkColumn(DynamicObjectType type) {
        return type.getPrimaryKey().getAlias();
    }

    /** The column of an entry's rows that holds the id of the object or row they belong to. */
    private static String parentColumn(DynamicObjectType entry) {
        return entry instanceof EntryType ? ((EntryType) entry).getParentColumn() : "fid";
    }

    /** The properties of the type that have a column of its table, the key aside. */
    private static List<IDataEntityProperty> columns(DynamicObjectType type) {
        List<IDataEntityProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == type.getPrimaryKey() || p.getAlias() == null || p.isDbIgnore()) {
                continue;
            }
            list.add(p);
        }
        return list;
    }

    private static boolean hasMultiLang(DynamicObjectType type) {
        for (IDataEntityProperty p : columns(type)) {
            if (p instanceof MuliLangTextProp) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ query

    /** Rows of a query: the selected names and the values. */
    public static final class Result {
        public final String[] names;
        public final IDataEntityProperty[] properties;
        public final List<Object[]> rows;

        Result(String[] names, IDataEntityProperty[] properties, List<Object[]> rows) {
            this.names = names;
            this.properties = properties;
            this.rows = rows;
        }
    }

    /** A resolved column: its SQL and its property (null for an expression). */
    private static final class Col {
        final String sql;
        final IDataEntityProperty prop;

        Col(String sql, IDataEntityProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    /** The FROM part of one query: the root table and the joins that its dotted fields need. */
    private static final class From {
        final MainEntityType root;
        final Map<String, String> aliases = new HashMap<>();
        final StringBuilder joins = new StringBuilder();
        /** The selected columns by their names, for ORDER BY on them. */
        final Map<String, String> selected = new HashMap<>();

        From(MainEntityType root) {
            this.root = root;
        }

        String sql() {
            return root.getAlias() + " t0" + joins;
        }

        private String join(String path, String table, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(path, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                        .append(on.replace("$", alias));
            }
            return alias;
        }

        Col resolve(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = root;
            String alias = "t0";
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                IDataEntityProperty p = type.getProperty(seg);
                if (p == null && seg.toLowerCase(Locale.ROOT).endsWith("_id")) {
                    IDataEntityProperty ref = type.getProperty(seg.substring(0, seg.length() - 3));
                    if (ref instanceof BasedataProp && last) {
                        return new Col(alias + "." + ref.getAlias(), ref);
                    }
                }
                if (p == null && i == 0) {
                    // a field of an entry may be named without its entry (field names are unique)
                    String entry = entryPath(root, seg);
                    if (entry != null) {
                        return resolve(entry + "." + path.trim());
                    }
                }
                if (p == null) {
                    throw new IllegalArgumentException("entity " + root.getName() + ": no field " + path);
                }
                prefix.append(prefix.length() == 0 ? "" : ".").append(seg);
                if (p instanceof EntryProp) {
                    DynamicObjectType item = ((EntryProp) p).getItemType();
                    alias = join(prefix.toString(), item.getAlias(), "$." + parentColumn(item) + " = " + alias + "." + pkColumn(type));
                    type = item;
                    if (last) {
                        // an entry by itself stands for its rows' ids
                        return new Col(alias + "." + pkColumn(item), item.getPrimaryKey());
                    }
                } else if (p instanceof BasedataProp) {
                    if (last || (i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                        return new Col(alias + "." + p.getAlias(), p);
                    }
                    DynamicObjectType target = ((BasedataProp) p).getComplexType();
                    alias = join(prefix.toString(), target.getAlias(), "$." + pkColumn(target) + " = " + alias
                            + "." + p.getAlias());
                    type = target;
                } else {
                    if (!last) {
                        throw new IllegalArgumentException("entity " + root.getName() + ": " + seg + " of " + path
                                + " is not a reference");
                    }
                    return new Col(alias + "." + p.getAlias(), p);
                }
            }
            throw new IllegalArgumentException(path);
        }

        /** The path of the entry (or of the entry inside an entry) whose rows have the field, or null. */
        private static String entryPath(DynamicObjectType type, String field) {
            for (IDataEntityProperty ep : type.getProperties()) {
                if (ep instanceof EntryProp) {
                    DynamicObjectType item = ((EntryProp) ep).getItemType();
                    String inner = item.getProperty(field) != null ? "" : entryPath(item, field);
                    if (inner != null) {
                        return ep.getName() + (inner.isEmpty() ? "" : "." + inner);
                    }
                }
            }
            return null;
        }

        /** An expression with the entity's field names turned into columns. */
        String translate(String expr) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            int n = expr.length();
            while (i < n) {
                char c = expr.charAt(i);
                if (c == '\'') {
                    int j = i + 1;
                    while (j < n) {
                        if (expr.charAt(j) == '\'') {
                            if (j + 1 < n && expr.charAt(j + 1) == '\'') {
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        j++;
                    }
                    out.append(expr, i, Math.min(j + 1, n));
                    i = j + 1;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                            || expr.charAt(j) == '.')) {
                        j++;
                    }
                    String word = expr.substring(i, j);
                    int k = j;
                    while (k < n && expr.charAt(k) == ' ') {
                        k++;
                    }
                    if (KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) || (k < n && expr.charAt(k) == '(')) {
                        out.append(word);
                    } else if (selected.containsKey(word.toLowerCase(Locale.ROOT))) {
                        out.append(selected.get(word.toLowerCase(Locale.ROOT)));
                    } else {
                        out.append(resolve(word).sql);
                    }
                    i = j;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                        j++;
                    }
                    out.append(expr, i, j);
                    i = j;
                } else {
                    out.append(c);
                    i++;
                }
            }
            return convertToCast(out.toString());
        }

        /** The platform's CONVERT(type, value) (type first) as H2's CAST(value AS type). */
        private String convertToCast(String sql) {
            int at = sql.toUpperCase(Locale.ROOT).indexOf("CONVERT(");
            if (at < 0) {
                return sql;
            }
            int start = at + "CONVERT(".length();
            int comma = -1;
            int depth = 0;
            int end = start;
            for (; end < sql.length(); end++) {
                char c = sql.charAt(end);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && depth-- == 0) {
                    break;
                } else if (c == ',' && depth == 0 && comma < 0) {
                    comma = end;
                }
            }
            if (comma < 0 || end >= sql.length()) {
                return sql;
            }
            return sql.substring(0, at) + "CAST(" + sql.substring(comma + 1, end).trim() + " AS "
                    + sql.substring(start, comma).trim() + ")" + convertToCast(sql.substring(end + 1));
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sb = new StringBuilder();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(filter(f, params));
                    }
                }
            }
            return sb.toString();
        }

        String filter(QFilter f, List<Object> params) {
            String sql;
            if (f.getExpression() != null) {
                sql = "(" + translate(f.getExpression()) + ")";
                for (Object p : f.getParams()) {
                    params.add(dbValue(null, p));
                }
            } else {
                sql = simple(f, params);
            }
            for (QFilter.QFilterNest nest : f.getNests(false)) {
                sql = "(" + sql + " " + nest.getOp() + " " + filter(nest.getFilter(), params) + ")";
            }
            return sql;
        }

        private String simple(QFilter f, List<Object> params) {
            String property = f.getProperty().trim();
            String cp = f.getCP();
            Object value = f.getValue();
            Col col = property.matches("-?\\d+(\\.\\d+)?") ? new Col(property, null) : resolve(property);
            IDataEntityProperty p = col.prop;
            switch (cp) {
                case "=":
                case "!=":
                case "<>":
                case "<":
                case ">":
                case "<=":
                case ">=":
                    if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                        return nullTest(col, "=".equals(cp));
                    }
                    params.add(dbValue(p, value));
                    return "(" + col.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?)";
                case "like":
                case "not like":
                    params.add(dbValue(p, value));
                    return "(" + col.sql + " " + cp.toUpperCase(Locale.ROOT) + " ?)";
                case "ftlike":
                    params.add("%" + dbValue(p, value) + "%");
                    return "(" + col.sql + " LIKE ?)";
                case "in":
                case "not in":
                    List<Object> values = flatten(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "(1 = 0)" : "(1 = 1)";
                    }
                    StringBuilder sb = new StringBuilder("(").append(col.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                    for (int i = 0; i < values.size(); i++) {
                        sb.append(i == 0 ? "?" : ",?");
                        params.add(dbValue(p, values.get(i)));
                    }
                    return sb.append("))").toString();
                case "is null":
                    return nullTest(col, true);
                case "is not null":
                    return nullTest(col, false);
                default:
                    throw new IllegalArgumentException("filter operator not supported: " + cp);
            }
        }

        private static String nullTest(Col col, boolean isNull) {
            String empty = col.prop instanceof BasedataProp || col.prop instanceof LongProp ? "0"
                    : col.prop == null || col.prop.getPropertyType() == String.class
                    || col.prop instanceof MuliLangTextProp ? "' '" : null;
            if (empty == null) {
                return "(" + col.sql + (isNull ? " IS NULL)" : " IS NOT NULL)");
            }
            if ("' '".equals(empty)) {
                return isNull ? "(" + col.sql + " IS NULL OR TRIM(" + col.sql + ") = '')"
                        : "(" + col.sql + " IS NOT NULL AND TRIM(" + col.sql + ") <> '')";
            }
            return isNull ? "(" + col.sql + " IS NULL OR " + col.sql + " = " + empty + ")"
                    : "(" + col.sql + " IS NOT NULL AND " + col.sql + " <> " + empty + ")";
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            return " ORDER BY " + translate(orderBy);
        }
    }

    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w$]+)$");
    private static final Pattern ALIAS = Pattern.compile("(?s)^(.*[\\w)'])\\s+([A-Za-z_$][\\w$]*)$");
    private static final Pattern PATH = Pattern.compile("^[A-Za-z_][\\w]*(\\.[A-Za-z_][\\w]*)*$");

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                if (cur.toString().trim().length() > 0) {
                    parts.add(cur.toString().trim());
                }
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        if (cur.toString().trim().length() > 0) {
            parts.add(cur.toString().trim());
        }
        return parts;
    }

    /** Runs a query on the entity: the selected fields (dotted, with aliases) of the rows the filters keep. */
    public static Result select(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        From from = new From(type);
        List<String> items = splitTop(selectFields == null || selectFields.trim().isEmpty() ? "id" : selectFields);
        String[] names = new String[items.size()];
        IDataEntityProperty[] props = new IDataEntityProperty[items.size()];
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            String expr = item;
            String name = item;
            Matcher m = AS.matcher(item);
            if (m.matches()) {
                expr = m.group(1).trim();
                name = m.group(2);
            } else {
                m = ALIAS.matcher(item);
                if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase(Locale.ROOT))) {
                    expr = m.group(1);
                    name = m.group(2);
                }
            }
            String colSql;
            if (PATH.matcher(expr).matches()) {
                Col col = from.resolve(expr);
                colSql = col.sql;
                props[i] = col.prop;
            } else {
                colSql = from.translate(expr);
            }
            names[i] = name;
            if (!name.equals(expr)) {
                from.selected.put(name.toLowerCase(Locale.ROOT), colSql);
            }
            sql.append(i == 0 ? "" : ", ").append(colSql);
        }
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        String order = from.orderBy(orderBy);
        sql.append(" FROM ").append(from.sql()).append(where).append(order);
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        List<Object[]> rows = H2Store.execute(con -> {
            List<Object[]> list = new ArrayList<>();
            try (PreparedStatement ps = prepare(con, sql.toString(), params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = read(rs, i + 1, props[i], false);
                    }
                    list.add(row);
                }
            }
            return list;
        });
        return new Result(names, props, rows);
    }

    /** The rows of a query as plain data objects whose properties are the selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Result r = select(entity, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.length; i++) {
            Class<?> cls = r.properties[i] == null ? Object.class
                    : r.properties[i] instanceof BasedataProp ? Long.class
                    : r.properties[i] instanceof MuliLangTextProp ? String.class : r.properties[i].getPropertyType();
            DynamicProperty p = new DynamicProperty(r.names[i], cls);
            p.setAlias(r.properties[i] == null ? null : r.properties[i].getAlias());
            rowType.addProperty(p);
            if ("id".equalsIgnoreCase(r.names[i])) {
                rowType.setPrimaryKey(p);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : r.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                o.values().put(r.names[i].toLowerCase(Locale.ROOT), values[i]);
            }
            rows.add(o);
        }
        return rows;
    }

    /** The ids of the entity's objects that the filters keep, in order, each once. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        From from = new From(type);
        List<Object> params = new ArrayList<>();
        String where = from.where(filters, params);
        // the order comes first: a dotted field in it adds its join
        String order = from.orderBy(orderBy);
        String sql = "SELECT t0." + pkColumn(type) + " FROM " + from.sql() + where + order;
        Set<Object> ids = H2Store.execute(con -> {
            Set<Object> set = new LinkedHashSet<>();
            try (PreparedStatement ps = prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next() && (top <= 0 || set.size() < top)) {
                    set.add(rs.getLong(1));
                }
            }
            return set;
        });
        return new ArrayList<>(ids);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    // ------------------------------------------------------------------ load

    /** A new object of the entity, with the fields' default values. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The objects that the filters keep, with their entry rows. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return load(type, queryPrimaryKeys(entity, filters, orderBy, top).toArray());
    }

    /** The objects of the given ids, in that order; ids not stored are left out. */
    public static DynamicObject[] load(DynamicObjectType dt, Object[] ids) {
        MainEntityType type = mainType(dt);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            Object k = key(id);
            if (k != null) {
                keys.add(k);
            }
        }
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byId = H2Store.execute(con -> readObjects(con, type, keys, pkColumn(type), null));
        List<DynamicObject> list = new ArrayList<>();
        Set<Object> seen = new LinkedHashSet<>();
        for (Object k : keys) {
            DynamicObject o = byId.get(k);
            if (o != null && seen.add(k)) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** Reads the rest of a reference made by DynamicObject.reference. */
    public static void fill(DynamicObject ref) {
        Object id = key(ref.getPkValue());
        DynamicObjectType type = ref.getDynamicObjectType();
        if (id == null || !(type instanceof MainEntityType)) {
            return;
        }
        DynamicObject[] found = load(type, new Object[]{id});
        if (found.length > 0) {
            for (Map.Entry<String, Object> e : found[0].values().entrySet()) {
                ref.values().putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    private static MainEntityType mainType(DynamicObjectType dt) {
        return dt instanceof MainEntityType ? (MainEntityType) dt : EntityMetadataCache.getDataEntityType(dt.getName());
    }

    private static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.matches("-?\\d+") ? Long.valueOf(s) : s;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /**
     * Reads the rows of the type's table whose column (key or parent link) is one of the keys; for
     * entry rows, parents gets each row's parent id.
     */
    private static Map<Object, DynamicObject> readObjects(Connection con, DynamicObjectType type, List<Object> keys,
            String byColumn, Map<Object, Long> parents) throws SQLException {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return result;
        }
        String pk = pkColumn(type);
        List<IDataEntityProperty> cols = columns(type);
        boolean entry = !pk.equals(byColumn);
        StringBuilder sql = new StringBuilder("SELECT ").append(pk);
        if (entry) {
            sql.append(", ").append(byColumn);
        }
        for (IDataEntityProperty p : cols) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append(" WHERE ").append(byColumn).append(" IN (")
                .append(marks(keys.size())).append(")");
        if (entry) {
            sql.append(" ORDER BY ").append(byColumn).append(", fseq");
        }
        try (PreparedStatement ps = prepare(con, sql.toString(), keys); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(type);
                long id = rs.getLong(1);
                o.set(type.getPrimaryKey(), id);
                int i = entry ? 3 : 2;
                for (IDataEntityProperty p : cols) {
                    o.values().put(p.getName().toLowerCase(Locale.ROOT), read(rs, i++, p, true));
                }
                o.getDataEntityState().setFromDatabase(true);
                result.put(id, o);
                if (entry) {
                    parents.put(id, rs.getLong(2));
                }
            }
        }
        if (hasMultiLang(type)) {
            readLocales(con, type, result);
        }
        List<Object> ids = new ArrayList<>(result.keySet());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                Map<Object, Long> rowParents = new HashMap<>();
                Map<Object, DynamicObject> rows = readObjects(con, item, ids, parentColumn(item), rowParents);
                Map<Object, DynamicObjectCollection> byParent = new HashMap<>();
                for (DynamicObject o : result.values()) {
                    DynamicObjectCollection c = new DynamicObjectCollection(item, o);
                    o.set(p, c);
                    byParent.put(o.getPkValue(), c);
                }
                for (Map.Entry<Object, DynamicObject> row : rows.entrySet()) {
                    DynamicObjectCollection c = byParent.get(rowParents.get(row.getKey()));
                    if (c != null) {
                        c.add(row.getValue());
                    }
                }
            }
        }
        return result;
    }

    private static void readLocales(Connection con, DynamicObjectType type, Map<Object, DynamicObject> objects)
            throws SQLException {
        if (objects.isEmpty()) {
            return;
        }
        List<IDataEntityProperty> multi = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            if (p instanceof MuliLangTextProp) {
                multi.add(p);
            }
        }
        String pk = pkColumn(type);
        StringBuilder sql = new StringBuilder("SELECT ").append(pk).append(", flocaleid");
        for (IDataEntityProperty p : multi) {
            sql.append(", ").append(p.getAlias());
        }
        sql.append(" FROM ").append(type.getAlias()).append("_l WHERE ").append(pk).append(" IN (")
                .append(marks(objects.size())).append(")");
        try (PreparedStatement ps = prepare(con, sql.toString(), new ArrayList<>(objects.keySet()));
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = objects.get(rs.getLong(1));
                String locale = rs.getString(2);
                for (int i = 0; i < multi.size(); i++) {
                    String v = rs.getString(i + 3);
                    if (v != null) {
                        ((ILocaleString) o.values().get(multi.get(i).getName().toLowerCase(Locale.ROOT)))
                                .setItem(locale, v);
                    }
                }
            }
        }
    }

    /** A column value as the property's type holds it. */
    private static Object read(ResultSet rs, int i, IDataEntityProperty p, boolean forObject) throws SQLException {
        if (p == null) {
            // a date and time stays a Timestamp, as the platform reads it: its text sorts by time
            Object v = rs.getObject(i);
            if (v instanceof java.sql.Date) {
                return new Date(((java.sql.Date) v).getTime());
            }
            return v;
        }
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return rs.getLong(i);
        }
        if (p instanceof IntegerProp) {
            return rs.getInt(i);
        }
        if (p instanceof BooleanProp) {
            String s = rs.getString(i);
            return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
        }
        if (p instanceof DecimalProp) {
            BigDecimal d = rs.getBigDecimal(i);
            return d == null ? BigDecimal.ZERO : d;
        }
        if (p instanceof DateTimeProp) {
            return rs.getTimestamp(i);
        }
        String s = rs.getString(i);
        if (s == null || " ".equals(s)) {
            s = "";
        }
        if (p instanceof MuliLangTextProp && forObject) {
            OrmLocaleValue v = new OrmLocaleValue();
            if (!s.isEmpty()) {
                v.setLocaleValue(s);
            }
            return v;
        }
        return s;
    }

    // ------------------------------------------------------------------ save and delete

    /** Inserts or updates the objects (by their id) with their entry rows; new objects get ids. */
    public static Object[] save(Object[] objects) {
        if (objects == null || objects.length == 0) {
            return new Object[0];
        }
        inTransaction(con -> {
            for (Object o : objects) {
                if (o != null) {
                    saveOne(con, (DynamicObject) o);
                }
            }
            return null;
        });
        return objects;
    }

    private static void saveOne(Connection con, DynamicObject o) throws SQLException {
        o.resolveReference();
        MainEntityType type = mainType(o.getDynamicObjectType());
        Object id = ensureId(o, type);
        writeRow(con, type, o, id, null, 0);
        o.getDataEntityState().setFromDatabase(true);
        writeEntries(con, type, o, id);
    }

    /** Replaces the stored rows of the object's entries (and of the entries inside them) by its rows. */
    private static void writeEntries(Connection con, DynamicObjectType type, DynamicObject o, Object id)
            throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntryProp) || !o.values().containsKey(p.getName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            DynamicObjectType item = ((EntryProp) p).getItemType();
            deleteEntryRows(con, item, List.of(id));
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) o.get(p)) {
                seq++;
                Object rowId = ensureId(row, item);
                writeRow(con, item, row, rowId, id, seq);
                row.getDataEntityState().setFromDatabase(true);
                writeEntries(con, item, row, rowId);
            }
        }
    }

    private static Object ensureId(DynamicObject o, DynamicObjectType type) {
        Object id = key(o.values().get(type.getPrimaryKey().getName().toLowerCase(Locale.ROOT)));
        if (id == null || Long.valueOf(0L).equals(id)) {
            id = H2Store.genLongId();
            o.values().put(type.getPrimaryKey().getName().toLowerCase(Locale.ROOT), id);
        }
        return id;
    }

    private static void writeRow(Connection con, DynamicObjectType type, DynamicObject o, Object id, Object parent,
            int seq) throws SQLException {
        List<IDataEntityProperty> cols = columns(type);
        List<Object> values = new ArrayList<>();
        StringBuilder names = new StringBuilder(pkColumn(type));
        values.add(id);
        if (parent != null) {
            names.append(", ").append(parentColumn(type));
            values.add(parent);
        }
        for (IDataEntityProperty p : cols) {
            Object v = o.values().get(p.getName().toLowerCase(Locale.ROOT));
            if (v == null && !o.values().containsKey(p.getName().toLowerCase(Locale.ROOT))) {
                v = ((DynamicProperty) p).getDefaultValue();
            }
            if ("fseq".equals(p.getAlias()) && parent != null) {
                v = seq;
                o.values().put(p.getName().toLowerCase(Locale.ROOT), (long) seq);
            }
            names.append(", ").append(p.getAlias());
            values.add(storeValue(p, v));
        }
        String sql = "MERGE INTO " + type.getAlias() + " (" + names + ") KEY (" + pkColumn(type) + ") VALUES ("
                + marks(values.size()) + ")";
        try (PreparedStatement ps = prepare(con, sql, values)) {
            ps.executeUpdate();
        }
        if (hasMultiLang(type)) {
            writeLocales(con, type, o, id);
        }
    }

    private static void writeLocales(Connection con, DynamicObjectType type, DynamicObject o, Object id)
            throws SQLException {
        String pk = pkColumn(type);
        String l = type.getAlias() + "_l";
        try (PreparedStatement ps = prepare(con, "DELETE FROM " + l + " WHERE " + pk + " = ?", List.of(id))) {
            ps.executeUpdate();
        }
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        List<IDataEntityProperty> multi = new ArrayList<>();
        for (IDataEntityProperty p : columns(type)) {
            if (p instanceof MuliLangTextProp) {
                multi.add(p);
                Object v = o.values().get(p.getName().toLowerCase(Locale.ROOT));
                if (v instanceof ILocaleString) {
                    ((ILocaleString) v).forEach((loc, text) -> {
                        if (text != null) {
                            byLocale.computeIfAbsent(loc, k -> new HashMap<>()).put(p.getAlias(), text);
                        }
                    });
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            StringBuilder names = new StringBuilder("fpkid, " + pk + ", flocaleid");
            List<Object> values = new ArrayList<>(List.of(String.valueOf(H2Store.genLongId()), id, e.getKey()));
            for (IDataEntityProperty p : multi) {
                names.append(", ").append(p.getAlias());
                values.add(e.getValue().get(p.getAlias()));
            }
            try (PreparedStatement ps = prepare(con, "INSERT INTO " + l + " (" + names + ") VALUES ("
                    + marks(values.size()) + ")", values)) {
                ps.executeUpdate();
            }
        }
    }

    /** Deletes the objects that the filters keep, with their entry rows; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return delete(type, queryPrimaryKeys(entity, filters, null, -1).toArray());
    }

    /** Deletes the objects of the ids, with their entry rows; returns how many. */
    public static int delete(DynamicObjectType dt, Object[] ids) {
        MainEntityType type = mainType(dt);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            Object k = key(id);
            if (k != null) {
                keys.add(k);
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        return inTransaction(con -> {
            deleteEntries(con, type, keys);
            return deleteRows(con, type, pkColumn(type), keys);
        });
    }

    /** Deletes the rows of the type's entries, and of the entries inside them, that belong to the keys. */
    private static void deleteEntries(Connection con, DynamicObjectType type, List<Object> keys) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                deleteEntryRows(con, ((EntryProp) p).getItemType(), keys);
            }
        }
    }

    /** Deletes the entry rows that belong to the parent keys, with the rows of the entries inside them. */
    private static void deleteEntryRows(Connection con, DynamicObjectType item, List<Object> parents)
            throws SQLException {
        if (item.getProperties().stream().anyMatch(p -> p instanceof EntryProp)) {
            List<Object> rows = new ArrayList<>();
            try (PreparedStatement ps = prepare(con, "SELECT " + pkColumn(item) + " FROM " + item.getAlias()
                    + " WHERE " + parentColumn(item) + " IN (" + marks(parents.size()) + ")", parents); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getLong(1));
                }
            }
            if (!rows.isEmpty()) {
                deleteEntries(con, item, rows);
            }
        }
        deleteRows(con, item, parentColumn(item), parents);
    }

    private static int deleteRows(Connection con, DynamicObjectType type, String byColumn, List<Object> keys)
            throws SQLException {
        String table = type.getAlias();
        if (hasMultiLang(type)) {
            String pk = pkColumn(type);
            try (PreparedStatement ps = prepare(con, "DELETE FROM " + table + "_l WHERE " + pk + " IN (SELECT " + pk
                    + " FROM " + table + " WHERE " + byColumn + " IN (" + marks(keys.size()) + "))", keys)) {
                ps.executeUpdate();
            }
        }
        try (PreparedStatement ps = prepare(con, "DELETE FROM " + table + " WHERE " + byColumn + " IN ("
                + marks(keys.size()) + ")", keys)) {
            return ps.executeUpdate();
        }
    }

    /** Runs the work in the thread's transaction, or in one of its own. */
    private static <T> T inTransaction(H2Store.SqlWork<T> work) {
        H2Store.Scope scope = H2Store.begin(true, false);
        try {
            return H2Store.execute(work);
        } catch (RuntimeException | Error e) {
            H2Store.markRollback(scope);
            throw e;
        } finally {
            if (scope != null) {
                H2Store.end(scope);
            }
        }
    }

    // ------------------------------------------------------------------ values

    private static Object storeValue(IDataEntityProperty p, Object v) {
        if (p instanceof MuliLangTextProp) {
            String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v == null ? null : v.toString();
            return s == null || s.isEmpty() ? " " : s;
        }
        if (p instanceof BasedataProp || p instanceof LongProp || p instanceof IntegerProp) {
            Object k = key(v);
            return k == null ? 0L : k;
        }
        if (p instanceof DecimalProp) {
            return v == null || "".equals(v) ? BigDecimal.ZERO : v;
        }
        Object d = dbValue(p, v);
        if (p.getPropertyType() == String.class && (d == null || "".equals(d))) {
            return " ";
        }
        return d;
    }

    /** A value as the database takes it for the property (null: for an expression). */
    static Object dbValue(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return v;
        }
        if (v instanceof Long && p instanceof kd.bos.entity.property.DateTimeProp) {
            return new Timestamp((Long) v);
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Timestamp.valueOf(((LocalDate) v).atStartOfDay());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (p instanceof BooleanProp && v instanceof Number) {
            return ((Number) v).intValue() != 0 ? "1" : "0";
        }
        if (p != null && (p.getPropertyType() == String.class || p instanceof MuliLangTextProp) && v instanceof Number) {
            return v.toString();
        }
        return v;
    }

    private static List<Object> flatten(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** A statement with its parameters set. */
    public static PreparedStatement prepare(Connection con, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, dbValue(null, params.get(i)));
        }
        return ps;
    }
}
