/*
 * Locks and unlocks cube data by report. Both directions read the same report fields, name each
 * scope "RPT_" plus the report id, and group the scopes by model number. Each model then gets one
 * OlapServiceHelper call, so a scope created by lockByReport is dropped by unLockByReport for the
 * same report id.
 */
package kd.fi.bcm.business.lockdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Locks the data of committed reports in the cube: each report (bcm_reportentity) gets a data lock
 * scope "RPT_" + its id over its organisation, scenario, year, period and currency; sending a report
 * back drops its scope.
 */
public class ReportLockDataUtil {

    private static final String REPORT_ENTITY = "bcm_reportentity";
    private static final String SCOPE_PREFIX = "RPT_";

    private ReportLockDataUtil() {
    }

    public static void lockByReport(Object[] reportIds) {
        // Layout of the map: model number, then scope name, then dimension number, then the member
        // numbers of the scope.
        Map<String, Map<String, Map<String, String[]>>> scopesByModel = new HashMap<>(4);
        for (DynamicObject report : queryReports(reportIds)) {
            // LinkedHashMap keeps the dimensions in insertion order: entity, scenario, year,
            // period, currency. Each dimension holds exactly one member, taken from the report.
            Map<String, String[]> dims = new LinkedHashMap<>(8);
            dims.put(DimTypesEnum.ENTITY.getNumber(), new String[]{report.getString("entity.number")});
            dims.put(DimTypesEnum.SCENARIO.getNumber(), new String[]{report.getString("scene.number")});
            dims.put(DimTypesEnum.YEAR.getNumber(), new String[]{report.getString("fyear.number")});
            dims.put(DimTypesEnum.PERIOD.getNumber(), new String[]{report.getString("period.number")});
            dims.put(DimTypesEnum.CURRENCY.getNumber(), new String[]{report.getString("currency.number")});
            // For example, report 1001 of model M adds scope "RPT_1001" under M; a second report
            // row with the same id replaces the first scope's dimensions.
            scopesByModel.computeIfAbsent(report.getString("model.number"), k -> new LinkedHashMap<>(16))
                    .put(SCOPE_PREFIX + report.getLong("id"), dims);
        }
        // One createLockDataScope call is made per model with all of its scopes; no reports means
        // no call.
        scopesByModel.forEach(OlapServiceHelper::createLockDataScope);
    }

    public static void unLockByReport(Object[] reportIds) {
        Map<String, Set<String>> scopesByModel = new HashMap<>(4);
        for (DynamicObject report : queryReports(reportIds)) {
            // Only scope names are needed to drop a scope. They are built exactly as in
            // lockByReport, and the set removes duplicate ids.
            scopesByModel.computeIfAbsent(report.getString("model.number"), k -> new HashSet<>(16))
                    .add(SCOPE_PREFIX + report.getLong("id"));
        }
        scopesByModel.forEach(OlapServiceHelper::dropLockDataScope);
    }

    private static Iterable<DynamicObject> queryReports(Object[] reportIds) {
        // Both directions share this query, so lock and unlock see the same model numbers and ids
        // for a report.
        return QueryServiceHelper.query(REPORT_ENTITY,
                "id,model.number,entity.number,scene.number,fyear.number,period.number,currency.number",
                new QFilter("id", "in", reportIds).toArray());
    }
}
