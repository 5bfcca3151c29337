/*
 * Stand-in for the search server (Elasticsearch) that keeps the audit and transaction logs: a
 * loopback HTTP server that answers POST /<index>[,<index>...]/_search over the documents of the
 * table t_es_doc (index, id, source JSON) in the in-process store, in the search response form.
 * It reads the query forms the code sends: bool (must, filter), term, range; sort, from, size.
 * A missing index is skipped when ignore_unavailable=true, else answered as not found.
 */
package kd.bos.es;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.impl.H2Store;

public final class SearchServer {

    private static String address;

    private SearchServer() {
    }

    /** Starts the server once (and makes its table); its base URL. */
    public static synchronized String start() throws IOException {
        if (address == null) {
            H2Store.execute(con -> {
                try (Statement st = con.createStatement()) {
                    st.execute("create table if not exists t_es_doc (findex varchar(200), fid varchar(100),"
                            + " fsource varchar, primary key (findex, fid))");
                }
                return null;
            });
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SearchServer::handle);
            server.start();
            address = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return address;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            String[] path = ex.getRequestURI().getPath().split("/");
            // Only paths of the form /<index>/_search are served, and any other path gets a 400
            // answer; this includes /_search with no index, which Elasticsearch runs over all
            // indices.
            if (path.length != 3 || !"_search".equals(path[2])) {
                throw new IllegalArgumentException("no such endpoint: " + ex.getRequestURI().getPath());
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String queryString = ex.getRequestURI().getQuery();
            answer = search(path[1].split(","), queryString != null && queryString.contains("ignore_unavailable=true"),
                    body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
        } catch (RuntimeException e) {
            status = e instanceof NoSuchElementException ? 404 : 400;
            answer = new JSONObject().fluentPut("error", new JSONObject().fluentPut("type",
                    status == 404 ? "index_not_found_exception" : "parsing_exception").fluentPut("reason", e.getMessage()))
                    .fluentPut("status", status);
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject search(String[] indices, boolean ignoreUnavailable, JSONObject request) {
        List<JSONObject> docs = new ArrayList<>();
        for (String index : indices) {
            List<JSONObject> found = documents(index);
            // An index counts as missing when t_es_doc holds no rows for it. So an index that
            // exists but has no documents is answered 404 here, while Elasticsearch returns an
            // empty hit list for it.
            if (found.isEmpty() && !ignoreUnavailable) {
                throw new NoSuchElementException("no such index [" + index + "]");
            }
            docs.addAll(found);
        }
        JSONObject query = request.getJSONObject("query");
        docs.removeIf(doc -> query != null && !matches(query, doc.getJSONObject("_source")));
        JSONArray sort = request.getJSONArray("sort");
        for (int i = sort == null ? -1 : sort.size() - 1; i >= 0; i--) {
            Object key = sort.get(i);
            String field = key instanceof String ? (String) key : ((JSONObject) key).keySet().iterator().next();
            boolean desc = key instanceof JSONObject
                    && "desc".equals(((JSONObject) key).getJSONObject(field).getString("order"));
            Comparator<JSONObject> order = Comparator.comparing(doc -> doc.getJSONObject("_source").get(field),
                    Comparator.nullsLast(desc ? (a, b) -> compare(b, a) : SearchServer::compare));
            docs.sort(order);
        }
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        List<JSONObject> hits = docs.subList(Math.min(from, docs.size()), Math.min(from + size, docs.size()));
        return new JSONObject(true).fluentPut("took", 0).fluentPut("timed_out", false)
                .fluentPut("_shards", new JSONObject(true).fluentPut("total", indices.length)
                        .fluentPut("successful", indices.length).fluentPut("skipped", 0).fluentPut("failed", 0))
                .fluentPut("hits", new JSONObject(true).fluentPut("total", docs.size())
                        .fluentPut("max_score", null).fluentPut("hits", hits));
    }

    private static List<JSONObject> documents(String index) {
        return H2Store.execute(con -> {
            List<JSONObject> docs = new ArrayList<>();
            try (PreparedStatement ps = con.prepareStatement("select fid, fsource from t_es_doc where findex = ?")) {
                ps.setString(1, index);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        docs.add(new JSONObject(true).fluentPut("_index", index).fluentPut("_type", "_doc")
                                .fluentPut("_id", rs.getString(1)).fluentPut("_score", null)
                                .fluentPut("_source", JSON.parseObject(rs.getString(2), Feature.OrderedField)));
                    }
                }
            }
            return docs;
        });
    }

    private static boolean matches(JSONObject query, JSONObject source) {
        for (Map.Entry<String, Object> clause : query.entrySet()) {
            JSONObject body = (JSONObject) clause.getValue();
            switch (clause.getKey()) {
                case "bool":
                    // Elasticsearch's bool also takes should and must_not, but here they are
                    // refused with a 400 answer. Must and filter clauses only filter, so the hits
                    // carry no relevance score.
                    if (body.containsKey("should") || body.containsKey("must_not")) {
                        throw new IllegalArgumentException("bool takes must and filter here");
                    }
                    for (String occur : new String[]{"must", "filter"}) {
                        JSONArray all = body.getJSONArray(occur);
                        for (int i = 0; all != null && i < all.size(); i++) {
                            if (!matches(all.getJSONObject(i), source)) {
                                return false;
                            }
                        }
                    }
                    break;
                case "term": {
                    String field = body.keySet().iterator().next();
                    // The term query compares the whole stored value with no analysis, while in
                    // Elasticsearch a term query on an analyzed text field matches single tokens.
                    Object value = body.get(field) instanceof JSONObject ? body.getJSONObject(field).get("value") : body.get(field);
                    if (source.get(field) == null || compare(source.get(field), value) != 0) {
                        return false;
                    }
                    break;
                }
                case "range": {
                    String field = body.keySet().iterator().next();
                    if (!inRange(source.get(field), body.getJSONObject(field))) {
                        return false;
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown query [" + clause.getKey() + "]");
            }
        }
        return true;
    }

    private static boolean inRange(Object v, JSONObject range) {
        Object lower = range.get("from");
        Object upper = range.get("to");
        boolean withLower = !Boolean.FALSE.equals(range.getBoolean("include_lower"));
        boolean withUpper = !Boolean.FALSE.equals(range.getBoolean("include_upper"));
        return v != null && (lower == null || compare(v, lower) > (withLower ? -1 : 0))
                && (upper == null || compare(v, upper) < (withUpper ? 1 : 0));
    }

    /** Numbers by value, anything else by its text (the dates are UTC texts of one form). */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
