/*
 * Captures one Host.start run: the arguments go in, and the exit code and everything printed to an
 * in-memory UTF-8 stream come back. value parses a printed "prefix: json" line on demand. rows,
 * rowsOfModel, row and ids all build on value to read dumped entity arrays. query reads the H2
 * store directly, independent of any run.
 */
package kd.fi.bcm.business;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.impl.H2Store;
import kd.bos.host.Host;

/** One run of the host start, with its exit code and what it printed. */
public final class HostRun {

    public final int rc;
    public final String out;

    private HostRun(int rc, String out) {
        this.rc = rc;
        this.out = out;
    }

    public static HostRun of(String... args) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The auto-flushing stream and the decoding both use UTF-8, so non-ASCII messages survive
        // for contains checks.
        int rc = Host.start(args, new PrintStream(buf, true, "UTF-8"));
        return new HostRun(rc, buf.toString(StandardCharsets.UTF_8.name()));
    }

    /** The printed line "prefix: json", parsed. */
    public Object value(String prefix) {
        // The first matching line wins. The prefix must be followed by a colon and a space, so
        // "result" does not match a line starting "results: ".
        for (String line : out.split("\n")) {
            if (line.startsWith(prefix + ": ")) {
                return JSON.parse(line.substring(prefix.length() + 2));
            }
        }
        // Throwing with the whole output turns a missing line into a test failure instead of a
        // null result.
        throw new AssertionError("no " + prefix + " in:\n" + out);
    }

    /** The dumped rows of the entity. */
    public JSONArray rows(String entity) {
        // The cast throws ClassCastException when the line's JSON is not an array.
        return (JSONArray) value(entity);
    }

    /** The dumped rows of the entity that belong to the model. */
    public List<JSONObject> rowsOfModel(String entity, long modelId) {
        List<JSONObject> rows = new ArrayList<>();
        for (Object o : rows(entity)) {
            // getLongValue gives 0 for a missing "model" field, so rows without one match only
            // modelId 0.
            if (((JSONObject) o).getLongValue("model") == modelId) {
                rows.add((JSONObject) o);
            }
        }
        return rows;
    }

    /** The dumped row of the entity with the id. */
    public JSONObject row(String entity, long id) {
        for (Object o : rows(entity)) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        // Returns null when no row has the id.
        return null;
    }

    /** The ids of the dumped rows of the entity within [from, to], as "[a,b]". */
    public String ids(String entity, long from, long to) {
        List<Long> ids = new ArrayList<>();
        for (Object o : rows(entity)) {
            long id = ((JSONObject) o).getLongValue("id");
            if (id >= from && id <= to) {
                ids.add(id);
            }
        }
        // For ids 5 and 7, List.toString gives "[5, 7]" and the replace makes "[5,7]"; no match
        // gives "[]".
        return ids.toString().replace(" ", "");
    }

    /** The rows of the query on the store, each as its values joined by "|". */
    public static List<String> query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each query opens its own connection from H2Store and closes it together with the
        // statement and result set.
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    // JDBC columns are 1-based. getString gives null for an SQL null, which the
                    // append prints as "null" between the bars.
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
