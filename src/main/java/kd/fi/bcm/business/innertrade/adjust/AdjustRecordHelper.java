/*
 * Finds every template that has a bcm_intrreportentity row for the unit, scenario, year, period
 * and currency. It then builds an AdjustICContext for those templates, runs AdjustRecordService on
 * it, and turns a result code of "-1" into a KDBizException.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/** Starts the making of intercompany adjustments. */
public class AdjustRecordHelper {

    private AdjustRecordHelper() {
    }

    /**
     * For smart consolidation: makes the adjustments of every intercompany sheet the unit has in
     * the scenario, year, period and currency, in the process; a failure is thrown.
     */
    public static void generateAdj4SmartMerge(long modelId, long scenarioId, long yearId, long periodId, Long currencyId,
                                              long orgId, Long processId) {
        // A LinkedHashSet stores a template shared by several rows once and keeps the order in
        // which templates were first seen.
        Set<Long> tmpIds = new LinkedHashSet<>(8);
        QueryServiceHelper.query("bcm_intrreportentity", "template", new QFBuilder("model", "=", modelId)
                .add("entity", "=", orgId).add("scenario", "=", scenarioId).add("year", "=", yearId)
                .add("period", "=", periodId).add("currency", "=", currencyId).toArray())
                .forEach(r -> tmpIds.add(r.getLong("template")));
        // No sheet rows means nothing is made and no error is raised.
        if (tmpIds.isEmpty()) {
            return;
        }
        AdjustICContext ctx = new AdjustICContext(modelId, scenarioId, yearId, periodId, currencyId, orgId, tmpIds,
                processId == null ? Collections.emptySet() : Collections.singleton(processId), "1");
        Map<String, String> result = new AdjustRecordService(ctx).generateAdjustInfo();
        // Any other code, or a missing code, returns normally; the exception's message is whatever
        // the result holds under "message", which may be null.
        if ("-1".equals(result.get("code"))) {
            throw new KDBizException(result.get("message"));
        }
    }
}
