/*
 * Reads the folded tables of a model together with their template entries, and groups the template
 * ids by table id.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折叠表（bcm_cycletables）：一张折叠表汇集多个明细模板
 */
public class CycleTablesServiceHelper {

    private CycleTablesServiceHelper() {
    }

    /**
     * Folded table id -> ids of its detail templates, for the given folded tables of the model, or
     * for all of them when cycleIds is null. A folded table without templates maps to an empty set.
     */
    public static Map<Long, Set<Long>> getTmplDisCycleTablesDetail(Long modelId, Set<Long> cycleIds) {
        QFilter filter = new QFilter("model", "=", modelId);
        // A null set queries every folded table of the model; an empty set is still applied as a
        // filter.
        if (cycleIds != null) {
            filter.and("id", "in", cycleIds);
        }
        Map<Long, Set<Long>> detail = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cycletables", "id,templateentry.template", filter.toArray())) {
            // computeIfAbsent runs before the zero check, so a row whose template reads 0 still
            // puts its table in the map with an empty set; repeated template ids collapse in the
            // set.
            Set<Long> templateIds = detail.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(16));
            long templateId = row.getLong("templateentry.template");
            if (templateId != 0L) {
                templateIds.add(templateId);
            }
        }
        return detail;
    }
}
