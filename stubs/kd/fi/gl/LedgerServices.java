/*
 * Stand-in for the general ledger application (cloud fi, app gl), whose services the data
 * collection and the ledger formulas call: balances (BalanceService, BanlanceServiceApiHelper),
 * cash flows (CashflowService, CashflowServiceApiHelper) and book closing (GLAccountBookService).
 * It answers from the ledger tables of the in-process store (gl_balance, gl_cashflow, and the books
 * of gl_accountbook), summing the asked amounts of the rows that the query selects, by the keys it
 * groups by. The service dispatcher finds each service here.
 */
package kd.fi.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class LedgerServices {

    private LedgerServices() {
    }

    /** getBalance(query JSON): the balance rows as JSON text. */
    public static class BalanceService {
        public String getBalance(String query) {
            return JSON.toJSONString(balances(JSON.parseObject(query)));
        }
    }

    /** getBalance({data: query JSON}): {getSuccess, getMessage, getData: the rows as JSON text}. */
    public static class BanlanceServiceApiHelper {
        public Map<String, Object> getBalance(Map<String, Object> request) {
            return reply(() -> balances(JSON.parseObject((String) request.get("data"))));
        }
    }

    /** getCashFlowAmount(query JSON): the cash flow rows as JSON text. */
    public static class CashflowService {
        public String getCashFlowAmount(String query) {
            return JSON.toJSONString(cashflows(JSON.parseObject(query)));
        }
    }

    /** getCashflow({data: query JSON}): {getSuccess, getMessage, getData: the rows as JSON text}. */
    public static class CashflowServiceApiHelper {
        public Map<String, Object> getCashflow(Map<String, Object> request) {
            return reply(() -> cashflows(JSON.parseObject((String) request.get("data"))));
        }
    }

    /**
     * isAccountBookClose(org, book type, year, period): whether the org's books (of the type, or all
     * of them without one) have closed the period, their current period being a later one.
     */
    public static class GLAccountBookService {
        public Boolean isAccountBookClose(String org, String bookType, String year, String period) {
            QFilter filter = new QFilter("org.number", "=", org);
            if (bookType != null && !bookType.isEmpty()) {
                filter.and("bookstype.number", "=", bookType);
            }
            List<DynamicObject> books = QueryServiceHelper.query("gl_accountbook", "curperiod", filter.toArray());
            int asked = Integer.parseInt(year) * 100 + Integer.parseInt(period);
            for (DynamicObject book : books) {
                DynamicObject cur = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber",
                        new QFilter("id", "=", book.getLong("curperiod")).toArray());
                if (cur == null || cur.getInt("periodyear") * 100 + cur.getInt("periodnumber") <= asked) {
                    return false;
                }
            }
            return !books.isEmpty();
        }
    }

    private interface Rows {
        List<Map<String, Object>> get();
    }

    private static Map<String, Object> reply(Rows rows) {
        Map<String, Object> reply = new HashMap<>(4);
        try {
            reply.put("getData", JSON.toJSONString(rows.get()));
            reply.put("getSuccess", true);
            reply.put("getMessage", "");
        } catch (RuntimeException e) {
            reply.put("getSuccess", false);
            reply.put("getMessage", e.getMessage());
        }
        return reply;
    }

    /**
     * The balances of the accounts of accountAssgrp (each with its lists of assist types, a null
     * value grouping by the type, a value selecting it), of the org(s), book type, period and
     * currency; comassist adds assist types to every account. Without the profit and loss transfer
     * when substractPL is set.
     */
    static List<Map<String, Object>> balances(JSONObject q) {
        Map<String, List<String>> comassist = new LinkedHashMap<>();
        JSONObject com = q.getJSONObject("comassist");
        if (com != null) {
            com.forEach((type, values) -> comassist.put(type, values == null ? null : ((JSONArray) values).toJavaList(String.class)));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        JSONObject accounts = q.getJSONObject("accountAssgrp");
        if (accounts == null) {
            return result;
        }
        for (String account : accounts.keySet()) {
            JSONArray combos = accounts.getJSONArray(account);
            List<Map<String, List<String>>> assgrps = new ArrayList<>();
            for (int i = 0; combos != null && i < combos.size(); i++) {
                Map<String, List<String>> assgrp = new LinkedHashMap<>();
                combos.getJSONObject(i).forEach((type, value) -> assgrp.put(type, value == null ? null : List.of(value.toString())));
                assgrps.add(assgrp);
            }
            if (assgrps.isEmpty()) {
                assgrps.add(new LinkedHashMap<>());
            }
            for (Map<String, List<String>> assgrp : assgrps) {
                QFilter filter = common(q).and("account", "=", account);
                if (q.getBooleanValue("substractPL")) {
                    filter.and("pltransfer", "=", false);
                }
                result.addAll(sum("gl_balance", "account", filter, q, assgrp, comassist));
            }
        }
        return result;
    }

    /** The amounts of the cash flow items of the org, book type, period and currency, by the assist types of assgrp. */
    static List<Map<String, Object>> cashflows(JSONObject q) {
        QFilter filter = common(q);
        JSONArray items = q.getJSONArray("cfitemNumbers");
        if (items != null) {
            filter.and("cfitem", "in", items.toJavaList(String.class));
        }
        Map<String, List<String>> assgrp = new LinkedHashMap<>();
        JSONObject asst = q.getJSONObject("assgrp");
        if (asst != null) {
            asst.forEach((type, values) -> assgrp.put(type, values == null ? null : ((JSONArray) values).toJavaList(String.class)));
        }
        return sum("gl_cashflow", "cfitem", filter, q, assgrp, new LinkedHashMap<>());
    }

    private static QFilter common(JSONObject q) {
        JSONArray orgs = q.getJSONArray("orgNumbers");
        QFilter filter = orgs != null && !orgs.isEmpty() ? new QFilter("org", "in", orgs.toJavaList(String.class))
                : new QFilter("org", "=", q.getString("orgNumber"));
        filter.and("period", "=", q.getString("periodNumber"));
        if (q.getString("bookTypeNumber") != null && !q.getString("bookTypeNumber").isEmpty()) {
            filter.and("booktype", "=", q.getString("bookTypeNumber"));
        }
        if (q.getString("currencyNumber") != null && !q.getString("currencyNumber").isEmpty()) {
            filter.and("currency", "=", q.getString("currencyNumber"));
        }
        return filter;
    }

    /**
     * The selected rows summed by key, currency (when the query groups by it) and the values of
     * the assist types, each amount the sum of one selector; a type's values, when given, select
     * the rows.
     */
    private static List<Map<String, Object>> sum(String entity, String key, QFilter filter, JSONObject q,
            Map<String, List<String>> assgrp, Map<String, List<String>> comassist) {
        List<String> selectors = q.getJSONArray("selectors") == null ? List.of() : q.getJSONArray("selectors").toJavaList(String.class);
        for (String selector : selectors) {
            if (!EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(selector)) {
                throw new KDBizException("The ledger has no amount " + selector + ".");
            }
        }
        JSONArray groups = q.getJSONArray(q.containsKey("groupBy") ? "groupBy" : "groupBys");
        boolean byCurrency = groups != null && groups.stream().map(g -> String.valueOf(g).trim().replaceAll(".*\\s", ""))
                .anyMatch(g -> "currency".equals(g) || "currency.number".equals(g));
        Map<List<Object>, Map<String, Object>> rows = new LinkedHashMap<>();
        String fields = key + ",currency,assgrp" + (selectors.isEmpty() ? "" : "," + String.join(",", selectors));
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filter.toArray())) {
            JSONObject values = JSON.parseObject(row.getString("assgrp"));
            Map<String, Object> asst = pick(values, assgrp);
            Map<String, Object> com = pick(values, comassist);
            if (asst == null || com == null) {
                continue;
            }
            List<Object> group = List.of(row.getString(key), byCurrency ? row.getString("currency") : "", asst, com);
            Map<String, Object> out = rows.computeIfAbsent(group, g -> {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put(key, row.getString(key));
                if (byCurrency) {
                    r.put("currency", row.getString("currency"));
                }
                if (!asst.isEmpty()) {
                    r.put("assgrp", asst);
                }
                if (!com.isEmpty()) {
                    r.put("comassist", com);
                }
                selectors.forEach(s -> r.put(s, BigDecimal.ZERO));
                return r;
            });
            selectors.forEach(s -> out.put(s, ((BigDecimal) out.get(s)).add(row.getBigDecimal(s))));
        }
        return new ArrayList<>(rows.values());
    }

    /** The row's values of the types, as {type: {number: value}}; null when a given value is not the row's. */
    private static Map<String, Object> pick(JSONObject values, Map<String, List<String>> types) {
        Map<String, Object> picked = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> type : types.entrySet()) {
            String value = values == null ? null : values.getString(type.getKey());
            if (type.getValue() != null && !type.getValue().contains(value)) {
                return null;
            }
            Map<String, String> number = new HashMap<>(2);
            number.put("number", value);
            picked.put(type.getKey(), value == null ? null : number);
        }
        return picked;
    }
}
