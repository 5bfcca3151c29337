/*
 * Filters and completes a batch of extension rows in one pass, keeping their order.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Intercompany rules applied to extension data saved for direct offset: each row takes the fixed
 * members of the save where it has none, and a row whose counterparty is its own org is not an
 * intercompany trade and is left out.
 */
public class IntrBizRuleHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(true, IntrBizRuleHelper.class);

    private IntrBizRuleHelper() {
    }

    public static List<DynamicObject> processIntrData(List<DynamicObject> extendDatas, Long modelId,
                                                      Map<String, String> fixedDimension, String datamodel, Long paperTemplateId) {
        // Rows are changed in place; the returned list holds the same objects, minus the left-out
        // ones.
        List<DynamicObject> result = new ArrayList<>(extendDatas.size());
        for (DynamicObject data : extendDatas) {
            // A null map skips filling; a fixed member goes only into a column the row has and
            // whose value is null or empty, so a value already given is never overwritten.
            if (fixedDimension != null) {
                fixedDimension.forEach((field, member) -> {
                    if (data.containsProperty(field) && (data.get(field) == null || data.getString(field).isEmpty())) {
                        data.set(field, member);
                    }
                });
            }
            // Filling runs first, so a row that gets its org from the fixed members can still be
            // dropped as trading with itself. A missing or null org keeps the row, and so does a
            // missing counterparty.
            String org = data.containsProperty("org") ? data.getString("org") : null;
            String counterparty = data.containsProperty("internalcompany") ? data.getString("internalcompany") : null;
            if (org != null && org.equals(counterparty)) {
                LOG.info(String.format("model %s template %s data model %s: row of %s with itself left out", modelId,
                        paperTemplateId, datamodel, org));
                continue;
            }
            result.add(data);
        }
        return result;
    }
}
