/*
 * Collects the template ids for one organisation under a given model, scenario, year, period and
 * currency, grouped by report state. The identifying ids are fixed at construction. Callers fill
 * the six state lists and the record set through the getters, which return the live collections.
 * Counts and the all-committed check are recomputed from the lists on every call, and
 * filterTemplates and clearAllTemplates act on all six lists at once.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个组织（某情景、年、期间、币种下）各报表状态的模板集合
 */
public class ReportEditStatus {

    private final long modelId;
    private final long orgId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;

    /** 未编制：有模板无报表记录 */
    private final List<Long> unweaveTemplates = new ArrayList<>();
    private final List<Long> weavingTemplates = new ArrayList<>();
    private final List<Long> completeTemplates = new ArrayList<>();
    private final List<Long> commitTemplates = new ArrayList<>();
    private final List<Long> backTemplates = new ArrayList<>();
    private final List<Long> backapplyTemplates = new ArrayList<>();
    /** 已有报表记录的模板编码 */
    private final Set<String> hasRecordTemNums = new HashSet<>();

    public ReportEditStatus(long modelId, long orgId, long scenarioId, long yearId, long periodId, long currencyId) {
        this.modelId = modelId;
        this.orgId = orgId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
    }

    public long getModelId() {
        return modelId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public long getYearId() {
        return yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getUnweaveTemplates() {
        return unweaveTemplates;
    }

    public List<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public List<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public List<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public List<Long> getBackTemplates() {
        return backTemplates;
    }

    public List<Long> getBackapplyTemplates() {
        return backapplyTemplates;
    }

    public Set<String> getHasRecordTemNums() {
        return hasRecordTemNums;
    }

    /**
     * Every method that spans the states goes through this list. A new state list must be added
     * here to be counted, cleared or filtered.
     */
    private List<List<Long>> allLists() {
        List<List<Long>> lists = new ArrayList<>(6);
        lists.add(unweaveTemplates);
        lists.add(weavingTemplates);
        lists.add(completeTemplates);
        lists.add(commitTemplates);
        lists.add(backTemplates);
        lists.add(backapplyTemplates);
        return lists;
    }

    /**
     * 全部状态下的模板
     */
    public List<Long> getAllTemplates() {
        // Concatenates the lists in fixed order: unweave, weaving, complete, commit, back,
        // backapply. A template placed in two lists appears twice and is counted twice.
        List<Long> all = new ArrayList<>();
        allLists().forEach(all::addAll);
        return all;
    }

    public int getAllReportCount() {
        return getAllTemplates().size();
    }

    /**
     * Every report of the organisation is committed (true when it has none).
     */
    public boolean isAllCommit() {
        // For example, 3 committed templates out of 5 across all lists gives false.
        return commitTemplates.size() == getAllReportCount();
    }

    public void clearAllTemplates() {
        // hasRecordTemNums is not cleared.
        allLists().forEach(List::clear);
    }

    /**
     * 从各状态中移除给定模板
     */
    public void filterTemplates(Set<Long> removeTemplateIds) {
        // Every occurrence in every list is removed. hasRecordTemNums is not touched, and an empty
        // set removes nothing.
        allLists().forEach(l -> l.removeIf(removeTemplateIds::contains));
    }
}
