/*
 * Collects export criteria for a model and scenario. Callers add (year, period) pairs and range
 * items, set optional id and status filters, and fill the head and entry field lists through the
 * returned collections. Nothing is checked here, and unset filters stay null.
 */
package kd.fi.bcm.business.adjust.model.export;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * What adjustments are exported: a model and scenario, the (year, period) pairs, the orgs, and
 * optionally given adjustments and statuses; whether linked adjustments are included; the fields
 * of heads and entries and the order of the heads.
 */
public class QueryAdjustParam {

    private final Long modelId;
    private final Long sceneId;
    /**
     * Pairs are kept in the order they are added, and adding the same pair twice keeps both.
     */
    private final List<Pair<Long, Long>> fyPeriodPairs = new ArrayList<>(4);
    /**
     * Starts as an empty non-custom range, so getOrgRange never returns null unless a caller sets
     * null.
     */
    private QueryOrgRange orgRange = new QueryOrgRange(false);
    private Collection<Long> adjustIds;
    private Collection<String> adjStatus;
    private boolean includeLink;
    /**
     * Insertion-ordered sets: fields come back in the order added, and a field added twice appears
     * once. The getters return these live sets, which callers fill directly.
     */
    private final Collection<String> headFields = new LinkedHashSet<>(16);
    private final Collection<String> entryFields = new LinkedHashSet<>(16);
    /**
     * Null until set.
     */
    private String orderBy;

    public QueryAdjustParam(Long modelId, Long sceneId) {
        this.modelId = modelId;
        this.sceneId = sceneId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getSceneId() {
        return sceneId;
    }

    public List<Pair<Long, Long>> getFyPeriodPairs() {
        return fyPeriodPairs;
    }

    public void addFyPeriodPair(Long yearId, Long periodId) {
        fyPeriodPairs.add(Pair.onePair(yearId, periodId));
    }

    public QueryOrgRange getOrgRange() {
        return orgRange;
    }

    public void setOrgRange(QueryOrgRange orgRange) {
        this.orgRange = orgRange;
    }

    /** Only these adjustments; null or empty for all. */
    public Collection<Long> getAdjustIds() {
        return adjustIds;
    }

    public void setAdjustIds(Collection<Long> adjustIds) {
        this.adjustIds = adjustIds;
    }

    /** Only adjustments in these statuses; null or empty for all. */
    public Collection<String> getAdjStatus() {
        return adjStatus;
    }

    public void setAdjStatus(Collection<String> adjStatus) {
        this.adjStatus = adjStatus;
    }

    public boolean isIncludeLink() {
        return includeLink;
    }

    public void setIncludeLink(boolean includeLink) {
        this.includeLink = includeLink;
    }

    public Collection<String> getHeadFields() {
        return headFields;
    }

    public Collection<String> getEntryFields() {
        return entryFields;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
