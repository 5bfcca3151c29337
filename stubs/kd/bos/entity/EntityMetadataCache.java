/*
 * Stand-in for the platform's entity metadata cache. An entity's schema ships with the main code as
 * one small text file, src/main/resources/entity/<entity>.entity, one line a field:
 *
 *   # comment
 *   table t_bcm_xxx                   the table (default t_<entity>)
 *   kind bill                         main (default), bill or basedata
 *   route aidb                        another application's database route: that application makes the
 *                                     table (here a seed does), the store doesn't at start
 *   <field> <type> [column]           a field of the entity
 *   <entry> entry [table]             an entry (child row) collection (default table <table>_<entry>)
 *   <entry>.<field> <type> [column]   a field of the entry's rows
 *   <entry>.<sub> entry [table]       an entry inside the entry's rows (default table <entry table>_<sub>);
 *                                     its fields are <entry>.<sub>.<field>, and so on deeper
 *   <entry> entry table key parent    an entry whose table names its rows' key and parent columns
 *
 * Types: text, multilang, combo, long, int, decimal, amount, boolean, datetime, ref:<entity>; a combo
 * may list its options as combo:<value>=<name>,<value>=<name>...
 * Columns default to f<field>, and f<field>id for references. Every entity has the key "id"
 * (column fid); entry rows have "id" (fentryid), "seq" (fseq) and, in fid, the id of the object or row
 * they belong to.
 * Multi-language fields are also kept per locale in <table>_l (fpkid, fid, flocaleid, columns).
 */
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    public static final String SCHEMA_DIR = "entity";
    public static final String SCHEMA_EXT = ".entity";

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            throw new IllegalArgumentException("entity number is null");
        }
        String key = entityNumber.toLowerCase(Locale.ROOT);
        MainEntityType type = CACHE.get(key);
        if (type == null) {
            type = read(key);
            CACHE.put(key, type);
        }
        return type;
    }

    /** Whether a schema file exists for the entity. */
    public static boolean exists(String entityNumber) {
        return resource(entityNumber.toLowerCase(Locale.ROOT)) != null;
    }

    /** The numbers of all entities whose schema files are on the class path. */
    public static List<String> getSchemaEntityNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = loader().getResources(SCHEMA_DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    if (files != null) {
                        for (String f : files) {
                            if (f.endsWith(SCHEMA_EXT)) {
                                names.add(f.substring(0, f.length() - SCHEMA_EXT.length()));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(SCHEMA_DIR + "/") && n.endsWith(SCHEMA_EXT)) {
                            names.add(n.substring(SCHEMA_DIR.length() + 1, n.length() - SCHEMA_EXT.length()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the entity schema files", e);
        }
        return new ArrayList<>(names);
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl == null ? EntityMetadataCache.class.getClassLoader() : cl;
    }

    private static URL resource(String name) {
        return loader().getResource(SCHEMA_DIR + "/" + name + SCHEMA_EXT);
    }

    private static MainEntityType read(String name) {
        URL url = resource(name);
        if (url == null) {
            throw new IllegalArgumentException("no schema for entity " + name + " (" + SCHEMA_DIR + "/" + name
                    + SCHEMA_EXT + ")");
        }
        List<String[]> lines = new ArrayList<>();
        String table = "t_" + name;
        String kind = "main";
        String route = null;
        try (InputStream in = url.openStream();
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                if ("table".equals(t[0]) && t.length > 1) {
                    table = t[1];
                } else if ("kind".equals(t[0]) && t.length > 1) {
                    kind = t[1];
                } else if ("route".equals(t[0]) && t.length > 1) {
                    route = t[1];
                } else if (t.length >= 2) {
                    lines.add(t);
                } else {
                    throw new IllegalStateException("bad line in schema of " + name + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = "bill".equals(kind) ? new BillEntityType(name)
                : "basedata".equals(kind) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setAlias(table.toLowerCase(Locale.ROOT));
        type.setDBRouteKey(route);
        addKey(type, "fid");
        // entries first, an entry before the entries inside it
        lines.sort(Comparator.comparing((String[] t) -> !"entry".equals(t[1]))
                .thenComparing(t -> t[0].split("\\.").length));
        for (String[] t : lines) {
            int dot = t[0].lastIndexOf('.');
            DynamicObjectType owner = dot < 0 ? type : entryOf(name, type, t[0].substring(0, dot));
            String field = t[0].substring(dot + 1);
            if ("entry".equals(t[1])) {
                EntryType entry = new EntryType(field);
                entry.setAlias((t.length > 2 ? t[2] : owner.getAlias() + "_" + field).toLowerCase(Locale.ROOT));
                addKey(entry, t.length > 3 ? t[3] : "fentryid");
                if (t.length > 4) {
                    entry.setParentColumn(t[4]);
                }
                LongProp seq = new LongProp();
                seq.setName("seq");
                seq.setAlias("fseq");
                entry.addProperty(seq);
                owner.addProperty(new EntryProp(field, entry));
                continue;
            }
            DynamicProperty p = newProperty(name, t[1]);
            p.setName(field);
            p.setAlias((t.length > 2 ? t[2]
                    : "f" + field + (p instanceof BasedataProp ? "id" : "")).toLowerCase(Locale.ROOT));
            owner.addProperty(p);
        }
        return type;
    }

    /** The row type of the entry at the path (entry.subentry...) of the type. */
    private static DynamicObjectType entryOf(String name, DynamicObjectType type, String path) {
        DynamicObjectType owner = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty ep = owner.getProperty(seg);
            if (!(ep instanceof EntryProp)) {
                throw new IllegalStateException("schema of " + name + ": no entry line for " + path);
            }
            owner = ((EntryProp) ep).getItemType();
        }
        return owner;
    }

    private static void addKey(DynamicObjectType type, String column) {
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias(column);
        type.addProperty(id);
        type.setPrimaryKey(id);
    }

    private static DynamicProperty newProperty(String entity, String kind) {
        if (kind.startsWith("itemclass:")) {
            ItemClassProp p = new ItemClassProp();
            p.setBaseEntityId(kind.split(":")[1]);
            p.setTypePropName(kind.split(":")[2]);
            return p;
        }
        if (kind.startsWith("ref:")) {
            BasedataProp p = new BasedataProp();
            p.setBaseEntityId(kind.substring(4));
            return p;
        }
        if (kind.startsWith("combo:")) {
            ComboProp p = new ComboProp();
            for (String item : kind.substring(6).split(",")) {
                int eq = item.indexOf('=');
                p.getComboItems().add(new ValueMapItem(eq < 0 ? item : item.substring(0, eq),
                        new LocaleString(eq < 0 ? item : item.substring(eq + 1))));
            }
            return p;
        }
        switch (kind) {
            case "text":
                return new TextProp();
            case "multilang":
                return new MuliLangTextProp();
            case "combo":
                return new ComboProp();
            case "long":
                return new LongProp();
            case "int":
                return new IntegerProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "boolean":
                return new BooleanProp();
            case "datetime":
                return new DateTimeProp();
            default:
                throw new IllegalStateException("schema of " + entity + ": unknown type " + kind);
        }
    }
}
