/*
 * Carries the state of one entity's collection run. Identifiers are fixed at construction, while
 * flags and template lists are set by the caller. The per-template maps are filled as cells are
 * saved. Common members per template are built lazily from allExcuteTempIds and dropped whenever
 * that list is replaced, so set the template list before reading them. Currency lookups chain from
 * the common members to the entity node, which is also loaded lazily and then kept.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The context of collecting the data of one entity (org) for a model, scenario, year and period:
 * which templates run, the common members of each template, the save commands and cell sets
 * gathered per template, and the counters of the run.
 */
public class OrgDCContext extends AbstractContext {

    /**
     * The currency member number that getCurrencyId treats as the entity's own currency.
     */
    private static final String EC = "EC";

    /**
     * Null when the org item carries no id; fixed for the context's whole life.
     */
    private final Long orgId;
    private final String org;
    /**
     * Starts equal to orgId (0 when that is null) until setBaseOrgId replaces it.
     */
    private long baseOrgId;
    private long group;
    private boolean withoutTmp;
    private boolean sort;
    private boolean reCollect;
    private boolean hasDim;
    private boolean needClearData;
    private boolean ignoreError;
    private int failacctSum;
    private int tipLogSum;
    private int successacctSum;
    /**
     * Its order becomes the order of comMemMaps, since that map is a LinkedHashMap filled from
     * this list.
     */
    private List<Long> allExcuteTempIds;
    private Set<Long> realselectTmp;
    private Set<String> noPermOrgs;
    private Set<String> rateOgrs;
    private SpreadManager spreadManager;
    /**
     * Can be replaced as a whole through setCachemap, unlike the final per-template maps below,
     * which are only filled in place.
     */
    private Map<String, DataTypeAcctCacheInfo> cachemap = new HashMap<>(16);
    /**
     * Null until getComMemMaps builds it; setAllExcuteTempIds resets it to null.
     */
    private Map<Long, Map<String, String>> comMemMaps;
    private final Map<Long, SaveCommandInfo> temCmdInfos = new HashMap<>(16);
    private final Map<Long, CellSet> temCellSets = new HashMap<>(16);
    private final Map<String, Object> result = new HashMap<>(16);
    /**
     * Loaded on the first getEc or getPc call and reused afterwards.
     */
    private IDNumberTreeNode orgNode;

    public OrgDCContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        super(model, scenario, fy, period);
        // The item id may be any boxed Number and is widened to long; a null id leaves orgId null.
        this.orgId = org.id == null ? null : ((Number) org.id).longValue();
        this.org = org.number;
        // Until setBaseOrgId is called, the entity itself is taken as its base member.
        this.baseOrgId = this.orgId == null ? 0L : this.orgId;
    }

    public Long getOrgId() {
        return orgId;
    }

    /** The number of the entity. */
    public String getOrg() {
        return org;
    }

    /** The id of the base member of the entity, under which reports and records are kept. */
    public long getBaseOrgId() {
        return baseOrgId;
    }

    public void setBaseOrgId(long baseOrgId) {
        this.baseOrgId = baseOrgId;
    }

    /**
     * Read from the current request on every call, so it follows the calling thread's request
     * context, not the one at construction.
     */
    public long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The collect-record group of the run; 0 when there is none. */
    public long getGroup() {
        return group;
    }

    public void setGroup(long group) {
        this.group = group;
    }

    public boolean isWithoutTmp() {
        return withoutTmp;
    }

    public void setWithoutTmp(boolean withoutTmp) {
        this.withoutTmp = withoutTmp;
    }

    public boolean isSort() {
        return sort;
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    public boolean isReCollect() {
        return reCollect;
    }

    public void setReCollect(boolean reCollect) {
        this.reCollect = reCollect;
    }

    public boolean isHasDim() {
        return hasDim;
    }

    public void setHasDim(boolean hasDim) {
        this.hasDim = hasDim;
    }

    public boolean isNeedClearData() {
        return needClearData;
    }

    public void setNeedClearData(boolean needClearData) {
        this.needClearData = needClearData;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    public void setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
    }

    public void setFailacctSum(int failacctSum) {
        this.failacctSum = failacctSum;
    }

    public void setTipLogSum(int tipLogSum) {
        this.tipLogSum = tipLogSum;
    }

    public void setSuccessacctSum(int successacctSum) {
        this.successacctSum = successacctSum;
    }

    public List<Long> getAllExcuteTempIds() {
        return allExcuteTempIds;
    }

    public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
        this.allExcuteTempIds = allExcuteTempIds;
        // Replacing the list drops the cached common members, so the next getComMemMaps rebuilds
        // them for the new templates.
        this.comMemMaps = null;
    }

    /** The templates the user picked; null when all run. */
    public Set<Long> getRealselectTmp() {
        return realselectTmp;
    }

    public void setRealselectTmp(Set<Long> realselectTmp) {
        this.realselectTmp = realselectTmp;
    }

    public Set<String> getNoPermOrgs() {
        return noPermOrgs;
    }

    public void setNoPermOrgs(Set<String> noPermOrgs) {
        this.noPermOrgs = noPermOrgs;
    }

    public Set<String> getRateOgrs() {
        return rateOgrs;
    }

    public void setRateOgrs(Set<String> rateOgrs) {
        this.rateOgrs = rateOgrs;
    }

    /** The report the run comes from; null when it does not come from a report. */
    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public Map<String, DataTypeAcctCacheInfo> getCachemap() {
        return cachemap;
    }

    public void setCachemap(Map<String, DataTypeAcctCacheInfo> cachemap) {
        this.cachemap = cachemap;
    }

    /** The save command of each template, built on its first saved cell. */
    public Map<Long, SaveCommandInfo> getTemCmdInfos() {
        return temCmdInfos;
    }

    /** The cells of each template waiting to be saved. */
    public Map<Long, CellSet> getTemCellSets() {
        return temCellSets;
    }

    /** The results of a run without dimensions, by formula text. */
    public Map<String, Object> getResult() {
        return result;
    }

    /**
     * The common members of each template that runs, by dimension number: the view-point members
     * of the template, then the entity, year, period and scenario of the context. Built on first
     * use from the templates to run.
     */
    public Map<Long, Map<String, String>> getComMemMaps() {
        // Built once per template list. A null list yields an empty map, which stays cached until
        // a new list is set.
        if (comMemMaps == null) {
            comMemMaps = new LinkedHashMap<>(16);
            for (Long tid : allExcuteTempIds == null ? new ArrayList<Long>() : allExcuteTempIds) {
                comMemMaps.put(tid, loadCommonMembers(tid));
            }
        }
        return comMemMaps;
    }

    private Map<String, String> loadCommonMembers(long templateId) {
        Map<String, String> members = new HashMap<>(16);
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        // A template that cannot be found still gets the entity, year, period and scenario
        // members.
        if (template != null) {
            for (ViewPointDimensionEntry e : template.getViewPointDimensionEntries()) {
                // An entry missing its dimension or its member is skipped instead of failing the
                // whole load.
                if (e.getDimension() != null && e.getMember() != null) {
                    members.put(e.getDimension().getNumber(), e.getMember().getNumber());
                }
            }
        }
        // These go in after the view points, so they win when a template also fixes the entity,
        // year, period or scenario.
        members.put(DimTypesEnum.ENTITY.getNumber(), org);
        members.put(DimTypesEnum.YEAR.getNumber(), getFyNum());
        members.put(DimTypesEnum.PERIOD.getNumber(), getPeriodNum());
        members.put(DimTypesEnum.SCENARIO.getNumber(), getScenariodNum());
        return members;
    }

    /** The currency member number set on the template; null when it sets none. */
    public String getCurrency(long templateId) {
        // A template outside the run list has no entry, which gives null just as a template
        // without a currency does.
        Map<String, String> members = getComMemMaps().get(templateId);
        return members == null ? null : members.get(DimTypesEnum.CURRENCY.getNumber());
    }

    public String getCurrency(Long templateId) {
        // Unboxing a null id throws, so this overload needs a non-null template id.
        return getCurrency(templateId.longValue());
    }

    /**
     * The id of the template's currency; a template without one, or with "EC", takes the
     * entity's own currency.
     */
    public long getCurrencyId(long templateId) {
        String currency = getCurrency(templateId);
        // For example, a template whose view point sets "EC", or sets no currency, uses the number
        // from getEc, and that member's id is returned.
        if (currency == null || currency.isEmpty() || EC.equals(currency)) {
            currency = getEc();
        }
        IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(getModelNum(), currency);
        // An unknown currency number gives 0 instead of null.
        return node == null || node.getId() == null ? 0L : node.getId();
    }

    public long getCurrencyId(Long templateId) {
        return getCurrencyId(templateId.longValue());
    }

    /** The entity's own currency number. */
    public String getEc() {
        return getOrgNode().getCurrency();
    }

    /** The currency number of the entity's parent; null when it has no parent. */
    public String getPc() {
        IDNumberTreeNode parent = getOrgNode().getParent();
        return parent == null ? null : parent.getCurrency();
    }

    /** The merge-control status of the entity for the context's scenario, year and period. */
    public McStatus getMc() {
        // Queried on every call; the status is not cached.
        return McStatus.getMcStatus(getModelId(), orgId, getScenarioId(), getFyId(), getPeriodId());
    }

    private IDNumberTreeNode getOrgNode() {
        if (orgNode == null) {
            // Looked up by model number and orgId, then kept for every later currency call.
            orgNode = MemberReader.findEntityMemberById(getModelNum(), orgId);
        }
        return orgNode;
    }
}
