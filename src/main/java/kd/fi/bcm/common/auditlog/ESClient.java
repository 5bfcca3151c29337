/*
 * Minimal REST client for the audit log Elasticsearch cluster. getESClient builds one shared
 * instance from configuration on first use. search turns a SearchRequest into a POST path carrying
 * the index list, with the index options as query parameters. It sends the request's source as the
 * body to each host in turn until one succeeds, then parses the JSON answer into a SearchResponse.
 * Hosts, credentials and timeout are read once and stay fixed for the life of the instance.
 */
package kd.fi.bcm.common.auditlog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.util.ConfigurationUtil;

/**
 * The Elasticsearch server the audit logs are kept in, reached over its REST interface: a search
 * is posted as JSON to {@code <server>/<indices>/_search} and the answer read back as a
 * SearchResponse.
 *
 * <p>The server is set by the configuration {@value #CONF_HOSTS} (one or more base URLs, comma
 * separated, for example {@code http://es1:9200,http://es2:9200}; tried in order until one
 * answers), with {@value #CONF_USER} / {@value #CONF_PASSWORD} for basic authentication when the
 * server needs it. Connect and read timeouts: {@value #CONF_TIMEOUT} milliseconds (default 10000).
 */
public class ESClient {

    public static final String CONF_HOSTS = "bcm.auditlog.es.hosts";
    public static final String CONF_USER = "bcm.auditlog.es.user";
    public static final String CONF_PASSWORD = "bcm.auditlog.es.password";
    public static final String CONF_TIMEOUT = "bcm.auditlog.es.timeout";

    /**
     * volatile so that the double-checked locking in getESClient never hands another thread a
     * partly built client.
     */
    private static volatile ESClient client;

    /**
     * Base URLs with a scheme and no trailing slash, in configured order.
     */
    private final List<String> hosts;
    /**
     * The full Authorization header value, or null when no user is configured.
     */
    private final String authorization;
    private final int timeout;

    private ESClient(List<String> hosts, String authorization, int timeout) {
        this.hosts = hosts;
        this.authorization = authorization;
        this.timeout = timeout;
    }

    /**
     * The client of the configured server; made on first use and kept. Fails (with the error code
     * of {@link #getErrorCode()}) when no server is configured.
     */
    public static ESClient getESClient() {
        // The field is read once outside the lock and again inside it, so only the first callers
        // contend. If create throws, nothing is stored and the next call tries again, so create
        // runs until one call succeeds.
        ESClient c = client;
        if (c == null) {
            synchronized (ESClient.class) {
                c = client;
                if (c == null) {
                    c = create();
                    client = c;
                }
            }
        }
        return c;
    }

    /** The error code of a failed audit log search, its message taking the cause as argument. */
    public static ErrorCode getErrorCode() {
        return new ErrorCode("bcm.auditlog.es.error",
                ResManager.loadKDString("审计日志检索失败：%s", "ESClient_0", "fi-bcm-common", new Object[0]));
    }

    private static ESClient create() {
        String conf = ConfigurationUtil.getString(CONF_HOSTS);
        List<String> hosts = new ArrayList<>();
        if (conf != null) {
            for (String host : conf.split(",")) {
                String h = host.trim();
                while (h.endsWith("/")) {
                    h = h.substring(0, h.length() - 1);
                }
                if (!h.isEmpty()) {
                    hosts.add(h.contains("://") ? h : "http://" + h);
                }
            }
        }
        if (hosts.isEmpty()) {
            throw new IllegalStateException("no Elasticsearch server configured for the audit log (" + CONF_HOSTS + ")");
        }
        String user = ConfigurationUtil.getString(CONF_USER);
        String authorization = null;
        if (user != null && !user.isEmpty()) {
            // When a user is set without a password, the password is empty. User and password are
            // joined with a colon, UTF-8 encoded and then Base64 encoded, as basic authentication
            // requires.
            String password = ConfigurationUtil.getString(CONF_PASSWORD, "");
            authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        // The same value, in milliseconds, serves as both connect and read timeout; a value that
        // is not an integer makes create throw NumberFormatException.
        int timeout = Integer.parseInt(ConfigurationUtil.getString(CONF_TIMEOUT, "10000").trim());
        return new ESClient(hosts, authorization, timeout);
    }

    /**
     * Runs the search on the server. The options may be a map of extra request headers (name to
     * value); anything else is not used.
     *
     * @throws IOException when no server answers or the server answers with an error
     */
    public SearchResponse search(SearchRequest request, Object options) throws IOException {
        String path = "/" + encodeIndices(request.indices()) + "/_search" + queryString(request.indicesOptions());
        // A request without a source is sent with an empty JSON object as its body.
        String body = request.source() == null ? "{}" : request.source().toString();
        IOException last = null;
        // Any IOException, including a non-2xx answer, moves on to the next host. A rejected query
        // is therefore tried on every host, and only the last error is thrown.
        for (String host : hosts) {
            try {
                return parse(post(host + path, body, options));
            } catch (IOException e) {
                last = e;
            }
        }
        // last stays null only if hosts is empty, which create does not allow.
        throw last == null ? new IOException("no Elasticsearch server") : last;
    }

    private String post(String url, String body, Object options) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // Headers from options are set after the defaults, so one with the same name, such as
            // Content-Type or Authorization, replaces the default value. Entries with a null key
            // or value are skipped.
            if (options instanceof Map) {
                for (Map.Entry<?, ?> header : ((Map<?, ?>) options).entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        conn.setRequestProperty(header.getKey().toString(), header.getValue().toString());
                    }
                }
            }
            // All request properties must be set before this point, because getOutputStream
            // connects and headers can no longer be changed afterwards.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For a non-2xx status the body of the error stream goes into the exception message,
            // so the server's reason is kept.
            if (status < 200 || status >= 300) {
                String error = read(conn.getErrorStream());
                throw new IOException("Elasticsearch answered " + status + " for " + url + ": " + error);
            }
            return read(conn.getInputStream());
        } finally {
            // disconnect runs on success and failure alike, after the answer has been fully read.
            conn.disconnect();
        }
    }

    private static SearchResponse parse(String json) throws IOException {
        try (XContentParser parser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, json)) {
            return SearchResponse.fromXContent(parser);
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream, which getErrorStream can return, reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static String encodeIndices(String[] indices) throws IOException {
        if (indices == null || indices.length == 0) {
            return "_all";
        }
        StringJoiner joiner = new StringJoiner(",");
        for (String index : indices) {
            // Each entry may itself hold a comma-separated list, as decideSearchIndexName returns.
            // The pieces are trimmed, blanks are dropped, and each piece is URL-encoded alone so
            // the commas between them stay literal. Example: the single entry "a, b" gives a,b,
            // and no usable names give _all.
            for (String name : index.split(",")) {
                if (!name.trim().isEmpty()) {
                    joiner.add(URLEncoder.encode(name.trim(), "UTF-8"));
                }
            }
        }
        return joiner.length() == 0 ? "_all" : joiner.toString();
    }

    private static String queryString(IndicesOptions options) {
        if (options == null) {
            return "";
        }
        List<String> wildcards = new ArrayList<>(2);
        if (options.expandWildcardsOpen()) {
            wildcards.add("open");
        }
        if (options.expandWildcardsClosed()) {
            wildcards.add("closed");
        }
        // The options are mirrored as URL parameters. A lenient set that ignores unavailable
        // indices, allows none and expands open wildcards gives
        // ?ignore_unavailable=true&allow_no_indices=true&expand_wildcards=open. No expansion at
        // all gives expand_wildcards=none.
        return "?ignore_unavailable=" + options.ignoreUnavailable()
                + "&allow_no_indices=" + options.allowNoIndices()
                + "&expand_wildcards=" + (wildcards.isEmpty() ? "none" : String.join(",", wildcards));
    }
}
