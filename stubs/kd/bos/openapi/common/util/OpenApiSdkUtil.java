/*
 * Stand-in for the platform's open API client. The apps it calls run on the same platform, so a
 * list query (".../{entity}/getList") is answered in process from the store: each entry of "data"
 * filters the field it names ("x_number" the number of base data x; a collection gives any of its
 * values), and the rows are paged by "pageNo" (from 1) and "pageSize", in id order, with the
 * filtered values under the same names.
 */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OpenApiSdkUtil {

    private static final String LIST_QUERY = "getList";
    private static final String NUMBER_SUFFIX = "_number";

    private OpenApiSdkUtil() {
    }

    /**
     * Unlike the platform's client, which sends the request and these headers to the API's
     * address, this one never reads headers and answers only urls whose last segment is getList;
     * any other url returns a failed result and makes no call.
     */
    public static OpenApiResult invoke(String url, Map<String, Object> params, Map<String, String> headers) {
        String[] parts = url.split("/");
        if (parts.length < 2 || !LIST_QUERY.equals(parts[parts.length - 1])) {
            return OpenApiResult.fail("no such api: " + url);
        }
        String entity = parts[parts.length - 2];
        Map<?, ?> data = params.get("data") instanceof Map ? (Map<?, ?>) params.get("data") : new LinkedHashMap<>();
        int pageNo = params.get("pageNo") == null ? 1 : Integer.parseInt(params.get("pageNo").toString());
        int pageSize = params.get("pageSize") == null ? Integer.MAX_VALUE : Integer.parseInt(params.get("pageSize").toString());
        Map<String, String> fields = new LinkedHashMap<>();
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String name = e.getKey().toString();
            String field = name.endsWith(NUMBER_SUFFIX)
                    ? name.substring(0, name.length() - NUMBER_SUFFIX.length()) + ".number" : name;
            fields.put(name, field);
            filters.add(e.getValue() instanceof Collection ? new QFilter(field, "in", e.getValue())
                    : new QFilter(field, "=", e.getValue()));
        }
        DynamicObjectCollection found;
        try {
            String select = fields.isEmpty() ? "id" : "id," + String.join(",", fields.values());
            found = QueryServiceHelper.query(entity, select, filters.toArray(new QFilter[0]), "id");
        } catch (RuntimeException e) {
            throw new OpenApiException(url + ": " + e.getMessage(), e);
        }
        int from = (int) Math.min((long) (Math.max(pageNo, 1) - 1) * pageSize, found.size());
        int to = (int) Math.min((long) from + pageSize, found.size());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : found.subList(from, to)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", obj.get("id"));
            fields.forEach((name, field) -> row.put(name, obj.get(field)));
            rows.add(row);
        }
        return OpenApiResult.success(new ApiQueryResult(rows, to >= found.size()));
    }
}
