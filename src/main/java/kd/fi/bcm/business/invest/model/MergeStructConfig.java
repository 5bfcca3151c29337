/*
 * Single shared instance that answers whether an organisation takes part in its parent's merge. It
 * reads the merge structure setting for the given model, scenario, year and period.
 */
package kd.fi.bcm.business.invest.model;

import kd.fi.bcm.business.invest.InvestServiceHelper;

/**
 * Reads the merge structure setting: whether an organisation takes part in its parent's merge.
 */
public class MergeStructConfig {

    private static final MergeStructConfig INSTANCE = new MergeStructConfig();

    private MergeStructConfig() {
    }

    public static MergeStructConfig get() {
        return INSTANCE;
    }

    /**
     * An organisation without a setting under the parent takes part.
     */
    public boolean isPartakeMerge(Long modelId, Long sceneId, Long fyId, Long periodId, String parentNumber,
            String orgNumber) {
        Boolean isMerge = InvestServiceHelper.getMergeStructInfoSetting(modelId, sceneId, fyId, periodId)
                .get(parentNumber, orgNumber);
        // A missing entry for the parent and org pair counts as taking part; only an explicit
        // false excludes the org.
        return isMerge == null || isMerge;
    }
}
