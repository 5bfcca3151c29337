/*
 * Stand-in for the business data-model query helper of the platform's EPM base module
 * (kd.epm.epbs): a table request becomes one SQL select, with the filter values as parameters,
 * run through the platform's DB on the request's route.
 */
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;

public class BizModelQueryServiceHelper {

    public static BizDataModelResponse queryStream(BizTableRequest request) {
        List<Object> params = new ArrayList<>(8);
        StringBuilder sql = new StringBuilder("select ");
        List<BizDataModelRequest.SelectField> selects = request.getSelects();
        if (selects == null || selects.isEmpty()) {
            sql.append('*');
        } else {
            sql.append(selects.stream()
                    .map(f -> f.getAlias() == null || f.getAlias().equals(f.getName()) ? f.getName() : f.getName() + " " + f.getAlias())
                    .collect(Collectors.joining(",")));
        }
        sql.append(" from ").append(request.getTable());
        List<QFilter> filters = request.getFilters();
        if (filters != null && !filters.isEmpty()) {
            List<String> conditions = new ArrayList<>(filters.size());
            for (QFilter filter : filters) {
                conditions.add(toSql(filter, params));
            }
            sql.append(" where ").append(String.join(" and ", conditions));
        }
        if (request.getGroup() != null && !request.getGroup().isEmpty()) {
            sql.append(" group by ").append(request.getGroup());
        }
        if (request.getOrderBy() != null && !request.getOrderBy().isEmpty()) {
            sql.append(" order by ").append(request.getOrderBy());
        }
        int pageSize = request.getPager().getSize();
        if (pageSize > 0 && pageSize < Integer.MAX_VALUE) {
            sql.append(" limit ").append(pageSize);
        }
        try {
            return new BizDataModelResponse(true, null, new BizResultDataSet(DB.queryDataSet(
                    BizModelQueryServiceHelper.class.getName(), DBRoute.of(request.getAlias()), sql.toString(), params.toArray())));
        } catch (RuntimeException e) {
            return new BizDataModelResponse(false, e.getMessage(), null);
        }
    }

    /** The filter and its nested filters as a SQL condition; values go to params. */
    private static String toSql(QFilter filter, List<Object> params) {
        StringBuilder sb = new StringBuilder("(").append(condition(filter, params));
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sb.append(' ').append(nest.getOp()).append(' ').append(toSql(nest.getFilter(), params));
        }
        return sb.append(')').toString();
    }

    private static String condition(QFilter filter, List<Object> params) {
        if (filter.getExpression() != null) {
            params.addAll(Arrays.asList(filter.getParams()));
            return filter.getExpression();
        }
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        if (cp.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return cp.startsWith("not") ? "1 = 1" : "1 = 0";
            }
            params.addAll(values);
            return filter.getProperty() + " " + cp + " (" + values.stream().map(v -> "?").collect(Collectors.joining(",")) + ")";
        }
        if (value == null && ("=".equals(cp) || "is".equals(cp))) {
            return filter.getProperty() + " is null";
        }
        if (value == null && ("!=".equals(cp) || "<>".equals(cp) || "is not".equals(cp))) {
            return filter.getProperty() + " is not null";
        }
        params.add(value);
        return filter.getProperty() + " " + cp + " ?";
    }
}
