/*
 * Carries the model, scenario, year, period, currency and user that select an organisation's
 * effective template versions, plus optional filters: organisations, templates, a stage and two
 * flags that switch checks off. The six-argument constructor takes the user from the current
 * request and leaves the organisations empty for setOrgIds to fill. The longer constructors start
 * with one organisation and route templateIds through setTemplateIds, so mustByTemplateId always
 * follows whether a template set was given. The key values are fixed at construction; the filters
 * stay settable.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;

/**
 * 取组织有效版本模板（及其报表状态）的参数
 */
public class RightVersionTemplateParams {

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;
    private final long currencyId;
    private final long userId;
    private final boolean isQuery;
    /**
     * Starts empty and never becomes null, because setOrgIds swaps null for a new set; getOrgIds
     * returns this set itself, so additions made through it land in these params.
     */
    private Set<Long> orgIds = new HashSet<>(16);
    private Set<Long> templateIds;
    /** 指定了模板时，只在指定模板内取 */
    private boolean mustByTemplateId;
    private long stageId;
    private boolean unCheckUserPerm;
    private boolean unCheckTplDisOrg;

    /**
     * 当前用户，组织另行设置
     */
    public RightVersionTemplateParams(long modelId, long scenarioId, long yearId, long periodId, long currencyId,
            boolean isQuery) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        // Requires a request context on the current thread; the user is the one logged in when the
        // params are built.
        this.userId = RequestContext.get().getCurrUserId();
        this.isQuery = isQuery;
    }

    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId,
            long currencyId, long userId, Set<Long> templateIds) {
        // Same as the full constructor with isQuery false.
        this(modelId, orgId, scenarioId, yearId, periodId, currencyId, userId, templateIds, false);
    }

    public RightVersionTemplateParams(long modelId, long orgId, long scenarioId, long yearId, long periodId,
            long currencyId, long userId, Set<Long> templateIds, boolean isQuery) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.currencyId = currencyId;
        this.userId = userId;
        this.isQuery = isQuery;
        // The single organisation only seeds the set; a later setOrgIds replaces the whole set,
        // this id included.
        this.orgIds.add(orgId);
        // Goes through the setter rather than the field so that a null set leaves mustByTemplateId
        // false and a non-null one sets it true.
        setTemplateIds(templateIds);
    }

    public long getModelId() {
        return modelId;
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

    public long getUserId() {
        return userId;
    }

    public boolean isQuery() {
        return isQuery;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds == null ? new HashSet<>(16) : orgIds;
    }

    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    /**
     * 设置了模板集合（含空集合）即只按这些模板取
     */
    public void setTemplateIds(Set<Long> templateIds) {
        this.templateIds = templateIds;
        // Only null switches the restriction off: an empty set gives true with no template to pick
        // from, so nothing is found.
        this.mustByTemplateId = templateIds != null;
    }

    public boolean isMustByTemplateId() {
        return mustByTemplateId;
    }

    public long getStageId() {
        return stageId;
    }

    public void setStageId(Long stageId) {
        // A null stage is kept as 0.
        this.stageId = stageId == null ? 0L : stageId;
    }

    public boolean isUnCheckUserPerm() {
        return unCheckUserPerm;
    }

    public void setUnCheckUserPerm(boolean unCheckUserPerm) {
        this.unCheckUserPerm = unCheckUserPerm;
    }

    public boolean isUnCheckTplDisOrg() {
        return unCheckTplDisOrg;
    }

    public void setUnCheckTplDisOrg(boolean unCheckTplDisOrg) {
        this.unCheckTplDisOrg = unCheckTplDisOrg;
    }
}
