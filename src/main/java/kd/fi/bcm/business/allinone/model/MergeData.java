/*
 * Bundles one org's merge control records and derives status views from them. The constructor
 * replaces null lists and maps with empty ones and builds the McStatus at once. Stage lookups are
 * rebuilt from the stage map on every call. Stage rows are found by a record's id and then keyed
 * by their lockstage.id. getStageMergeStatusMap joins the EC, PC and convert rows of each stage
 * into StageMcStatus values.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * 一个组织在某情景/年/期间下的合并控制数据：本位币记录、折算币记录、其余折算记录及其阶段记录
 */
public class MergeData {

    private final DynamicObject ecData;
    private final DynamicObject pcData;
    private final List<DynamicObject> allConvertData;
    private final IDNumberTreeNode orgNode;
    /** 合并控制记录id -> 阶段状态记录 */
    private final Map<Long, List<DynamicObject>> stageMergeControlMap;
    private final McStatus mergeStatus;

    public MergeData(DynamicObject ecData, DynamicObject pcData, List<DynamicObject> allConvertData, IDNumberTreeNode orgNode,
                     Map<Long, List<DynamicObject>> stageMergeControlMap) {
        this.ecData = ecData;
        this.pcData = pcData;
        this.allConvertData = allConvertData == null ? new ArrayList<>() : allConvertData;
        this.orgNode = orgNode;
        this.stageMergeControlMap = stageMergeControlMap == null ? new HashMap<>() : stageMergeControlMap;
        // Built from this.allConvertData, so a null argument reaches McStatus as an empty list.
        this.mergeStatus = new McStatus(ecData, pcData, this.allConvertData);
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }

    public IDNumberTreeNode getOrgNode() {
        return orgNode;
    }

    public McStatus getMergeStatus() {
        return mergeStatus;
    }

    public List<DynamicObject> getEcStageMergeDataList() {
        return stageRows(ecData);
    }

    public List<DynamicObject> getPcStageMergeDataList() {
        return stageRows(pcData);
    }

    public Map<Long, DynamicObject> getEcStageDataMap() {
        return byStage(getEcStageMergeDataList());
    }

    public Map<Long, DynamicObject> getPcStageDataMap() {
        return byStage(getPcStageMergeDataList());
    }

    /**
     * 阶段id -> 该阶段下各折算记录的阶段状态记录
     */
    public Map<Long, List<DynamicObject>> getStageAllConvertDataMap() {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject cvt : allConvertData) {
            for (DynamicObject row : stageRows(cvt)) {
                // Rows of several convert records can share a stage, so each stage id collects a
                // list.
                map.computeIfAbsent(row.getLong("lockstage.id"), k -> new ArrayList<>(4)).add(row);
            }
        }
        return map;
    }

    /**
     * 阶段id -> 阶段合并状态
     */
    public Map<Long, StageMcStatus> getStageMergeStatusMap() {
        Map<Long, DynamicObject> ecMap = getEcStageDataMap();
        Map<Long, DynamicObject> pcMap = getPcStageDataMap();
        Map<Long, List<DynamicObject>> cvtMap = getStageAllConvertDataMap();
        // Stage ids are the union of all three sources. Example: EC stages 1 and 2 with PC stages
        // 2 and 3 give three entries, where stage 1 has an empty PC flow and stage 3 an empty EC
        // flow.
        Set<Long> stageIds = new LinkedHashSet<>(ecMap.keySet());
        stageIds.addAll(pcMap.keySet());
        stageIds.addAll(cvtMap.keySet());
        Map<Long, StageMcStatus> result = new HashMap<>(stageIds.size());
        for (Long stageId : stageIds) {
            result.put(stageId, new StageMcStatus(ecMap.get(stageId), pcMap.get(stageId),
                    cvtMap.getOrDefault(stageId, Collections.emptyList())));
        }
        return result;
    }

    private List<DynamicObject> stageRows(DynamicObject data) {
        if (data == null) {
            return new ArrayList<>();
        }
        // The stored list is returned itself, not copied; a record with no rows gets a fresh empty
        // list.
        List<DynamicObject> rows = stageMergeControlMap.get(data.getLong("id"));
        return rows == null ? new ArrayList<>() : rows;
    }

    private static Map<Long, DynamicObject> byStage(List<DynamicObject> rows) {
        Map<Long, DynamicObject> map = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // When two rows share a stage, the later one replaces the earlier.
            map.put(row.getLong("lockstage.id"), row);
        }
        return map;
    }
}
