/*
 * Stand-in for the data platform (cloud epm, app epdm), whose ETL tasks and batch runs work on other
 * machines: each service takes the call and keeps it in the store (app_servicecall); a task run is
 * answered with the id of the kept call. Its data models are answered from the store: the rows of
 * model N (epdm_dm, by its number) are those of the plain table t_epdm_N that a seed makes, and its
 * fields are that table's columns (field, datatype as the database names it, isprimary for the
 * columns of its primary key). A query is kept as its call, whose id is the qid; each query call of
 * a qid answers the next page of the matching rows. The service dispatcher finds each service here.
 */
package kd.epm.epdm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.AppCalls;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.Pager;

public final class EpdmServices {

    private EpdmServices() {
    }

    public static class EtlTaskMsService {

        /** runningEtlTask2(task, parameters, extra): the id of the run it took. */
        public EPDMDataResponse<Object> runningEtlTask2(Long taskId, Map<String, Object> params, String extra) {
            EPDMDataResponse<Object> response = new EPDMDataResponse<>();
            response.setData(AppCalls.record("epm/epdm/EtlTaskMsService", "runningEtlTask2", "Running", taskId, params, extra));
            return response;
        }

        /** exeDIIntegrationBat(batch): the batch is taken. */
        public void exeDIIntegrationBat(String mqMap) {
            AppCalls.record("epm/epdm/EtlTaskMsService", "exeDIIntegrationBat", "Running", mqMap);
        }
    }

    public static class DataModelService {

        /** getQueryId(request): {qid: the id of the kept request}. */
        public EPDMDataResponse<Map<String, Object>> getQueryId(EPDMDataRequest request) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("qid", AppCalls.record("epm/epdm/DataModelService", "getQueryId", "Complete", request));
            EPDMDataResponse<Map<String, Object>> response = new EPDMDataResponse<>();
            response.setData(data);
            return response;
        }

        /**
         * queryData(qid): the next page of the rows of the kept request's model that match all its
         * filters, in the order of its ords (else by the first field), with the where clause and the pager.
         */
        public EPDMDataResponse<List<Map<String, Object>>> queryData(Long qid) {
            AppCalls.record("epm/epdm/DataModelService", "queryData", "Complete", qid);
            int page = QueryServiceHelper.query(AppCalls.ENTITY, "id", new QFilter("method", "=", "queryData")
                    .and("args", "=", JSON.toJSONString(Collections.singletonList(qid))).toArray()).size();
            JSONObject request = JSON.parseArray(AppCalls.find(qid).getString("args")).getJSONObject(0);
            String table = table(request.getString("model"));
            List<String> columns = DB.getColumnNames(ROUTE, table);
            List<Object> params = new ArrayList<>();
            List<String> conditions = new ArrayList<>();
            for (Object filter : request.getJSONArray("filters")) {
                conditions.add(condition((JSONObject) filter, columns, params));
            }
            String where = conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
            List<String> ords = request.getJSONArray("ords").toJavaList(String.class);
            ords.forEach(field -> column(field, columns));
            String order = ords.isEmpty() ? columns.get(0) : String.join(", ", ords);
            int total = DB.query(ROUTE, "select count(*) from " + table + where, params.toArray(), rs -> rs.next() ? rs.getInt(1) : 0);
            int size = request.getIntValue("size");
            String sql = "select * from " + table + where + " order by " + order;
            if (size > 0) {
                sql += " limit ? offset ?";
                params.add(size);
                params.add((page - 1) * size);
            }
            EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>();
            response.setData(DB.query(ROUTE, sql, params.toArray(), rs -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }));
            response.setWhere(where);
            Pager pager = new Pager();
            pager.setPage(page);
            pager.setSize(size);
            pager.setTotal(total);
            pager.setLast(size <= 0 || page * size >= total);
            response.setPager(pager);
            return response;
        }

        /**
         * A filter as SQL: its field, operator and value (a list for in and not in; a list for another
         * operator holds for any of its values, for a negated operator for all), then its "and" filters,
         * then its "or" filters. A filter with no field holds for every row.
         */
        private static String condition(JSONObject filter, List<String> columns, List<Object> params) {
            String field = filter == null ? null : filter.getString("field");
            if (field == null) {
                return "(1 = 1)";
            }
            StringBuilder sql = new StringBuilder("(");
            String op = filter.getString("op");
            if (!OPERATORS.contains(op)) {
                throw new KDBizException("data model filter: unknown operator " + op);
            }
            Object value = filter.get("value");
            List<Object> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : Collections.singletonList(value);
            if (op.endsWith("in")) {
                sql.append(column(field, columns)).append(' ').append(op).append(" (")
                        .append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
            } else {
                String join = op.startsWith("!") || op.startsWith("not") ? " and " : " or ";
                sql.append(String.join(join, Collections.nCopies(values.size(), column(field, columns) + " " + op + " ?")));
            }
            params.addAll(values);
            for (Object and : filter.getJSONArray("ands")) {
                sql.append(" and ").append(condition((JSONObject) and, columns, params));
            }
            for (Object or : filter.getJSONArray("ors")) {
                sql.append(" or ").append(condition((JSONObject) or, columns, params));
            }
            return sql.append(')').toString();
        }
    }

    public static class MainModelService {

        /** fields({model: the id of the model}): its fields (field, datatype, isprimary). */
        public EPDMDataResponse<List<Map<String, Object>>> fields(Map<String, Object> params) {
            AppCalls.record("epm/epdm/MainModelService", "fields", "Complete", params);
            String table = table(BusinessDataServiceHelper.loadSingle(params.get("model"), "epdm_dm").getString("number"));
            List<String> keys = DB.getPrimaryKeys(ROUTE, table);
            List<Map<String, Object>> fields = new ArrayList<>();
            for (FieldInfo info : DB.getFieldInfo(ROUTE, table)) {
                Map<String, Object> field = new HashMap<>(4);
                field.put("field", info.getFieldName());
                field.put("datatype", info.getDataType());
                field.put("isprimary", keys.contains(info.getFieldName()));
                fields.add(field);
            }
            EPDMDataResponse<List<Map<String, Object>>> response = new EPDMDataResponse<>();
            response.setData(fields);
            return response;
        }
    }

    private static final DBRoute ROUTE = DBRoute.of("epdm");

    private static final List<String> OPERATORS = Arrays.asList("=", "!=", ">=", "<=", ">", "<", "like", "not like", "in", "not in");

    /** The table of the rows of the model of that number. */
    private static String table(String model) {
        return "t_epdm_" + model;
    }

    /** The field, which must be one of the model's. */
    private static String column(String field, List<String> columns) {
        if (!columns.contains(field.toLowerCase(Locale.ROOT))) {
            throw new KDBizException("data model: no field " + field);
        }
        return field;
    }
}
