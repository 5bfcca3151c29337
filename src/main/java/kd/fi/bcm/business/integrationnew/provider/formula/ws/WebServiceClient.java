/*
 * Calls the formula service of a scheme's source system as a POST of a JSON body to the service
 * URL plus the method name. The URL comes from a three-step lookup: the scheme's source system,
 * then that system's connection config, then the external system's url. Any missing link stops the
 * call with a business exception. The answer is parsed and converted to maps, Object[] arrays and
 * plain values. HTTP errors and I/O failures are both raised as KDBizException naming the method.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Client of the source system's formula service. The service address is the url of the external
 * system that the scheme's source system connects through (bcm_isscheme.isscheme, ds_srcsys,
 * bas_externalsys). Requests and answers are JSON; answer arrays come back as Object[] and
 * objects as maps.
 */
public class WebServiceClient {

    /**
     * A single shared instance; it holds no state, and each call reads the service URL again.
     */
    private static final WebServiceClient INSTANCE = new WebServiceClient();
    /**
     * In milliseconds, so connecting and reading may each take up to ten minutes.
     */
    private static final int TIMEOUT = 600000;

    private WebServiceClient() {
    }

    public static WebServiceClient getInstance() {
        return INSTANCE;
    }

    /**
     * The dynamic-item members of the formulas that match the filter.
     */
    public Object callGetDynItemData(Long schemeId, Map<String, Object> filter) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("filter", filter);
        return call(schemeId, "getDynItemData", body);
    }

    /**
     * The values of the formulas of each calculation parameter.
     */
    public Object calcFormulaValues(Long schemeId, List<Map<String, Object>> calcParams) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("calcparams", calcParams);
        return call(schemeId, "calcFormulaValues", body);
    }

    private Object call(Long schemeId, String method, Map<String, Object> body) {
        String url = getServiceUrl(schemeId);
        try {
            // A slash is added only when the URL lacks one; e.g. a URL ending in /ws gives
            // /ws/calcFormulaValues.
            HttpURLConnection conn = (HttpURLConnection) new URL(url.endsWith("/") ? url + method : url + "/" + method).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Status 400 and above read the error stream, so the service's error text can be put
            // into the exception.
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                String text = read(in);
                if (code >= 400) {
                    throw new KDBizException(method + ": HTTP " + code + " " + text);
                }
                // fastjson may return JSONObject or JSONArray, and these are rebuilt into HashMap
                // and Object[] before being handed back.
                return toPlain(JSON.parse(text));
            }
        } catch (IOException e) {
            // Connection and stream failures are turned into a business exception that keeps only
            // the message text.
            throw new KDBizException(method + ": " + e.getMessage());
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can give null when there is no body, and this yields an empty text.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        // The loop stops at end of stream, which read signals with -1.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Converts recursively, so nested objects and arrays at any depth come out as maps and arrays;
     * strings, numbers and booleans pass through unchanged.
     */
    private static Object toPlain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>(((JSONObject) json).size());
            ((JSONObject) json).forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            Object[] result = new Object[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                result[i] = toPlain(arr.get(i));
            }
            return result;
        }
        return json;
    }

    private static String getServiceUrl(Long schemeId) {
        // A missing scheme or source system skips the later queries and ends in the not-found
        // error below.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme", new QFilter[] { new QFilter("id", "=", schemeId) });
        DynamicObject srcsys = scheme == null ? null
                : QueryServiceHelper.queryOne("ds_srcsys", "sys_conn_config", new QFilter[] { new QFilter("id", "=", scheme.get("isscheme")) });
        DynamicObject external = srcsys == null ? null
                : QueryServiceHelper.queryOne("bas_externalsys", "url", new QFilter[] { new QFilter("id", "=", srcsys.get("sys_conn_config")) });
        // A null or empty url is treated the same as a missing external system.
        if (external == null || external.getString("url") == null || external.getString("url").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("公式取数未找到系统连接配置信息。", "FormulaDataProvider_5", "fi-bcm-business", new Object[0]));
        }
        return external.getString("url");
    }
}
