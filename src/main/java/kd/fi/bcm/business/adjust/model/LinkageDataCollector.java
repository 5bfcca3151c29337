/*
 * Gathers, during a linkage creation run, the detail and head records to create, a map from source
 * id to linkage id, and a success flag per adjustment id. Each collection is a plain ArrayList or
 * HashMap with no synchronization, handed straight to callers who fill and read it.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

@Deprecated
public class LinkageDataCollector {
    // 需要创建联查的明细数据
    private List<DynamicObject> createLinkageDatas;

    private List<DynamicObject> createLinkageHeads;
    // 调整单ID及其联查是否创建成功
    private final Map<Long, Boolean> adjustIds;

    private final Map<Long, Long> sourceId2LinkageIdMap;

    public Map<Long, Long> getSourceId2LinkageIdMap() {
        return sourceId2LinkageIdMap;
    }

    public LinkageDataCollector() {
        createLinkageDatas = new ArrayList<>(12);
        createLinkageHeads = new ArrayList<DynamicObject>(12);
        adjustIds = new HashMap<>(16);
        sourceId2LinkageIdMap = new HashMap<>(16);
    }

    public DynamicObject[] getRetainHistoryLinkDatas() {
        // Always returns null, so callers must not iterate the result.
        return null;
    }

    public List<DynamicObject> getCreateLinkageDatas() {
        return createLinkageDatas;
    }

    public List<DynamicObject> getCreateLinkageHeads() {
        return createLinkageHeads;
    }

    public void setCreateLinkageDatas(List<DynamicObject> createLinkageDatas) {
        this.createLinkageDatas = createLinkageDatas;
    }

    public Map<Long, Boolean> getAdjustIds() {
        return adjustIds;
    }

    public void putAdjustId(Long adjustId, Boolean createLinkageIsOk) {
        // Failure sticks: false is stored as is, while true keeps any earlier value, so
        // putAdjustId(7, false) then putAdjustId(7, true) leaves 7 false. The Boolean is unboxed,
        // so null is not accepted.
        createLinkageIsOk = createLinkageIsOk ? adjustIds.getOrDefault(adjustId, true) : createLinkageIsOk;
        adjustIds.put(adjustId, createLinkageIsOk);
    }

    public boolean createLinkageIsOk(Long adjustId) {
        // Ids never reported count as successful.
        return adjustIds.getOrDefault(adjustId, true);
    }
}
