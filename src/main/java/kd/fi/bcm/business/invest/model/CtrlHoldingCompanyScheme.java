/*
 * Finds, for an investee organisation number, the shareholder of its most recent controlling
 * investment relation dated on or before the period end. Each answer is cached in a map for the
 * life of the object.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Finds the controlling holding company of an organisation: the shareholder of its latest
 * controlling investment relation up to the end of the period.
 */
public class CtrlHoldingCompanyScheme {

    private final long modelId;
    private final long cslId;
    private final long sceneId;
    private final long fyId;
    private final long periodId;
    private final Map<String, String> cache = new HashMap<>(16);

    public CtrlHoldingCompanyScheme(Long modelId, Long cslId, Long sceneId, Long fyId, Long periodId) {
        this.modelId = modelId;
        this.cslId = cslId == null ? 0L : cslId;
        this.sceneId = sceneId;
        this.fyId = fyId;
        this.periodId = periodId;
    }

    /**
     * The holding company number, or null when no controlling relation exists.
     */
    public String searchCtrlHoldingCompany(String ctrlOrg) {
        // computeIfAbsent stores no entry when the function returns null, so an org without a
        // controlling relation is queried again on each call.
        return cache.computeIfAbsent(ctrlOrg, org -> {
            Date[] dates = PeriodUtils.calcStartAndEndDate(modelId, fyId, periodId);
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("investeecompany.number", "=", org);
            qf.add("iscontrol", "=", "1");
            qf.add("investdate", "<=", dates[1]);
            // Rows are sorted by investdate descending, so the first row is the latest; the loop
            // returns it at once, and an empty result falls through to null.
            DynamicObjectCollection rows = QueryServiceHelper.query("bcm_invsharerela",
                    "shareholder.number,investdate", qf.toArray(), "investdate desc");
            for (DynamicObject row : rows) {
                return row.getString("shareholder.number");
            }
            return null;
        });
    }
}
