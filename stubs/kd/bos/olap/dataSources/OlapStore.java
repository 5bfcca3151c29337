/*
 * Stand-in for the OLAP server itself (kd.bos.olap): keeps cubes, their dimensions, members,
 * aggregation factors, measures, rules and cells in olap_* tables of the in-process H2 store, and
 * carries out the commands that OlapCommand hands it.
 */
package kd.bos.olap.dataSources;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.impl.H2Store;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

final class OlapStore {

    /** Version this stand-in reports: measures of any type, no data-lock or IC-version support. */
    static final int[] VERSION = {9, 6, 0};

    private static final String[] TABLES = {"olap_cube", "olap_dimension", "olap_measure", "olap_member",
            "olap_factor", "olap_tag", "olap_rule", "olap_cell"};
    private static final String[] SCHEMA = {
            "create table if not exists olap_cube(cube varchar(200) primary key, caption varchar(2000))",
            "create table if not exists olap_dimension(cube varchar(200), dim varchar(200), alias varchar(200),"
                    + " default_member varchar(200), allow_null boolean, continuous boolean, tags varchar(4000),"
                    + " primary key(cube, dim))",
            "create table if not exists olap_measure(cube varchar(200), measure varchar(200), data_type varchar(20),"
                    + " props varchar(4000), primary key(cube, measure))",
            "create table if not exists olap_member(cube varchar(200), dim varchar(200), member varchar(200),"
                    + " storage_type varchar(20), shield_rule varchar(200), agg_tags varchar(4000), expr_type varchar(60),"
                    + " profiles clob, primary key(cube, dim, member))",
            "create table if not exists olap_factor(cube varchar(200), dim varchar(200), parent varchar(200),"
                    + " child varchar(200), weight double, primary key(cube, dim, parent, child))",
            "create table if not exists olap_tag(cube varchar(200), dim varchar(200), tag varchar(200),"
                    + " member varchar(200), primary key(cube, dim, tag, member))",
            "create table if not exists olap_rule(cube varchar(200), kind varchar(40), owner varchar(400),"
                    + " name varchar(400), body clob, primary key(cube, kind, owner, name))",
            "create table if not exists olap_cell(cube varchar(200), measure varchar(200), coord varchar(8000),"
                    + " kind char(1), val varchar(4000), primary key(cube, measure, coord))"};

    /** Separates a dimension from its member, and one dimension from the next, in a cell coordinate. */
    private static final char DIM_SEP = '\u001e';
    private static final char PAIR_SEP = '\u001f';

    private static final ObjectMapper JSON = new ObjectMapper();
    private static volatile boolean schemaReady;

    private OlapStore() {
    }

    static Connection open() {
        Connection c = H2Store.getConnection();
        if (!schemaReady) {
            synchronized (OlapStore.class) {
                if (!schemaReady) {
                    try (Statement st = c.createStatement()) {
                        for (String ddl : SCHEMA) {
                            st.execute(ddl);
                        }
                    } catch (SQLException e) {
                        close(c);
                        throw new IllegalStateException(e);
                    }
                    schemaReady = true;
                }
            }
        }
        return c;
    }

    static void close(Connection c) {
        try {
            c.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- plain SQL helpers

    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    static List<Object[]> query(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                        if (row[i] instanceof java.sql.Clob) {
                            java.sql.Clob clob = (java.sql.Clob) row[i];
                            row[i] = clob.getSubString(1, (int) clob.length());
                        }
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    static String json(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonMap(String s) {
        try {
            return s == null ? new LinkedHashMap<>() : JSON.readValue(s, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean exists(Connection c, String sql, Object... args) throws SQLException {
        return !query(c, sql, args).isEmpty();
    }

    static void requireCube(Connection c, String cube) throws SQLException {
        if (cube == null || !exists(c, "select 1 from olap_cube where cube = ?", cube)) {
            throw new IllegalStateException("cube " + cube + " does not exist");
        }
    }

    private static void requireDimension(Connection c, String cube, String dim) throws SQLException {
        if (!exists(c, "select 1 from olap_dimension where cube = ? and dim = ?", cube, dim)) {
            throw new IllegalStateException("dimension " + dim + " does not exist in cube " + cube);
        }
    }

    private static void requireMember(Connection c, String cube, String dim, String member) throws SQLException {
        if (!exists(c, "select 1 from olap_member where cube = ? and dim = ? and member = ?", cube, dim, member)) {
            throw new IllegalStateException("member " + member + " does not exist in " + cube + "." + dim);
        }
    }

    static String cubeOf(MetadataCommandInfo cmd) {
        if (cmd.getMetadataType() == MetadataTypes.Cube) {
            return cmd.getName();
        }
        String owner = cmd.getOwnerUniqueName();
        if (owner == null) {
            throw new IllegalArgumentException("command has no owner: " + cmd);
        }
        int dot = owner.indexOf('.');
        return dot < 0 ? owner : owner.substring(0, dot);
    }

    /** The part of the owner after the cube and its dot, e.g. "Entity" for "M1.Entity". */
    private static String ownerRest(MetadataCommandInfo cmd) {
        String owner = cmd.getOwnerUniqueName();
        int dot = owner.indexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("owner " + owner + " names no dimension");
        }
        return owner.substring(dot + 1);
    }

    private static List<String> itemNames(MetadataCommandInfo cmd) {
        List<String> names = new ArrayList<>();
        if (cmd.getName() != null && !cmd.getName().isEmpty()) {
            names.add(cmd.getName());
        } else {
            cmd.getItems().forEach(i -> names.add(i.getName()));
        }
        return names;
    }

    // ---------------------------------------------------------------- metadata commands

    static void metadata(MetadataCommandInfo cmd) {
        String cube = cubeOf(cmd);
        Connection c = open();
        try {
            c.setAutoCommit(false);
            switch (cmd.getMetadataType()) {
                case Cube:
                    cube(c, cube, cmd);
                    break;
                case Dimension:
                    dimension(c, cube, cmd);
                    break;
                case Measure:
                    measure(c, cube, cmd);
                    break;
                case Member:
                    member(c, cube, ownerRest(cmd), cmd);
                    break;
                case AggFactor:
                    aggFactor(c, cube, cmd);
                    break;
                case Tag:
                    tag(c, cube, cmd);
                    break;
                case Partition:
                    requireCube(c, cube);
                    rule(c, cube, "Partition", "", "partitions", cmd.getAction() == CommandTypes.drop ? null
                            : json(cmd.getPartitions()));
                    break;
                case PiecewiseExpression:
                    requireCube(c, cube);
                    rules(c, cube, cmd, ownerRest(cmd).replace('@', '.'));
                    break;
                default:
                    // AggShieldRule, CubeLockRule, CubeDataScope: named rules of the cube.
                    requireCube(c, cube);
                    rules(c, cube, cmd, "");
                    break;
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }

    private static void cube(Connection c, String cube, MetadataCommandInfo cmd) throws SQLException {
        String caption = cmd.getProperties().get("caption");
        switch (cmd.getAction()) {
            case drop:
                for (String t : TABLES) {
                    update(c, "delete from " + t + " where cube = ?", cube);
                }
                break;
            case alter:
                requireCube(c, cube);
                if (caption != null) {
                    update(c, "update olap_cube set caption = ? where cube = ?", caption, cube);
                }
                break;
            default:
                if (exists(c, "select 1 from olap_cube where cube = ?", cube)) {
                    if (caption != null) {
                        update(c, "update olap_cube set caption = ? where cube = ?", caption, cube);
                    }
                } else {
                    update(c, "insert into olap_cube(cube, caption) values(?, ?)", cube, caption);
                }
        }
    }

    private static void dimension(Connection c, String cube, MetadataCommandInfo cmd) throws SQLException {
        requireCube(c, cube);
        String dim = cmd.getName();
        String alias = cmd.getProperties().get("alias");
        switch (cmd.getAction()) {
            case drop:
                for (String t : new String[]{"olap_dimension", "olap_member", "olap_factor", "olap_tag"}) {
                    update(c, "delete from " + t + " where cube = ? and dim = ?", cube, dim);
                }
                break;
            case alter:
            case repair:
                requireDimension(c, cube, dim);
                if (alias != null) {
                    update(c, "update olap_dimension set alias = ? where cube = ? and dim = ?", alias, cube, dim);
                }
                if (cmd.getTagDefinitions() != null) {
                    update(c, "update olap_dimension set tags = ? where cube = ? and dim = ?", cmd.getTagDefinitions(), cube, dim);
                }
                break;
            default:
                if (exists(c, "select 1 from olap_dimension where cube = ? and dim = ?", cube, dim)) {
                    if (alias != null) {
                        update(c, "update olap_dimension set alias = ? where cube = ? and dim = ?", alias, cube, dim);
                    }
                } else {
                    update(c, "insert into olap_dimension(cube, dim, alias, default_member, allow_null, continuous, tags)"
                                    + " values(?, ?, ?, ?, ?, ?, ?)", cube, dim, alias, cmd.getDefaultMemberName(),
                            cmd.isAllowNull(), cmd.isDimensionContinuousData(), cmd.getTagDefinitions());
                }
                addMember(c, cube, dim, cmd.getDefaultMemberName());
        }
    }

    private static void measure(Connection c, String cube, MetadataCommandInfo cmd) throws SQLException {
        requireCube(c, cube);
        String measure = cmd.getName();
        boolean known = exists(c, "select 1 from olap_measure where cube = ? and measure = ?", cube, measure);
        switch (cmd.getAction()) {
            case drop:
                update(c, "delete from olap_measure where cube = ? and measure = ?", cube, measure);
                update(c, "delete from olap_cell where cube = ? and measure = ?", cube, measure);
                break;
            case alter:
            case repair:
                if (!known) {
                    throw new IllegalStateException("measure " + measure + " does not exist in cube " + cube);
                }
                Map<String, Object> props = jsonMap((String) query(c,
                        "select props from olap_measure where cube = ? and measure = ?", cube, measure).get(0)[0]);
                props.putAll(cmd.getProperties().asMap());
                update(c, "update olap_measure set props = ? where cube = ? and measure = ?", json(props), cube, measure);
                break;
            default:
                if (!known) {
                    update(c, "insert into olap_measure(cube, measure, data_type, props) values(?, ?, ?, ?)", cube, measure,
                            cmd.getDataType() == null ? null : cmd.getDataType().name(), null);
                }
        }
    }

    private static void addMember(Connection c, String cube, String dim, String member) throws SQLException {
        if (member != null && !member.isEmpty()
                && !exists(c, "select 1 from olap_member where cube = ? and dim = ? and member = ?", cube, dim, member)) {
            update(c, "insert into olap_member(cube, dim, member) values(?, ?, ?)", cube, dim, member);
        }
    }

    private static void member(Connection c, String cube, String dim, MetadataCommandInfo cmd) throws SQLException {
        requireCube(c, cube);
        requireDimension(c, cube, dim);
        switch (cmd.getAction()) {
            case create:
                addMember(c, cube, dim, cmd.getDefaultMemberName());
                for (String m : itemNames(cmd)) {
                    addMember(c, cube, dim, m);
                }
                break;
            case drop:
                Set<String> dropped = new HashSet<>(itemNames(cmd));
                for (String m : dropped) {
                    update(c, "delete from olap_member where cube = ? and dim = ? and member = ?", cube, dim, m);
                    update(c, "delete from olap_factor where cube = ? and dim = ? and (parent = ? or child = ?)", cube, dim, m, m);
                    update(c, "delete from olap_tag where cube = ? and dim = ? and member = ?", cube, dim, m);
                }
                rewriteCells(c, cube, dim, dropped, null);
                break;
            default:
                if (cmd.getName() != null && !cmd.getName().isEmpty()) {
                    alterMember(c, cube, dim, cmd.getName(), cmd.getProperties(), cmd.getMemberAggShieldRule());
                    String newName = cmd.getNewName() != null ? cmd.getNewName() : cmd.getProperties().get("newName");
                    if (newName != null && !newName.equals(cmd.getName())) {
                        renameMember(c, cube, dim, cmd.getName(), newName);
                    }
                }
                for (MetadataItem item : cmd.getItems()) {
                    MemberMetadataItem m = (MemberMetadataItem) item;
                    alterMember(c, cube, dim, m.getName(), m.getProperties(), null);
                    if (m.getFactors() != null) {
                        setFactors(c, cube, dim, m.getName(), m.getFactors(), true);
                    }
                    if (m.getExpression() != null) {
                        setExpression(c, cube, dim, m.getName(), m.getExpression());
                    }
                    if (m.getSlowEvolvingProfiles() != null) {
                        setProfiles(c, cube, dim, m.getName(), m.getSlowEvolvingProfiles());
                    }
                }
        }
    }

    private static void alterMember(Connection c, String cube, String dim, String member, PropertyBag props,
                                    String shieldRule) throws SQLException {
        requireMember(c, cube, dim, member);
        String storage = props.get("storageType");
        if (storage != null) {
            update(c, "update olap_member set storage_type = ? where cube = ? and dim = ? and member = ?",
                    storage.isEmpty() ? MemberStorageTypes.Stored.getCode() : storage, cube, dim, member);
        }
        String rule = shieldRule != null ? shieldRule : props.get("aggShieldRule");
        if (rule != null) {
            update(c, "update olap_member set shield_rule = ? where cube = ? and dim = ? and member = ?", rule, cube, dim, member);
        }
    }

    private static void renameMember(Connection c, String cube, String dim, String from, String to) throws SQLException {
        if (exists(c, "select 1 from olap_member where cube = ? and dim = ? and member = ?", cube, dim, to)) {
            throw new IllegalStateException("member " + to + " already exists in " + cube + "." + dim);
        }
        update(c, "update olap_member set member = ? where cube = ? and dim = ? and member = ?", to, cube, dim, from);
        update(c, "update olap_factor set parent = ? where cube = ? and dim = ? and parent = ?", to, cube, dim, from);
        update(c, "update olap_factor set child = ? where cube = ? and dim = ? and child = ?", to, cube, dim, from);
        update(c, "update olap_tag set member = ? where cube = ? and dim = ? and member = ?", to, cube, dim, from);
        rewriteCells(c, cube, dim, new HashSet<>(Arrays.asList(from)), to);
    }

    /** Cells on the members of the dimension are moved to newMember, or deleted when it is null. */
    private static void rewriteCells(Connection c, String cube, String dim, Set<String> members, String newMember)
            throws SQLException {
        for (Object[] row : query(c, "select measure, coord, kind, val from olap_cell where cube = ?", cube)) {
            Map<String, String> coord = parseCoord((String) row[1]);
            if (members.contains(coord.get(dim))) {
                update(c, "delete from olap_cell where cube = ? and measure = ? and coord = ?", cube, row[0], row[1]);
                if (newMember != null) {
                    coord.put(dim, newMember);
                    update(c, "delete from olap_cell where cube = ? and measure = ? and coord = ?", cube, row[0], coordKey(coord));
                    update(c, "insert into olap_cell(cube, measure, coord, kind, val) values(?, ?, ?, ?, ?)",
                            cube, row[0], coordKey(coord), row[2], row[3]);
                }
            }
        }
    }

    private static void setFactors(Connection c, String cube, String dim, String parent, List<? extends MetadataItem> factors,
                                   boolean replace) throws SQLException {
        if (replace) {
            update(c, "delete from olap_factor where cube = ? and dim = ? and parent = ?", cube, dim, parent);
        }
        for (MetadataItem item : factors) {
            AggFactorMetadataItem f = (AggFactorMetadataItem) item;
            update(c, "delete from olap_factor where cube = ? and dim = ? and parent = ? and child = ?", cube, dim, parent, f.getName());
            update(c, "insert into olap_factor(cube, dim, parent, child, weight) values(?, ?, ?, ?, ?)",
                    cube, dim, parent, f.getName(), f.getWeight());
        }
    }

    private static void setExpression(Connection c, String cube, String dim, String member, MetadataItem expression)
            throws SQLException {
        String tags;
        String type;
        if (expression instanceof AggTagSlowEvolvingExpressionMetadataItem) {
            AggTagExpressionMetadataItem base = ((AggTagSlowEvolvingExpressionMetadataItem) expression).getBaseExpression();
            tags = base == null ? null : base.getTags();
            type = "aggTagSlowEvolvingExpression.v1";
        } else {
            tags = ((AggTagExpressionMetadataItem) expression).getTags();
            type = "aggTagExpression.v1";
        }
        update(c, "update olap_member set agg_tags = ?, expr_type = ? where cube = ? and dim = ? and member = ?",
                tags, type, cube, dim, member);
    }

    private static void setProfiles(Connection c, String cube, String dim, String member,
                                    List<SlowEvolvingProfileMetadataItem> profiles) throws SQLException {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (SlowEvolvingProfileMetadataItem p : profiles) {
            if ("*".equals(p.getPropertyName()) && p.getSlowEvolvingSet() == null) {
                stored.clear();
                continue;
            }
            DateValueSlowEvolvingSetMetadataItem set = p.getSlowEvolvingSet();
            Map<String, Object> steps = new LinkedHashMap<>();
            if (set != null) {
                steps.put("dateModel", set.getDateModel());
                steps.put("initValue", set.getInitValue());
                Map<String, String> pairs = new TreeMap<>();
                set.getItems().forEach(i -> pairs.put(String.valueOf(i.getDate()), i.getValue()));
                steps.put("items", pairs);
            }
            stored.put(p.getPropertyName(), steps);
        }
        update(c, "update olap_member set profiles = ? where cube = ? and dim = ? and member = ?",
                stored.isEmpty() ? null : json(stored), cube, dim, member);
    }

    private static void aggFactor(Connection c, String cube, MetadataCommandInfo cmd) throws SQLException {
        requireCube(c, cube);
        String rest = ownerRest(cmd);
        int at = rest.indexOf('@');
        if (at < 0) {
            throw new IllegalArgumentException("owner " + cmd.getOwnerUniqueName() + " names no parent member");
        }
        String dim = rest.substring(0, at);
        String parent = rest.substring(at + 1);
        requireMember(c, cube, dim, parent);
        switch (cmd.getAction()) {
            case drop:
                for (MetadataItem f : cmd.getItems()) {
                    update(c, "delete from olap_factor where cube = ? and dim = ? and parent = ? and child = ?",
                            cube, dim, parent, f.getName());
                }
                break;
            case repair:
                setFactors(c, cube, dim, parent, cmd.getItems(), true);
                break;
            default:
                setFactors(c, cube, dim, parent, cmd.getItems(), false);
        }
    }

    private static void tag(Connection c, String cube, MetadataCommandInfo cmd) throws SQLException {
        requireCube(c, cube);
        String dim = cmd.getName();
        requireDimension(c, cube, dim);
        for (MetadataItem item : cmd.getItems()) {
            TagMetadataItem t = (TagMetadataItem) item;
            for (String m : t.getMembers()) {
                update(c, "delete from olap_tag where cube = ? and dim = ? and tag = ? and member = ?", cube, dim, t.getName(), m);
                if (cmd.getAction() != CommandTypes.drop) {
                    update(c, "insert into olap_tag(cube, dim, tag, member) values(?, ?, ?, ?)", cube, dim, t.getName(), m);
                }
            }
        }
    }

    private static void rule(Connection c, String cube, String kind, String owner, String name, String body) throws SQLException {
        update(c, "delete from olap_rule where cube = ? and kind = ? and owner = ? and name = ?", cube, kind, owner, name);
        if (body != null) {
            update(c, "insert into olap_rule(cube, kind, owner, name, body) values(?, ?, ?, ?, ?)", cube, kind, owner, name, body);
        }
    }

    static Map<String, String> ruleBodies(Connection c, String cube, String kind, String owner) throws SQLException {
        Map<String, String> bodies = new LinkedHashMap<>();
        for (Object[] r : query(c, "select name, body from olap_rule where cube = ? and kind = ? and owner = ? order by name",
                cube, kind, owner)) {
            bodies.put((String) r[0], (String) r[1]);
        }
        return bodies;
    }

    /** Lock rules, shield rules, data scopes and piecewise expressions: named JSON bodies. */
    @SuppressWarnings("unchecked")
    private static void rules(Connection c, String cube, MetadataCommandInfo cmd, String owner) throws SQLException {
        String kind = cmd.getMetadataType().name();
        Map<String, String> existing = ruleBodies(c, cube, kind, owner);
        boolean appendMembers = "true".equals(cmd.getProperties().get("dataLockAppendMember"));
        boolean removeMembers = "true".equals(cmd.getProperties().get("dataLockRemoveMember"));
        for (MetadataItem item : cmd.getItems()) {
            String name = item.getName();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("name", name);
            if (item instanceof SliceScopeItemV2) {
                Map<String, Object> filters = new LinkedHashMap<>();
                Map<String, Object> old = existing.containsKey(name)
                        ? (Map<String, Object>) jsonMap(existing.get(name)).get("filters") : new LinkedHashMap<>();
                ((SliceScopeItemV2) item).getFilters().forEach((dim, members) -> {
                    Set<String> set = new LinkedHashSet<>();
                    if (appendMembers || removeMembers) {
                        set.addAll((Collection<String>) old.getOrDefault(dim, new ArrayList<>()));
                    }
                    if (removeMembers) {
                        set.removeAll(Arrays.asList(members));
                    } else {
                        set.addAll(Arrays.asList(members));
                    }
                    filters.put(dim, new ArrayList<>(set));
                });
                if (appendMembers || removeMembers) {
                    old.forEach(filters::putIfAbsent);
                }
                body.put("filters", filters);
            } else if (item instanceof AggShieldRuleBlackListMetadataItem) {
                body.put("type", "blackList");
                body.put("dimensions", ((AggShieldRuleBlackListMetadataItem) item).getDimensionList());
            } else if (item instanceof AggShieldRuleDataPartitionMetadataItem) {
                body.put("type", "dataPartition");
                body.put("members", ((AggShieldRuleDataPartitionMetadataItem) item).getMembers());
            }
            boolean drop = cmd.getAction() == CommandTypes.drop && !removeMembers;
            rule(c, cube, kind, owner, name, drop ? null : json(body));
        }
    }

    // ---------------------------------------------------------------- the outline

    /** Dimensions, members and aggregation of one cube, read for one command. */
    static final class Outline {
        final String cube;
        final Map<String, String> defaults = new HashMap<>();
        final Map<String, Set<String>> members = new HashMap<>();
        final Map<String, Map<String, Map<String, Double>>> children = new HashMap<>();
        final Map<String, Map<String, String[]>> aggTags = new HashMap<>();
        final Map<String, Map<String, Set<String>>> tagged = new HashMap<>();
        final Map<String, String> measureTypes = new HashMap<>();

        Outline(Connection c, String cube) throws SQLException {
            this.cube = cube;
            requireCube(c, cube);
            for (Object[] r : query(c, "select dim, default_member from olap_dimension where cube = ?", cube)) {
                members.put((String) r[0], new HashSet<>());
                if (r[1] != null) {
                    defaults.put((String) r[0], (String) r[1]);
                }
            }
            for (Object[] r : query(c, "select dim, member, agg_tags from olap_member where cube = ?", cube)) {
                members.computeIfAbsent((String) r[0], k -> new HashSet<>()).add((String) r[1]);
                if (r[2] != null && !((String) r[2]).isEmpty()) {
                    aggTags.computeIfAbsent((String) r[0], k -> new HashMap<>()).put((String) r[1], ((String) r[2]).split(","));
                }
            }
            for (Object[] r : query(c, "select dim, parent, child, weight from olap_factor where cube = ? order by child", cube)) {
                children.computeIfAbsent((String) r[0], k -> new HashMap<>())
                        .computeIfAbsent((String) r[1], k -> new LinkedHashMap<>()).put((String) r[2], ((Number) r[3]).doubleValue());
            }
            for (Object[] r : query(c, "select dim, tag, member from olap_tag where cube = ?", cube)) {
                tagged.computeIfAbsent((String) r[0], k -> new HashMap<>())
                        .computeIfAbsent((String) r[1], k -> new LinkedHashSet<>()).add((String) r[2]);
            }
            for (Object[] r : query(c, "select measure, data_type from olap_measure where cube = ?", cube)) {
                measureTypes.put((String) r[0], r[1] == null ? "" : (String) r[1]);
            }
        }

        boolean isCalculated(String dim, String member) {
            return children.getOrDefault(dim, new HashMap<>()).containsKey(member)
                    || aggTags.getOrDefault(dim, new HashMap<>()).containsKey(member);
        }

        /**
         * The stored members whose cells make up the member's value, with the weight each is
         * added with. A member with factors or a tag expression is the sum of its descendants;
         * with aggregate false, or any other member, it is its own cells.
         */
        Map<String, Double> leaves(String dim, String member, boolean aggregate) {
            Map<String, Double> acc = new LinkedHashMap<>();
            expand(dim, member, 1d, aggregate, acc, new HashSet<>());
            return acc;
        }

        private void expand(String dim, String member, double weight, boolean aggregate, Map<String, Double> acc,
                            Set<String> path) {
            if (!aggregate || !isCalculated(dim, member) || !path.add(member)) {
                acc.merge(member, weight, Double::sum);
                return;
            }
            String[] tags = aggTags.getOrDefault(dim, new HashMap<>()).get(member);
            if (tags != null) {
                Set<String> seen = new LinkedHashSet<>();
                for (String tag : tags) {
                    seen.addAll(tagged.getOrDefault(dim, new HashMap<>()).getOrDefault(tag.trim(), new HashSet<>()));
                }
                seen.forEach(m -> expand(dim, m, weight, true, acc, path));
            } else {
                children.get(dim).get(member).forEach((child, w) -> {
                    if (w != 0) {
                        expand(dim, child, weight * w, true, acc, path);
                    }
                });
            }
            path.remove(member);
        }
    }

    // ---------------------------------------------------------------- cells

    static String coordKey(Map<String, String> coord) {
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(coord).forEach((d, m) -> {
            if (m != null) {
                sb.append(d).append(DIM_SEP).append(m).append(PAIR_SEP);
            }
        });
        return sb.toString();
    }

    static Map<String, String> parseCoord(String key) {
        Map<String, String> coord = new HashMap<>();
        for (String pair : key.split(String.valueOf(PAIR_SEP))) {
            int sep = pair.indexOf(DIM_SEP);
            if (sep > 0) {
                coord.put(pair.substring(0, sep), pair.substring(sep + 1));
            }
        }
        return coord;
    }

    static Object decode(String kind, String val, String dataType) {
        if (!"N".equals(kind)) {
            return val;
        }
        BigDecimal d = new BigDecimal(val);
        return OlapDataTypes.int64.name().equals(dataType) ? (Object) d.longValue() : d;
    }

    /** One stored cell. */
    static final class Cell {
        final String measure;
        final Map<String, String> coord;
        final Object value;

        Cell(String measure, Map<String, String> coord, Object value) {
            this.measure = measure;
            this.coord = coord;
            this.value = value;
        }
    }

    static List<Cell> cells(Connection c, Outline outline, Collection<String> measures) throws SQLException {
        List<Cell> cells = new ArrayList<>();
        for (String measure : new LinkedHashSet<>(measures)) {
            for (Object[] r : query(c, "select coord, kind, val from olap_cell where cube = ? and measure = ?", outline.cube, measure)) {
                Map<String, String> coord = parseCoord((String) r[0]);
                outline.defaults.forEach(coord::putIfAbsent);
                cells.add(new Cell(measure, coord, decode((String) r[1], (String) r[2], outline.measureTypes.get(measure))));
            }
        }
        return cells;
    }

    /** Writes the cell, or clears it for a null value. */
    static void putCell(Connection c, String cube, String measure, String coord, Object value) throws SQLException {
        update(c, "delete from olap_cell where cube = ? and measure = ? and coord = ?", cube, measure, coord);
        if (value != null) {
            boolean number = value instanceof Number;
            String val = number ? new BigDecimal(value.toString()).toPlainString() : value.toString();
            update(c, "insert into olap_cell(cube, measure, coord, kind, val) values(?, ?, ?, ?, ?)",
                    cube, measure, coord, number ? "N" : "S", val);
        }
    }

    // ---------------------------------------------------------------- select

    /** Rows of a select: measures first, then the selected dimensions' members. */
    static List<Object[]> select(String cube, SelectCommandInfo info) {
        Connection c = open();
        try {
            Outline outline = new Outline(c, cube);
            return select(outline, cells(c, outline, info.getMeasures()), info);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }

    static List<Object[]> select(Outline outline, List<Cell> cells, SelectCommandInfo info) {
        List<String> dims = info.getDimensions();
        List<String> measures = info.getMeasures();
        boolean aggregate = !info.getExcludeDynamicCalcResult();
        Map<String, List<String>> filters = new LinkedHashMap<>();
        info.getFilter().forEach(f -> filters.put(f.getName(), f.getValues()));

        // Every dimension a cell is matched on: the selected ones, then the filtered ones.
        List<String> matched = new ArrayList<>(dims);
        filters.keySet().stream().filter(d -> !dims.contains(d)).forEach(matched::add);
        Map<String, List<String>> candidates = new LinkedHashMap<>();
        for (String d : matched) {
            List<String> values = filters.get(d);
            if (values == null) {
                Set<String> found = new LinkedHashSet<>();
                cells.forEach(cell -> {
                    if (cell.coord.get(d) != null) {
                        found.add(cell.coord.get(d));
                    }
                });
                if (info.getIncludeDynamicMemberWhenNullFilter()) {
                    outline.members.getOrDefault(d, new HashSet<>()).stream().filter(m -> outline.isCalculated(d, m)).sorted()
                            .forEach(found::add);
                }
                if (info.isExcludeNullOrDefault()) {
                    found.remove(outline.defaults.get(d));
                }
                values = new ArrayList<>(found);
            }
            candidates.put(d, new ArrayList<>(new LinkedHashSet<>(values)));
        }
        // Stored member -> (candidate, weight) per matched dimension.
        Map<String, Map<String, Map<String, Double>>> inverse = new HashMap<>();
        candidates.forEach((d, members) -> {
            Map<String, Map<String, Double>> inv = new HashMap<>();
            for (String m : members) {
                outline.leaves(d, m, aggregate).forEach((leaf, w) -> inv.computeIfAbsent(leaf, k -> new LinkedHashMap<>()).put(m, w));
            }
            inverse.put(d, inv);
        });

        Map<List<String>, Object[]> result = new LinkedHashMap<>();
        for (Cell cell : cells) {
            if (!unmatchedDimsAtDefault(outline, cell, matched)) {
                continue;
            }
            List<Map<String, Double>> hits = new ArrayList<>(matched.size());
            boolean hit = true;
            for (String d : matched) {
                Map<String, Double> h = inverse.get(d).get(cell.coord.get(d));
                if (h == null) {
                    hit = false;
                    break;
                }
                hits.add(h);
            }
            if (!hit) {
                continue;
            }
            double filterWeight = 1;
            boolean direct = true;
            for (int i = dims.size(); i < matched.size(); i++) {
                double sum = 0;
                for (Map.Entry<String, Double> e : hits.get(i).entrySet()) {
                    sum += e.getValue();
                    direct &= hits.get(i).size() == 1 && e.getKey().equals(cell.coord.get(matched.get(i)));
                }
                filterWeight *= sum;
            }
            int mi = measures.indexOf(cell.measure);
            accumulate(result, hits, dims, 0, new String[dims.size()], filterWeight, direct, cell, mi, measures.size());
        }
        List<Object[]> rows = new ArrayList<>();
        if (info.isExcludeNull()) {
            result.forEach((key, values) -> rows.add(row(outline, measures, values, key)));
        } else {
            odometer(dims, candidates, 0, new String[dims.size()], key -> {
                Object[] values = result.get(key);
                rows.add(row(outline, measures, values == null ? new Object[measures.size()] : values, key));
            });
        }
        return info.getTop() > 0 && rows.size() > info.getTop() ? new ArrayList<>(rows.subList(0, info.getTop())) : rows;
    }

    /** A dimension that is neither selected nor filtered stands at its default member, if it has one. */
    private static boolean unmatchedDimsAtDefault(Outline outline, Cell cell, List<String> matched) {
        for (Map.Entry<String, String> d : outline.defaults.entrySet()) {
            if (!matched.contains(d.getKey()) && !d.getValue().equals(cell.coord.get(d.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static void accumulate(Map<List<String>, Object[]> result, List<Map<String, Double>> hits, List<String> dims,
                                   int i, String[] key, double weight, boolean direct, Cell cell, int measure, int measureCount) {
        if (i == dims.size()) {
            Object[] values = result.computeIfAbsent(Arrays.asList(key.clone()), k -> new Object[measureCount]);
            Object v = cell.value;
            if (v instanceof Number) {
                BigDecimal w = weight == Math.rint(weight) ? BigDecimal.valueOf((long) weight) : BigDecimal.valueOf(weight);
                BigDecimal add = weight == 1 ? new BigDecimal(v.toString()) : new BigDecimal(v.toString()).multiply(w);
                values[measure] = values[measure] instanceof BigDecimal ? ((BigDecimal) values[measure]).add(add) : add;
            } else if (direct && weight == 1 && !(values[measure] instanceof BigDecimal)) {
                values[measure] = v;
            }
            return;
        }
        String own = cell.coord.get(dims.get(i));
        for (Map.Entry<String, Double> e : hits.get(i).entrySet()) {
            key[i] = e.getKey();
            accumulate(result, hits, dims, i + 1, key, weight * e.getValue(), direct && e.getKey().equals(own), cell, measure,
                    measureCount);
        }
    }

    private static Object[] row(Outline outline, List<String> measures, Object[] values, List<String> key) {
        Object[] row = new Object[measures.size() + key.size()];
        for (int i = 0; i < measures.size(); i++) {
            Object v = values[i];
            if (v instanceof BigDecimal && OlapDataTypes.int64.name().equals(outline.measureTypes.get(measures.get(i)))) {
                v = ((BigDecimal) v).longValue();
            }
            row[i] = v;
        }
        for (int i = 0; i < key.size(); i++) {
            row[measures.size() + i] = key.get(i);
        }
        return row;
    }

    private static void odometer(List<String> dims, Map<String, List<String>> candidates, int i, String[] key,
                                 java.util.function.Consumer<List<String>> out) {
        if (i == dims.size()) {
            out.accept(Arrays.asList(key.clone()));
            return;
        }
        for (String m : candidates.get(dims.get(i))) {
            key[i] = m;
            odometer(dims, candidates, i + 1, key, out);
        }
    }

    // ---------------------------------------------------------------- save

    /** The full coordinate of a saved cell: fixed and cross members, default members for the rest. */
    static String saveCoord(Connection c, Outline outline, SaveCommandInfo info, String[] dims, String[] members)
            throws SQLException {
        Map<String, String> coord = new HashMap<>();
        info.getFixedDimensions().forEach(f -> coord.put(f.getName(), f.getValue()));
        for (int i = 0; i < dims.length; i++) {
            coord.put(dims[i], members[i]);
        }
        outline.defaults.forEach(coord::putIfAbsent);
        for (Map.Entry<String, String> e : coord.entrySet()) {
            Set<String> known = outline.members.get(e.getKey());
            if (known == null) {
                throw new IllegalStateException("dimension " + e.getKey() + " does not exist in cube " + outline.cube);
            }
            if (e.getValue() == null || !known.contains(e.getValue())) {
                throw new IllegalStateException("member " + e.getValue() + " does not exist in " + outline.cube + "." + e.getKey());
            }
        }
        return coordKey(coord);
    }

    static void requireMeasure(Outline outline, String measure) {
        if (!outline.measureTypes.containsKey(measure)) {
            throw new IllegalStateException("measure " + measure + " does not exist in cube " + outline.cube);
        }
    }

    // ---------------------------------------------------------------- computing

    private static final Pattern REFERENCE = Pattern.compile("v\\('[^']*'\\)");

    static void compute(String cube, ComputingCommandInfo info) {
        Connection c = open();
        try {
            c.setAutoCommit(false);
            Outline outline = new Outline(c, cube);
            String measure = info.getMainMeaName();
            requireMeasure(outline, measure);
            Map<String, Object> values = new HashMap<>();
            for (Cell cell : cells(c, outline, Arrays.asList(measure))) {
                values.put(coordKey(cell.coord), cell.value);
            }
            for (AbstractLambdaExpressionItem item : info.getExpressionItems()) {
                Map<String, String> target = Expression.reference(item.getExpressLeft());
                boolean clear = "null".equals(item.getExpression().trim());
                // the cells in scope, and the cells whose expression reads a stored cell, get the
                // expression's value, read at the target cell
                // each referenced cell by the stored members that make up its members
                List<Map<String, Set<String>>> sources = new ArrayList<>();
                for (Matcher ref = REFERENCE.matcher(item.getExpression()); ref.find(); ) {
                    Map<String, Set<String>> source = new HashMap<>();
                    Expression.reference(ref.group()).forEach((d, m) -> source.put(d, outline.leaves(d, m, true).keySet()));
                    sources.add(source);
                }
                Set<String> targets = new LinkedHashSet<>();
                for (String key : values.keySet()) {
                    Map<String, String> coord = parseCoord(key);
                    for (Map<String, Set<String>> source : sources) {
                        if (source.entrySet().stream().allMatch(e -> e.getValue().contains(coord.get(e.getKey())))) {
                            readers(info, source.keySet(), new HashMap<>(coord), target, targets);
                        }
                    }
                    if (inScope(info, coord)) {
                        coord.putAll(target);
                        targets.add(coordKey(coord));
                    }
                }
                Map<String, Object> results = new LinkedHashMap<>();
                for (String key : targets) {
                    results.put(key, new Expression(item.getExpression(), parseCoord(key), values, outline).evaluate());
                }
                for (Map.Entry<String, Object> r : results.entrySet()) {
                    if (r.getValue() != null) {
                        checkMembers(outline, parseCoord(r.getKey()));
                        putCell(c, cube, measure, r.getKey(), r.getValue());
                        values.put(r.getKey(), r.getValue());
                    } else if (clear) {
                        putCell(c, cube, measure, r.getKey(), null);
                        values.remove(r.getKey());
                    }
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }

    private static boolean inScope(ComputingCommandInfo info, Map<String, String> coord) {
        return info.getFilter().stream().allMatch(f -> f.getValues().contains(coord.get(f.getName())));
    }

    /**
     * Adds the targets of the contexts in scope that read the source cell: they agree with it on
     * every dimension the reference leaves open, and take the scope's members on the others.
     */
    private static void readers(ComputingCommandInfo info, Set<String> fixed, Map<String, String> context,
                                Map<String, String> target, Set<String> targets) {
        for (DimensionFilterItem f : info.getFilter()) {
            if (fixed.contains(f.getName()) && !f.getValues().contains(context.get(f.getName()))) {
                Set<String> rest = new HashSet<>(fixed);
                rest.remove(f.getName());
                for (String m : f.getValues()) {
                    Map<String, String> next = new HashMap<>(context);
                    next.put(f.getName(), m);
                    readers(info, rest, next, target, targets);
                }
                return;
            }
        }
        if (inScope(info, context)) {
            context.putAll(target);
            targets.add(coordKey(context));
        }
    }

    private static void checkMembers(Outline outline, Map<String, String> coord) {
        coord.forEach((d, m) -> {
            if (!outline.members.getOrDefault(d, new HashSet<>()).contains(m)) {
                throw new IllegalStateException("member " + m + " does not exist in " + outline.cube + "." + d);
            }
        });
    }

    /** Numbers, null, v('Dim@member,...') references, + - * / and brackets, over the cube's cells. */
    static final class Expression {
        private final String text;
        private final Map<String, String> context;
        private final Map<String, Object> values;
        private final Outline outline;
        private int pos;
        private boolean found;
        private boolean constant = true;

        Expression(String text, Map<String, String> context, Map<String, Object> values, Outline outline) {
            this.text = text;
            this.context = context;
            this.values = values;
            this.outline = outline;
        }

        /** The cell's value: stored, else for consolidated members the weighted sum of their stored descendants. */
        private Object read(Map<String, String> coord) {
            Object v = values.get(coordKey(coord));
            List<String> dims = new ArrayList<>(coord.keySet());
            if (v != null || dims.stream().noneMatch(d -> outline.isCalculated(d, coord.get(d)))) {
                return v;
            }
            List<Map<String, Double>> hits = new ArrayList<>();
            dims.forEach(d -> hits.add(outline.leaves(d, coord.get(d), true)));
            BigDecimal sum = null;
            for (Map.Entry<String, Object> cell : values.entrySet()) {
                Map<String, String> c = parseCoord(cell.getKey());
                double weight = 1;
                for (int i = 0; i < dims.size() && weight != 0; i++) {
                    weight *= hits.get(i).getOrDefault(c.get(dims.get(i)), 0d);
                }
                if (weight != 0 && cell.getValue() instanceof Number && c.size() == dims.size()) {
                    BigDecimal add = new BigDecimal(cell.getValue().toString()).multiply(BigDecimal.valueOf(weight));
                    sum = sum == null ? add : sum.add(add);
                }
            }
            return sum;
        }

        static Map<String, String> reference(String ref) {
            String s = ref.trim();
            int open = s.indexOf('\'');
            int close = s.lastIndexOf('\'');
            if (!s.startsWith("v(") || open < 0 || close <= open) {
                throw new IllegalArgumentException("not a cell reference: " + ref);
            }
            Map<String, String> coord = new HashMap<>();
            for (String part : s.substring(open + 1, close).split(",")) {
                int at = part.indexOf('@');
                if (at > 0) {
                    coord.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
                }
            }
            return coord;
        }

        /** Null when no referenced cell holds a value, or for null. */
        Object evaluate() {
            BigDecimal v = sum();
            skip();
            if (pos != text.length()) {
                throw new IllegalArgumentException("unexpected '" + text.substring(pos) + "' in " + text);
            }
            return found || constant ? v : null;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            for (skip(); pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'); skip()) {
                char op = text.charAt(pos++);
                BigDecimal r = product();
                v = op == '+' ? v.add(r) : v.subtract(r);
            }
            return v;
        }

        private BigDecimal product() {
            BigDecimal v = factor();
            for (skip(); pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/'); skip()) {
                char op = text.charAt(pos++);
                BigDecimal r = factor();
                if (op == '*') {
                    v = v.multiply(r);
                } else {
                    v = r.signum() == 0 ? BigDecimal.ZERO : v.divide(r, 15, RoundingMode.HALF_UP);
                }
            }
            return v;
        }

        private BigDecimal factor() {
            skip();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of " + text);
            }
            char ch = text.charAt(pos);
            if (ch == '-') {
                pos++;
                return factor().negate();
            }
            if (ch == '(') {
                pos++;
                BigDecimal v = sum();
                skip();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                pos++;
                return v;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                constant = false;
                return BigDecimal.ZERO;
            }
            if (text.startsWith("v(", pos)) {
                int end = text.indexOf(')', text.indexOf('\'', text.indexOf('\'', pos) + 1));
                if (end < 0) {
                    throw new IllegalArgumentException("missing ')' in " + text);
                }
                Map<String, String> coord = new HashMap<>(context);
                constant = false;
                coord.putAll(reference(text.substring(pos, end + 1)));
                pos = end + 1;
                Object v = read(coord);
                if (v instanceof Number) {
                    found = true;
                    return new BigDecimal(v.toString());
                }
                return BigDecimal.ZERO;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("unexpected '" + ch + "' in " + text);
            }
            return new BigDecimal(text.substring(start, pos));
        }
    }

    // ---------------------------------------------------------------- functions

    static PropertyBag function(String catalog, FunctionCommandInfo info) {
        PropertyBag params = info.getParameters();
        String cube = params.get("cubeName") != null ? params.get("cubeName") : catalog;
        PropertyBag out = new PropertyBag();
        Connection c = open();
        try {
            switch (info.getName()) {
                case "getServerInfo": {
                    Map<String, Object> version = new LinkedHashMap<>();
                    version.put("majorVersion", VERSION[0]);
                    version.put("minorVersion", VERSION[1]);
                    version.put("stringValue", VERSION[0] + "." + VERSION[1] + "." + VERSION[2]);
                    out.set("version", json(version));
                    break;
                }
                case "isEnableDynamic":
                    out.set("isEnable", "true");
                    break;
                case "getCubeMeasures": {
                    requireCube(c, cube);
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (Object[] r : query(c, "select measure, data_type from olap_measure where cube = ? order by measure", cube)) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("name", r[0]);
                        m.put("dataType", r[1]);
                        list.add(m);
                    }
                    out.set("measures", json(list));
                    break;
                }
                case "getMetadataNames":
                    metadataNames(c, cube, params.get("path"), "true".equals(params.get("children")), out);
                    break;
                case "getConfigItems":
                    out.set("result", "[]");
                    break;
                case "getCubeDataLockRuleNames":
                    requireCube(c, cube);
                    out.set("scopeNames", json(ruleBodies(c, cube, MetadataTypes.CubeLockRule.name(), "").keySet()));
                    break;
                case "getCubeDataLockRule":
                    requireCube(c, cube);
                    out.set("scope", ruleBodies(c, cube, MetadataTypes.CubeLockRule.name(), "").get(params.get("name")));
                    break;
                case "getAggShieldRules":
                    requireCube(c, cube);
                    out.set("result", "[" + String.join(",", ruleBodies(c, cube, MetadataTypes.AggShieldRule.name(), "").values()) + "]");
                    break;
                case "getCubeDataScopes":
                    requireCube(c, cube);
                    out.set("result", "[" + String.join(",", ruleBodies(c, cube, MetadataTypes.CubeDataScope.name(), "").values()) + "]");
                    break;
                case "getFactorsV2":
                    requireCube(c, cube);
                    out.set("result", factors(c, cube, params.get("path")));
                    break;
                default:
                    throw new UnsupportedOperationException("OLAP function " + info.getName() + " is not supported");
            }
            return out;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }

    /** Path "" asks for the cube, "Dim" for a dimension and its members, "Dim.Member" for a member and its children. */
    private static void metadataNames(Connection c, String cube, String path, boolean children, PropertyBag out)
            throws SQLException {
        List<String> names = new ArrayList<>();
        boolean exist;
        if (path == null || path.isEmpty()) {
            exist = cube != null && exists(c, "select 1 from olap_cube where cube = ?", cube);
            if (exist && children) {
                query(c, "select dim from olap_dimension where cube = ? order by dim", cube).forEach(r -> names.add((String) r[0]));
            }
        } else {
            String p = path.replace('@', '.');
            int dot = p.indexOf('.');
            if (dot < 0) {
                exist = exists(c, "select 1 from olap_dimension where cube = ? and dim = ?", cube, p);
                if (exist && children) {
                    query(c, "select member from olap_member where cube = ? and dim = ? order by member", cube, p)
                            .forEach(r -> names.add((String) r[0]));
                }
            } else {
                String dim = p.substring(0, dot);
                String member = p.substring(dot + 1);
                exist = exists(c, "select 1 from olap_member where cube = ? and dim = ? and member = ?", cube, dim, member);
                if (exist && children) {
                    query(c, "select child from olap_factor where cube = ? and dim = ? and parent = ? order by child", cube, dim, member)
                            .forEach(r -> names.add((String) r[0]));
                }
            }
        }
        out.set("exist", String.valueOf(exist));
        out.set("children", String.join("\n", names));
    }

    /** The member's factors and calculation: [{name, factors, calcExpression{type, tags, expressions}}]. */
    private static String factors(Connection c, String cube, String path) throws SQLException {
        String p = path.replace('@', '.');
        int dot = p.indexOf('.');
        if (dot < 0) {
            return "[]";
        }
        String dim = p.substring(0, dot);
        String member = p.substring(dot + 1);
        List<Object[]> found = query(c, "select agg_tags, expr_type from olap_member where cube = ? and dim = ? and member = ?",
                cube, dim, member);
        if (found.isEmpty()) {
            return "[]";
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", member);
        List<Map<String, Object>> factors = new ArrayList<>();
        for (Object[] r : query(c, "select child, weight from olap_factor where cube = ? and dim = ? and parent = ? order by child",
                cube, dim, member)) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", r[0]);
            f.put("weight", r[1]);
            factors.add(f);
        }
        m.put("factors", factors);
        Map<String, Object> calc = new LinkedHashMap<>();
        List<Map<String, Object>> expressions = new ArrayList<>();
        for (String name : ruleBodies(c, cube, MetadataTypes.PiecewiseExpression.name(), dim + "." + member).keySet()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("name", name);
            expressions.add(e);
        }
        String type = (String) found.get(0)[1];
        calc.put("type", type != null ? type : expressions.isEmpty() ? "aggFactor.v1" : "piecewiseExpression.v1");
        calc.put("tags", found.get(0)[0]);
        calc.put("expressions", expressions);
        m.put("calcExpression", calc);
        return json(Arrays.asList(m));
    }

    // ---------------------------------------------------------------- backup and recovery

    static void backup(String cube, File directory) {
        Connection c = open();
        try {
            requireCube(c, cube);
            Map<String, Object> dump = new LinkedHashMap<>();
            dump.put("cube", cube);
            for (String t : TABLES) {
                List<Map<String, Object>> rows = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("select * from " + t + " where cube = ?")) {
                    ps.setString(1, cube);
                    try (ResultSet rs = ps.executeQuery()) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                Object v = rs.getObject(i);
                                if (v instanceof java.sql.Clob) {
                                    v = rs.getString(i);
                                }
                                row.put(md.getColumnLabel(i).toLowerCase(java.util.Locale.ENGLISH), v);
                            }
                            rows.add(row);
                        }
                    }
                }
                dump.put(t, rows);
            }
            JSON.writeValue(new File(directory, cube + ".backup"), dump);
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }

    @SuppressWarnings("unchecked")
    static void recover(String cube, File file) {
        Map<String, Object> dump;
        try {
            dump = JSON.readValue(file, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("not a cube backup: " + file, e);
        }
        Connection c = open();
        try {
            c.setAutoCommit(false);
            for (String t : TABLES) {
                update(c, "delete from " + t + " where cube = ?", cube);
            }
            for (String t : TABLES) {
                Set<String> columns = new HashSet<>();
                try (PreparedStatement ps = c.prepareStatement("select * from " + t + " where 1 = 0")) {
                    ResultSetMetaData md = ps.executeQuery().getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        columns.add(md.getColumnLabel(i).toLowerCase(java.util.Locale.ENGLISH));
                    }
                }
                for (Map<String, Object> row : (List<Map<String, Object>>) dump.getOrDefault(t, new ArrayList<>())) {
                    row.put("cube", cube);
                    row.keySet().retainAll(columns);
                    List<String> cols = new ArrayList<>(row.keySet());
                    String marks = String.join(", ", java.util.Collections.nCopies(cols.size(), "?"));
                    update(c, "insert into " + t + "(" + String.join(", ", cols) + ") values(" + marks + ")",
                            cols.stream().map(row::get).toArray());
                }
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            close(c);
        }
    }
}
