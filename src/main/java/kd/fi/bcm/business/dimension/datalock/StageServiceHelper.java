/*
 * Reads data-lock submission stages (bcm_datalockscene) and lock plans for a model and scenario,
 * and returns them as tuples, maps or raw rows. Stage lists and plan info are cached per thread
 * through ThreadCache. The two boolean archive and plan checks are cached through
 * GlobalCacheServiceHelper. isExistLockPlan builds on the thread-cached getEnableStageInfo, while
 * isLockArchive resolves member numbers before it asks LockScopeServiceHelper. The single-stage
 * lookup, queryModelSceneStages and the scene-list methods at the end query the database on every
 * call.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 提交阶段
 *
 */
public class StageServiceHelper {

    /**
     * 获取有效的数据锁定阶段名称信息
     *
     * @param modelId 模型标识
     * @return 返回数据锁定阶段名称信息
     */
    public static List<Tuple<Long, String, String>> getEnableStageInfo(Long modelId, Long sceneId) {
        // Only stages flagged enable are returned, in ascending stage order, as (id, stage, name).
        // The key is the prefix followed by the model and scene IDs written back to back, so model
        // 5 and scene 7 give EnableStageForMerge57.
        return (List<Tuple<Long, String, String>>) ThreadCache
                .get("EnableStageForMerge" + modelId + sceneId, () -> {
                    List<Tuple<Long, String, String>> stageItemList = new ArrayList<>(10);

                    QFilter qFilter = new QFilter("model", QCP.equals, modelId);
                    qFilter.and("scenario", QCP.equals, sceneId);
                    qFilter.and("enable", QCP.equals, true);
                    DynamicObjectCollection dataLockStage = QueryServiceHelper
                            .query("bcm_datalockscene", "id,number,name,stage", qFilter.toArray(), "stage asc");
                    for (DynamicObject dataLockItem : dataLockStage) {
                        stageItemList.add(Tuple.create(dataLockItem.getLong("id"), dataLockItem.getString("stage"), dataLockItem.getString("name")));
                    }
                    return stageItemList;
                });
    }

    /**
     * 获取数据锁定阶段名称信息
     *
     * @param modelId 模型标识
     * @return 返回数据锁定阶段名称信息
     */
    public static Map<String, Pair<String, String>> getModelDataLockStageInfoMap(Long modelId, Long sceneId) {
        // Includes disabled stages and maps each stage value to its (number, name). When two rows
        // share a stage value, the row read later in ascending order overwrites the earlier one in
        // the map.
        return (Map<String, Pair<String, String>>) ThreadCache
                .get("DataLockStage" + modelId + sceneId,() -> {
                    Map<String, Pair<String, String>> dataLockStageInfoMap = new HashMap<>(5);

                    QFilter qFilter = new QFilter("model", QCP.equals, modelId);
                    qFilter.and("scenario", QCP.equals, sceneId);
                    DynamicObjectCollection dataLockStage = QueryServiceHelper
                            .query("bcm_datalockscene", "number,name,stage", qFilter.toArray(), "stage asc");
                    for (DynamicObject dataLockItem : dataLockStage) {
                        dataLockStageInfoMap.put(dataLockItem.getString("stage"), Pair
                                .onePair(dataLockItem.getString("number"), dataLockItem.getString("name")));
                    }
                    return dataLockStageInfoMap;
                });
    }

    /**
     * 获取数据锁定阶段项目
     *
     * @param modelId 模型标识
     * @return 返回数据锁定阶段项目
     */
    public static List<Tuple<Long, String, String>> getDataLockStageItem(Long modelId, Long sceneId) {
        // Returns the same rows as the map above, but the third tuple element is the stage number.
        // getEnableStageInfo and getDataLockPlanInfo put the name in that position.
        return (List<Tuple<Long, String, String>>) ThreadCache.get("DataLockStageItem"
                + modelId + sceneId, () -> {
            List<Tuple<Long, String, String>> stageItemList = new ArrayList<>(10);

            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            qFilter.and("scenario", QCP.equals, sceneId);
            DynamicObjectCollection dataLockStage = QueryServiceHelper
                    .query("bcm_datalockscene", "id,number,name,stage", qFilter.toArray(), "stage asc");
            for (DynamicObject dataLockItem : dataLockStage) {
                stageItemList.add(Tuple.create(dataLockItem.getLong("id"), dataLockItem.getString("stage"), dataLockItem.getString("number")));
            }
            return stageItemList;
        });
    }

    /**
     * 获取数据锁定方案
     *
     * @param modelId  模型标识
     * @param sceneId  场景标识
     * @param yearId   年度标识
     * @param period   期间标识
     * @return 返回数据锁定方案
     */
    public static Pair<Long, List<Tuple<Long, String, String>>> getDataLockPlanInfo(Long modelId, Long sceneId,
                                                                                    Long yearId, Long period) {
        // DataLockHelper supplies the plan ID for the given year and period. Only a positive ID
        // leads to further queries. Otherwise the pair still carries that ID with an empty stage
        // list, so callers can test the ID.
        return (Pair<Long, List<Tuple<Long, String, String>>>) ThreadCache.get("DataLockPlanForMerge" + modelId + sceneId
                + yearId + period, () -> {
            Long dataLockPlanId = DataLockHelper.getDataLockPlanId(modelId, sceneId, yearId, period);
            List<Tuple<Long, String, String>> stageItemList = new ArrayList<>(10);
            if (dataLockPlanId > 0) {
                QFilter filters = new QFilter("plan", QCP.equals, dataLockPlanId);
                // The plan's setting entries supply the submitstage IDs, and collecting them into
                // a set removes duplicates before the stage lookup.
                Set<Long> planStageIdSet = QueryServiceHelper
                        .query("bcm_datalocksettingentity", "submitstage", filters.toArray()).stream()
                        .map(m -> m.getLong("submitstage")).collect(Collectors.toSet());
                // An empty ID set is never sent to the stage query; the list simply stays empty.
                if (!planStageIdSet.isEmpty()) {
                    QFilter qFilter = new QFilter("id", QCP.in, planStageIdSet);
                    DynamicObjectCollection dataLockStage = QueryServiceHelper
                            .query("bcm_datalockscene", "id,number,name,stage", qFilter.toArray(), "stage asc");
                    for (DynamicObject dataLockItem : dataLockStage) {
                        stageItemList.add(Tuple.create(dataLockItem.getLong("id"), dataLockItem.getString("stage"), dataLockItem.getString("name")));
                    }
                }
            }

            return Pair.onePair(dataLockPlanId, stageItemList);
        });
    }

    /**
     * 获取数据锁定阶段信息
     *
     * @param stageId 阶段标识
     * @return 返回数据锁定阶段信息
     */
    public static DynamicObject getStageById(long stageId) {
        // Reads one stage row on every call, with no caching.
        QFilter filter = new QFilter("id", QCP.equals, stageId);
        return QueryServiceHelper.queryOne("bcm_datalockscene",
                "id,number,name,stage", filter.toArray());
    }

    /**
     * 查询模型场景下的多提交阶段
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection queryModelSceneStages(Long modelId, Long sceneId) {
        // Returns all stages of the model and scenario, enabled or not, ordered by stage and not
        // cached.
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("scenario", QCP.equals, sceneId);
        return QueryServiceHelper.query("bcm_datalockscene", "id,number,name,stage", filter.toArray(), "stage");
    }

    /**
     * 判断是否存在锁方案
     *
     * @param modelId  模型标识
     * @param sceneId  场景标识
     * @param yearId   年度标识
     * @param periodId 期间标识
     * @return
     */
    public static boolean isExistLockPlan(Long modelId, Long sceneId, Long yearId, Long periodId) {
        // Cached globally rather than per thread. The key includes year and period, but the loader
        // checks only enabled stages for the model and scene. The result is true exactly when
        // getEnableStageInfo returns at least one stage.
        return (boolean) GlobalCacheServiceHelper.getOrLoadNode("isExistLockPlan#" + modelId
                + sceneId + yearId + periodId, () -> {
            List<Tuple<Long, String, String>> stageList = getEnableStageInfo(modelId, sceneId);
            if (stageList.isEmpty()) {
                return false;
            }
            return true;
        });
    }

    /**
     * 是否锁定归档
     *
     * @param modelId  模型标识
     * @param sceneId  场景标识
     * @param yearId   年度标识
     * @param periodId 期间标识
     * @return
     */
    public static boolean isLockArchive(Long modelId, Long sceneId, Long yearId, Long periodId) {
        return (boolean) GlobalCacheServiceHelper.getOrLoadNode("isLockArchive#" + modelId
                + sceneId + yearId + periodId, () -> {

            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
            IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
            IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);

            // NotFoundTreeNode is a shared sentinel compared by reference. If scene, year or
            // period cannot be resolved, archiving is reported as absent and no lock scopes are
            // queried.
            if (IDNumberTreeNode.NotFoundTreeNode == sceneNode
                    || IDNumberTreeNode.NotFoundTreeNode == yearNode
                    || IDNumberTreeNode.NotFoundTreeNode == periodNode) {
                return false;
            }
            boolean isLockArchive = LockScopeServiceHelper.isExistArchiving(modelId,
                    sceneNode.getNumber(), yearNode.getNumber(),
                    periodNode.getNumber());
            return isLockArchive;
        });
    }


    /**
     * 模型和场景下是否存在多提交阶段
     *
     * @param modelId
     * @param sceneIds
     * @return
     */
    public static boolean isExistStage(Long modelId, List<Long> sceneIds) {
        boolean isExistStage = false;
        // A model ID of zero or less, or a null or empty scene list, returns false without a
        // query.
        if (modelId > 0 && sceneIds != null && !sceneIds.isEmpty()) {
            QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("scenario", QCP.in, sceneIds);
            isExistStage = QueryServiceHelper.exists("bcm_datalockscene", qFilter.toArray());
        }
        return isExistStage;

    }

    /**
     * 查询模型和场景映射下的多提交阶段标识
     *
     * @param modelId
     * @param sceneIds
     * @return
     */
    public static Set<Long> getModelSceneMappingStageIds(Long modelId, List<Long> sceneIds) {
        // The same guard returns the empty set created above. Otherwise the set is replaced by the
        // stage IDs of all listed scenes.
        Set<Long> stageIdSet = new HashSet<>(16);
        if (modelId > 0 && sceneIds != null && !sceneIds.isEmpty()) {
            QFilter qFilter = new QFilter("model", QCP.equals, modelId).and("scenario", QCP.in, sceneIds);
            stageIdSet = QueryServiceHelper.query("bcm_datalockscene", "id,number,name", qFilter.toArray())
                    .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        }
        return stageIdSet;
    }


}
