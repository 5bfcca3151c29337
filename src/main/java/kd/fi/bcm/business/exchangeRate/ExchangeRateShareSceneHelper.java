/*
 * Answers three questions about the rate rows of bcm_exchagerate within one model: whether a rate
 * scheme's rates come from scenario 0, which rate schemes have an open period, and which order
 * number a new row takes. The methods share nothing but the entity name and each runs its own
 * queries. Only the share check is memoised in ThreadCache, so repeated checks for one key issue
 * the two existence queries once.
 */
package kd.fi.bcm.business.exchangeRate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 汇率的场景共享：汇率方案的汇率保存在场景 0 时，为各场景共用
 */
public class ExchangeRateShareSceneHelper {

    private static final String RATE_ENTITY = "bcm_exchagerate";

    private ExchangeRateShareSceneHelper() {
    }

    /**
     * Whether the rate scheme (by number) keeps its rates for all scenarios, i.e. has rates of
     * scenario 0 and none of the given scenario (by number). Cached per thread.
     */
    public static Boolean isInRateShare(Long modelId, String rateOrg, String scene) {
        // The key joins model, scheme number and scenario number with "|"; for example, model 1,
        // scheme "RS01" and scene "S1" cache under "isInRateShare|1|RS01|S1".
        return ThreadCache.get("isInRateShare|" + modelId + "|" + rateOrg + "|" + scene, () -> {
            QFBuilder shared = new QFBuilder("model", "=", modelId);
            shared.add("entity.number", "=", rateOrg);
            shared.add("scene", "=", 0L);
            // With no scenario 0 rows there is nothing to share, so the second query is skipped
            // and the answer is false.
            if (!QueryServiceHelper.exists(RATE_ENTITY, shared.toArray())) {
                return Boolean.FALSE;
            }
            QFBuilder own = new QFBuilder("model", "=", modelId);
            own.add("entity.number", "=", rateOrg);
            own.add("scene.number", "=", scene);
            // Sharing holds only when the scenario has no rows of its own, so a scenario with even
            // one row uses its own rates.
            return !QueryServiceHelper.exists(RATE_ENTITY, own.toArray());
        });
    }

    /**
     * The rate schemes (by id) whose period is open in the scenario, year and period.
     */
    public static Set<Long> checkRatePeriodSceneOpen(Long modelId, Set<Long> rateIds, Long scenarioId, Long yearId,
            Long periodId) {
        Set<Long> open = new HashSet<>(rateIds.size());
        // Empty input returns at once, before the model number lookup.
        if (rateIds.isEmpty()) {
            return open;
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        Map<String, Long> idByNumber = new java.util.HashMap<>(rateIds.size());
        for (Long rateId : rateIds) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNum, rateId);
            // Ids the member cache does not find are dropped, so they can never be reported as
            // open.
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                // The map is keyed by number because the period status lookup takes numbers. If
                // two ids share a number, only the last one is kept.
                idByNumber.put(node.getNumber(), rateId);
            }
        }
        for (String number : PeriodSettingHelper.batchSelectPeriodStatusOpen(modelId, idByNumber.keySet(), scenarioId,
                yearId, periodId, "datastatus")) {
            // Maps each open number back to the id it came from.
            open.add(idByNumber.get(number));
        }
        return open;
    }

    /**
     * The next free order number (eseq) of the rate rows of the rate scheme in the scenario, year
     * and period; 1 when it has none.
     */
    public static int getNextSeq(Long modelId, Long sceneId, Long yearId, Long periodId, Long rateId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scene", "=", sceneId);
        filter.and("fy", "=", yearId);
        filter.and("period", "=", periodId);
        filter.and("entity", "=", rateId);
        // Starting from 0 makes an empty result give 1. Rows 1, 2 and 5 give 6, because only the
        // maximum counts and gaps are not reused.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(RATE_ENTITY, "eseq", filter.toArray())) {
            max = Math.max(max, row.getInt("eseq"));
        }
        return max + 1;
    }
}
