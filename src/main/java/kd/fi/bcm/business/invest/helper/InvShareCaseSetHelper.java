/*
 * For a model and scenario, queries bcm_invsharecaseset and maps the id of each given organisation
 * to the id of its share case.
 */
package kd.fi.bcm.business.invest.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The share case set (bcm_invsharecaseset): which share case an organisation uses in a scenario.
 */
public class InvShareCaseSetHelper {

    private InvShareCaseSetHelper() {
    }

    /**
     * The share case of each organisation that has one in the scenario.
     */
    public static Map<Long, Long> findShareCaseByOrg(long modelId, long scenarioId, Collection<Long> orgIds) {
        Map<Long, Long> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", "=", modelId).and("scenario", "=", scenarioId).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bcm_invsharecaseset", "org,sharecase", qf.toArray())) {
            // Organisations with no row are absent from the map; when one org has several rows,
            // the last one read wins.
            result.put(row.getLong("org"), row.getLong("sharecase"));
        }
        return result;
    }
}
