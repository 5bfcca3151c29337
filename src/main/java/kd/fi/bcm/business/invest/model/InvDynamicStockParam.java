/*
 * Holds the inputs a dynamic share-ratio calculation reads: share case, calculation type, the
 * merge org numbers to process and a map from org to share case.
 */
package kd.fi.bcm.business.invest.model;

import java.util.Collection;
import java.util.Map;

/**
 * 动态股比计算参数
 */
public class InvDynamicStockParam {

    private final Long shareCaseId;
    /** 1 全部重算，2 重算但保留已修改的汇总行 */
    private final int calType;
    /** 参与计算的合并组织编码 */
    private final Collection<String> orgUnitNumLists;
    /** 组织（基础节点id）到股权方案id */
    private final Map<Long, Long> orgToCaseMap;

    /**
     * The collection and the map are kept as passed, so later changes made by the caller show
     * through the getters.
     */
    public InvDynamicStockParam(Long shareCaseId, int calType, Collection<String> orgUnitNumLists,
            Map<Long, Long> orgToCaseMap) {
        this.shareCaseId = shareCaseId;
        this.calType = calType;
        this.orgUnitNumLists = orgUnitNumLists;
        this.orgToCaseMap = orgToCaseMap;
    }

    public Long shareCaseId() {
        return shareCaseId;
    }

    public int calType() {
        return calType;
    }

    public Collection<String> getOrgUnitNumLists() {
        return orgUnitNumLists;
    }

    public Map<Long, Long> getOrgToCaseMap() {
        return orgToCaseMap;
    }
}
