/*
 * Carries the criteria for querying a list: the model, cslId, scenario, year and period ids, sort
 * order, org display type, catalog id, the org scope a user may pick from, and optional extra
 * QFilters. isEmpty reports whether any required criterion is unset.
 */
package kd.fi.bcm.business.adjust.model.param;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.CollectionUtil;

public class ListFilterParam {
    private long modelId;
    private long cslId;
    private long scenarioId;
    private long fyId;
    private long periodId;
    private String orderBy;
    private String showorgtype;
    private String caltlogId;

    // 可选择的组织范围
    private Set<Long> resolveScopeOrgIds;

    /**
     * This stays null until the first addExtFilter call, so getExtFilterList can return null.
     */
    private List<QFilter> extFilterList;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getCslId() {
        return cslId;
    }

    public void setCslId(long cslId) {
        this.cslId = cslId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public long getFyId() {
        return fyId;
    }

    public void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getCaltlogId() {
        return caltlogId;
    }

    public void setCaltlogId(String caltlogId) {
        this.caltlogId = caltlogId;
    }

    public List<QFilter> getExtFilterList() {
        return extFilterList;
    }

    public Set<Long> getResolveScopeOrgIds() {
        return resolveScopeOrgIds;
    }

    /**
     * Falls back to "number asc" when no order was set; setting null brings the default back.
     */
    public String getOrderBy() {
        return orderBy == null ? "number asc" : orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void setResolveScopeOrgIds(Set<Long> resolveScopeOrgIds) {
        this.resolveScopeOrgIds = resolveScopeOrgIds;
    }

    public void addExtFilter(QFilter extFilter) {
        if (this.extFilterList == null) {
            this.extFilterList = Lists.newArrayList();
        }
        this.extFilterList.add(extFilter);
    }
    public String getShoworgtype() {
        return showorgtype;
    }

    public void setShoworgtype(String showorgtype) {
        this.showorgtype = showorgtype;
    }

    /**
     * Returns true when any of the five ids is still 0, the default for an unset long, or when the
     * org scope set is empty by CollectionUtil.isEmpty. For example, all ids set but an empty
     * scope still gives true. orderBy, showorgtype, caltlogId and the extra filters are not
     * checked.
     */
    public boolean isEmpty() {
        return modelId
                == 0 || cslId == 0 || scenarioId == 0 || fyId == 0 || periodId == 0 || CollectionUtil.isEmpty(resolveScopeOrgIds);
    }
}
