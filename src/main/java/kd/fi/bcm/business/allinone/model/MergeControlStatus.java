/*
 * Mutable snapshot of an org's merge flow under one currency, filled through setters. Archive and
 * org merge status start at B and the flow task id at zero, so an untouched object reads as not
 * archived, not submitted and not in approval. The stage maps start empty, and the setters replace
 * them with the caller's maps, which are then held as given.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织在某币种下的合并流程状态快照：流程状态、当前流程任务、归档状态及各阶段流程状态
 */
public class MergeControlStatus {

    private String archive = "B";
    private String action = "";
    private long flowTaskId;
    private int flowSort;
    private String orgMergeStatus = "B";
    private Map<Long, String> stageMergeStatusMapForId = new HashMap<>(16);
    private Map<String, String> stageMergeStatusMapForNumber = new HashMap<>(16);
    private Map<Integer, String> stageMergeNumberMapForStage = new HashMap<>(16);
    private Map<Integer, Integer> stageMergeNumberMapForSort = new HashMap<>(16);

    /**
     * 没有合并控制记录时的状态：未归档、未上报、无流程任务
     */
    public MergeControlStatus buildDefault() {
        // Returns this same object without resetting fields, so the defaults hold only when
        // nothing was set before.
        return this;
    }

    /** 已归档（归档状态 C） */
    public boolean isArchive() {
        return "C".equals(archive);
    }

    /** 已上报（流程状态 C） */
    public boolean isSubmit() {
        return "C".equals(orgMergeStatus);
    }

    /** 审批中：未上报且已有流程任务 */
    public boolean isApproval() {
        // Example: status B with task 9 is in approval; status C with task 9 is not, because
        // submission wins.
        return !isSubmit() && flowTaskId > 0L;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setFlowTaskId(long flowTaskId) {
        this.flowTaskId = flowTaskId;
    }

    public int getFlowSort() {
        return flowSort;
    }

    public void setFlowSort(int flowSort) {
        this.flowSort = flowSort;
    }

    public void setOrgMergeStatus(String orgMergeStatus) {
        this.orgMergeStatus = orgMergeStatus;
    }

    public void setStageMergeStatusMapForId(Map<Long, String> stageMergeStatusMapForId) {
        this.stageMergeStatusMapForId = stageMergeStatusMapForId;
    }

    public void setStageMergeStatusMapForNumber(Map<String, String> stageMergeStatusMapForNumber) {
        this.stageMergeStatusMapForNumber = stageMergeStatusMapForNumber;
    }

    public Map<Integer, String> getStageMergeNumberMapForStage() {
        return stageMergeNumberMapForStage;
    }

    public void setStageMergeNumberMapForStage(Map<Integer, String> stageMergeNumberMapForStage) {
        this.stageMergeNumberMapForStage = stageMergeNumberMapForStage;
    }

    public Map<Integer, Integer> getStageMergeNumberMapForSort() {
        return stageMergeNumberMapForSort;
    }

    public void setStageMergeNumberMapForSort(Map<Integer, Integer> stageMergeNumberMapForSort) {
        this.stageMergeNumberMapForSort = stageMergeNumberMapForSort;
    }
}
