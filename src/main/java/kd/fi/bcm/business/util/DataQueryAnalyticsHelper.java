/*
 * Works out which analytics schemes of a model a user may read or write. Both list methods load
 * the model's schemes. They return all of them when ifUserHasRootPermByModelFromDb finds the user
 * or one of the user's groups in the model permission table. Otherwise permClassHandler folds the
 * permission-class assignments into a level per scheme, and schemes ruled out by that level, or
 * limited to another creator, are dropped. The write checks for one scheme or a batch are answered
 * from the write list.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;

import org.apache.commons.collections.CollectionUtils;

public class DataQueryAnalyticsHelper {

    /**
     * Returns null when either id is 0; otherwise returns the key view of scheMap after filtering.
     */
    public static Set<Long> getHavePermSchemeIds(long modelId, long userId) {
        if (modelId == 0 || userId == 0) {
            return null;
        }
        // 存放方案id对应的权限
        Map<Long, Integer> permMap = new HashMap<>();
        //获取当前模型下所有的关联方案
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection schemeDys = QueryServiceHelper.query("bcm_analyticsscheme_base",
                "id, number, permrange, creator", qf.toArray());
        // Collectors.toMap throws IllegalStateException if the query returns the same id twice.
        Map<Long, DynamicObject> scheMap = schemeDys.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        // 超级管理员拥有所有
        boolean adminUserBol = ifUserHasRootPermByModelFromDb(userId, modelId);
        if (adminUserBol) {
            return scheMap.keySet();
        }
        //获取keySet成员权限分配
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_analyticsscheme_base", String.valueOf(modelId), String.valueOf(userId));
        // 分类处理权限
        permClassHandler(scheMap.keySet(), permMap, map);
        //权限过滤
        Set<Long> schemIds = scheMap.keySet();
        for (DynamicObject schemeDy : schemeDys) {
            Integer perm = permMap.get(schemeDy.getLong("id"));
            // A scheme is dropped when it is creator-only and the user is not its creator, or when
            // its folded level is 3; for example, a scheme assigned only under key "1" gets level
            // 3 and is dropped.
            if ((CslSchemeScopeEnum.isOneSelfScope(schemeDy.getString("permrange")) && userId != schemeDy.getLong("creator")) || (perm != null && perm == 3 )) {
                schemIds.remove(schemeDy.getLong("id"));
            }
        }
        return schemIds;
    }

    /***
     * 获取用户所有分析数据的写权限
     */
    public static Set<Long> getHavePermSchemeIdsOfWrite(long modelId, long userId) {
        if (modelId == 0 || userId == 0) {
            return null;
        }
        // 存放方案id对应的权限
        Map<Long, Integer> permMap = new HashMap<>();
        //获取当前模型下所有的关联方案
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection schemeDys = QueryServiceHelper.query("bcm_analyticsscheme_base",
                "id, number, permrange, creator", qf.toArray());
        Map<Long, DynamicObject> scheMap = schemeDys.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
        // 超级管理员拥有所有
        boolean adminUserBol = ifUserHasRootPermByModelFromDb(userId, modelId);
        if (adminUserBol) {
            return scheMap.keySet();
        }
        //获取keySet成员权限分配
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_analyticsscheme_base", String.valueOf(modelId), String.valueOf(userId));
        // 分类处理权限
        permClassHandler(scheMap.keySet(), permMap, map);
        //权限过滤
        Set<Long> schemIds = scheMap.keySet();
        for (DynamicObject schemeDy : schemeDys) {
            Integer perm = permMap.get(schemeDy.getLong("id"));
            // Same filter as the read list, except level 2 is also excluded, so a scheme reached
            // only through key "2" stays readable but is not writable.
            if ((CslSchemeScopeEnum.isOneSelfScope(schemeDy.getString("permrange")) && userId != schemeDy.getLong("creator")) || (perm != null && (perm == 3 || perm ==2) )) {
                schemIds.remove(schemeDy.getLong("id"));
            }
        }
        return schemIds;
    }


    /**
     * 分类权限处理
     * @param allOrgIds 全部方案id
     * @param memberPerm 方案id对应的权限
     * @param map 按权限分类的方案id
     */
    private static void permClassHandler(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, ArrayListMultimap<String, Long> map) {
        for (String key : map.keySet()) {
            List<Long> ids = map.get(key);
            if ("1".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 3) {
                            memberPerm.put(id, 3);
                        }
                    }

                });
            } else if ("2".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null || value < 2) {
                            memberPerm.put(id, 2);
                        }
                    }

                });
            } else if ("3".equals(key)) {
                ids.stream().forEach(id -> {
                    if (allOrgIds.contains(id)) {
                        Integer value = memberPerm.get(id);
                        if (value == null) {
                            memberPerm.put(id, 1);
                        }
                    }
                });
            }
        }
    }


    /**
     * 判断用户角色是否有超级权限
     *
     * @param userId  用户id
     * @param modelId 模型id
     */
    public static boolean ifUserHasRootPermByModelFromDb(long userId, long modelId) {
        // 若是银河则直接取消超级管理员
        String isGalaxySystem = ConfigurationUtil.getString("isGalaxySystem");
        // When the isGalaxySystem setting is "true", in any letter case, no user counts as a model
        // administrator.
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return false;
        }
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        // Adds the user's own id so that a direct assignment counts as well as one made to a
        // group.
        groupIds.add(userId);
        QFilter filter1 = new QFilter("model", "=", modelId);
        DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel", "bcm_modelperm", "id,modelpermentry.eusers.id", new QFilter[]{filter1}, null);
        try (DataSet empIteratorPrepare = ds) {
            // Returns true at the first row whose assigned id is in the set; the
            // try-with-resources closes the data set on either exit.
            for (Row row : empIteratorPrepare) {
                if (!groupIds.contains(row.getLong("modelpermentry.eusers.id"))) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前用户是否有分析数据方案的写权限
     */
    public static boolean isHavePermOfSchemeOfWrite(long schemeId, long modelId, long userId) {
        if (schemeId == 0 || modelId == 0 || userId == 0) {
            return Boolean.FALSE;
        }
        // Zero ids are rejected above, so this call does not hit the null return.
        Set<Long> havePermSchemeIds = getHavePermSchemeIdsOfWrite(modelId, userId);
        return havePermSchemeIds.contains(schemeId);
    }

    public static Map<Long, Boolean> isHavePermOfBatchSchemeOfWrite(Set<Long> schemeIds, long modelId, long userId) {
        Map<Long, Boolean> map = new HashMap<>(16);
        // Empty input or a zero id gives an empty map rather than entries set to false.
        if (CollectionUtils.isEmpty(schemeIds) || modelId == 0 || userId == 0) {
            return map;
        }
        Set<Long> havePermSchemeIds = getHavePermSchemeIdsOfWrite(modelId, userId);
        for (Long schemeId : schemeIds) {
            // Every requested id gets an entry of true or false.
            if (havePermSchemeIds.contains(schemeId)) {
                map.put(schemeId, true);
            } else {
                map.put(schemeId, false);
            }
        }
        return map;
    }
}
