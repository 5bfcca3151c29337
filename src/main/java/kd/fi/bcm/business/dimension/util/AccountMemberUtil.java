/*
 * Reads an account's allowed member combinations, groups them by dimension number, and caches the
 * result.
 */
package kd.fi.bcm.business.dimension.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 科目的有效维度成员设置（bcm_accountdimval）：科目只能与所列维度的这些成员组合
 */
public class AccountMemberUtil {

    private AccountMemberUtil() {
    }

    /**
     * Dimension number -> ids of the members the account may be combined with; empty when the
     * account has no settings. Kept in the common cache per model and account.
     */
    public static Map<String, Set<Long>> getAccountDimValMapWithGlobalCache(Long accId, Long modelId) {
        // The cache key joins the model and account ids, so each pair is cached separately. For
        // example, model 1 and account 9 give the key accountDimVal_1_9.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("accountDimVal_" + modelId + "_" + accId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("account", "=", accId);
            Map<String, Set<Long>> result = new HashMap<>(8);
            for (DynamicObject row : QueryServiceHelper.query("bcm_accountdimval", "dimension.number,member", filter.toArray())) {
                // Rows of one dimension collect into one set, so a member listed twice counts
                // once.
                result.computeIfAbsent(row.getString("dimension.number"), k -> new HashSet<>(16)).add(row.getLong("member"));
            }
            return result;
        });
    }
}
