/*
 * Holds a template as a key-value entity, with typed getters and setters over the inherited map.
 * Page, viewpoint, page-property, filter, area-range and rank data live in lists that the
 * constructor creates. transferDynaObj2Model fills a model from a loaded DynamicObject, either
 * fully or without area ranges, content JSON and audit fields. The static factories build on it to
 * make frozen copies, or build a property-by-property copy with permission, effective-scheme and
 * scene data. Once isModify is cleared every put throws, but lists already stored can still be
 * changed in place. Area-range lookups map spreadsheet areas back to the template's ranges.
 */
package kd.fi.bcm.business.template.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 模板的内存对象
 */
public class TemplateModel extends DynaEntityObject implements ISupportGZip {

    private static final long serialVersionUID = 1L;

    /**
     * Map key under which genTemplateModelBy stores the scene found for the template's model and
     * group.
     */
    private static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";

    /**
     * Pre-creates an empty list under each list-valued key, so the getters that cast get() and the
     * add methods can append without null checks. transferDynaObj2Model later appends to these
     * same lists. These puts are accepted because the isModify initializer has already run.
     */
    public TemplateModel() {
        put("filtermembentry", new ArrayList<>());
        put("pagemembentry", new ArrayList<>());
        put("rank", new ArrayList<>());
        put("pagepropentry", new ArrayList<>());
        put("viewpointmembentry", new ArrayList<>());
        put("areapositionentry", new ArrayList<>());
        // Default entity number; genTemplateModelBy replaces it with the source object's type
        // name.
        this.setDataEntityNumber("bcm_templateentity");
        setIsFinTemplate(true);
    }

    @Override
    public String getName() {
        // The name may be a multilingual OrmLocaleValue (see getNameObj), which is flattened
        // through its toString; any other non-null value goes through its own toString.
        Object value = get("name");
        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localValue = (OrmLocaleValue)value;
            return localValue.toString();
        }
        return value == null ? null : value.toString();
    }

    /**
     * 支持多语言
     *
     * @return
     */
    public Object getNameObj() {
        return get("name");
    }

    public void setName(Object name) {
        put("name", name);
    }

    public void setVarBase(String varbase) {
        put("varbaseforeb",varbase);
    }

    public String getVarBase() {
        return (String)get("varbaseforeb");
    }

    public void setVarJson(String varJson) {
        put("varjsonforeb",varJson);
    }

    public String getVarJson() {
        return (String)get("varjsonforeb");
    }

    /**
     * 是否老模板，默认是老模板
     * @return
     */
    public boolean isOldTemplate() {
        boolean isTrue = true;
        // Passes true as the fallback, matching the doc comment's default of old template.
        return get("isOldTemplate", isTrue);
    }

    public void setIsOldTemplate(boolean isOldTemplate) {
        put("isOldTemplate", isOldTemplate);
    }


    /**
     * 新模板是否按维度保存
     * @return
     */
    public boolean isSaveByDim() {
        boolean isTrue = true;
        // Passes true as the fallback, so a model that never set this reads as saved by dimension.
        return get("issavebydim", isTrue);
    }

    public void setSaveByDim(boolean issavebydim) {
        put("issavebydim", issavebydim);
    }

    /**
     * 新模板是否自动计算
     * @return
     */
    public boolean isAutoCalculate() {
        boolean isFalse = false;
        return get("isautocalculate", isFalse);
    }

    public void setAutoCalculate(boolean isautocalculate) {
        put("isautocalculate", isautocalculate);
    }

    public boolean isGlBookClosing() {
        return get("isglbookclosing", true);
    }

    public void setGlBookClosing(boolean isGlBookClosing) {
        put("isglbookclosing", isGlBookClosing);
    }

    /**
     * 新模板是否允许临时科目，非按维度保存模板禁用
     * @return
     */
    public boolean isAllowaddic() {
        // A template not saved by dimension never allows temporary accounts, whatever value is
        // stored under isallowaddic.
        if(!isSaveByDim()){
            return false;
        }
        return get("isallowaddic", true);
    }

    public void setAllowaddic(boolean isallowaddic) {
        put("isallowaddic", isallowaddic);
    }

    /**
     * 为空时默认为1
     * @return
     */
    public String getAccountreclass() {
        // An empty string stored under the key is treated like a missing one, so callers get "1"
        // rather than "" in that case.
        if(StringUtils.isEmpty(get("accountreclass","1"))){
            return "1";
        }
        return get("accountreclass","1");
    }

    public void setAccountreclass(String accountreclass) {
        put("accountreclass", accountreclass);
    }

    public void setDataUnit(String unit) {
        put("dataunit", unit);
    }

    public String getDataUnit() {
        return (String)get("dataunit");
    }

    public void setDocCatalog(Object id) {
        put("doccatalog", id);
    }

    public Object getDocCatalog() {
        return get("doccatalog");
    }

    @SdkDeprecated
    public List<PageDimPropEntry> getPagePropEntries() {
        return (List<PageDimPropEntry>)get("pagepropentry");
    }

    public void addPagePropEntries(PageDimPropEntry e) {
        getPagePropEntries().add(e);
    }

    public void setGroup(long group) {
        put("group", group);
    }

    public long getGroup() {
        // Lazily assigns a global id the first time a model without a group is asked for it, and
        // stores it so later calls agree. Models filled by transferDynaObj2Model always carry a
        // group (0 when the source lacks one), so this branch does not fire for them.
        if (get("group") == null) {
            setGroup(DBServiceHelper.genGlobalLongId());
        }
        return (Long)get("group");
    }

    /**
     * 权限范围
     * @param permScope
     */
    public void setPermScope(String permScope) {
        put("permscope", permScope);
    }

    /**
     * 默认为0
     * @return
     */
    public String getPermScope() {
        // Falls back to "0" through getOrDefault when no scope is stored; transferDynaObj2Model
        // stores "0" too when the source has no permscope.
        return (String)getOrDefault("permscope", "0");
    }
    /** 描述 */
    public void setDescription(String description) {
        put("description", description);
    }

    public String getDescription() {
        return (String)get("description");
    }
    /** 版本说明 */
    public void setVersionDescription(String versiondescription) {
        put("versiondescription", versiondescription);
    }

    public String getVersionDescription() {
        return (String)get("versiondescription");
    }
    /** 是否显示描述说明 */
    public void setIsShowDescription(boolean isshowdescription) {
        put("isshowdescription", isshowdescription);
    }

    public boolean getIsShowDescription() {
        // Reads false when the key has never been put.
        return containsKey("isshowdescription") ? (Boolean)get("isshowdescription") : false;
    }


    public void addPageDimensionEntris(PageDimensionEntry entry) {
        getPageDimensionEntries().add(entry);
    }

    @SdkDeprecated
    public List<PageDimensionEntry> getPageDimensionEntries() {
        return (List<PageDimensionEntry>)get("pagemembentry");
    }

    /**
     * Builds a query field list: the header fields plus the sub-fields of the page member,
     * viewpoint, page property and filter entries. It includes each field that
     * transferDynaObj2Model reads without a presence check when area ranges are excluded. It has
     * no areapositionentry fields.
     */
    public static String getSimpleModelSeleter() {
        StringBuilder select = new StringBuilder();
        select.append("id, name,number,group,templatecatalog,model.id,model.number,createtime,templatetype,isoldtemplate,usage,sequence,issavebydim,isonlyread,status,versionnumber,isautocalculate,effectivedate,expiringdate,isallowaddic,accountreclass,ischeckstatus,uncheckentity,isdefaulthasauth,isglbookclosing,")
            .append("pagemembentry.seq,pagemembentry.pagemembid,pagemembentry.pagedimension,pagemembentry.membbound,")
            .append("viewpointmembentry.seq,viewpointmembentry.viewmembid,viewpointmembentry.viewdimension,")
            .append("pagepropentry.seq,pagepropentry.pagepropdim,pagepropentry.property,pagepropentry.membprop,pagepropentry.propbound,")
            .append("filtermembentry.seq,filtermembentry.filterdimension,filtermembentry.filtermembid,filtermembentry.filtermemproperty,filtermembentry.filtermembound")
            .append(",crosscheckstatus,checkscope");
        return select.toString();
    }

    public void addTemplateFilterDimensionEntry(FilterDimensionEntry tfEntry) {
        // Appends to the stored list itself, unlike getFilterDimensionEntries, which hands out a
        // copy.
        List<FilterDimensionEntry> tfDimEntryList = (List<FilterDimensionEntry>)get("filtermembentry");
        tfDimEntryList.add(tfEntry);
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        // Returns a fresh copy, so changes to the result do not reach the model; a missing key
        // yields an empty list.
        if (!containsKey("filtermembentry")) {
            return new ArrayList<>();
        }
        return new ArrayList<>((Collection<FilterDimensionEntry>)get("filtermembentry"));
    }

    public void setTemplateFilterDimensionEntry(List<FilterDimensionEntry> tfDimEntryList) {
        // A null or empty list leaves the stored list untouched instead of replacing it, so after
        // loading a source without filter entries the constructor's empty list remains.
        if (tfDimEntryList == null || tfDimEntryList.isEmpty()) {
            return;
        }
        put("filtermembentry", tfDimEntryList);
    }


    public void addViewPointDimensionEntries(ViewPointDimensionEntry entry) {
        getViewPointDimensionEntries().add(entry);
    }

    @SdkDeprecated
    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return (List<ViewPointDimensionEntry>)get("viewpointmembentry");
    }

    public void setRank(List<String> rank) {
        put("rank", rank);
    }

    public void clearRank() {
        // Replaces the list with a new empty one rather than clearing in place; the next getRank
        // call then rebuilds it from getRankDim.
        put("rank", new ArrayList<>(16));
    }

    public List<String> getRank() {
        // When the stored list is empty, it is filled in place from the dimensions getRankDim
        // returns, skipping numbers already present, so the computed order is kept for later
        // calls. For example, dimensions numbered A, B, A give the list [A, B].
        List<String> rankList = (List<String>)get("rank");
        if (rankList.isEmpty()) {
            for (DynamicObject dynamicObject : getRankDim()) {
                String number = dynamicObject.getString("number");
                if (!rankList.contains(number)) {
                    rankList.add(number);
                }
            }
        }
        return rankList;
    }

    public List<DynamicObject> getRankDim() {
        // Collects the dimension numbers used by the page member, page property and viewpoint
        // entries, in that order, and passes them with the model id to getOthersDim.
        List<String> numbers = new ArrayList<>(10);
        for (PageDimensionEntry pe : getPageDimensionEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (PageDimPropEntry pe : getPagePropEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (ViewPointDimensionEntry ve : getViewPointDimensionEntries()) {
            numbers.add(ve.getDimension().getNumber());
        }
        List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, getModelId());
        // 动态增加对外部单位维值的处理
        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
                if (!QueryDimensionServiceHelper.checkIcEnt(getModelId())) {
                    rank.remove(obj);
                    break;
                }
            }
        }
        return rank;
    }

    public void addAreaRangeEntries(AreaRangeEntry entry) {
        getAreaRangeEntries().add(entry);
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return (List<AreaRangeEntry>)get("areapositionentry");
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    @SdkDeprecated
    public long getModelId() {
        // 0 when no model has been set.
        return get("model") == null ? 0 : (long)get("model");

    }

    public void setVersionNumber(BigDecimal versionNumber) {
        // put lower-cases the key, so this is stored under versionnumber, the same key
        // transferDynaObj2Model reads from the source and isIncludeField lists.
        put("versionNumber", versionNumber);
    }

    public BigDecimal getVersionNumber() {
        return (BigDecimal)get("versionNumber");
    }

    public void setVersionStatus(String status) {
        put("versionStatus", status);
    }

    public String getVersionStatus() {
        return (String)get("versionStatus");
    }


    public void setUsage(String usage) {
        put("usage", usage);
    }

    public String getUsage() {
        return (String)get("usage");
    }

    public void setIsOnlyRead(boolean isOnlyRead) {
        put("isOnlyRead", isOnlyRead);
    }

    @SdkDeprecated
    public boolean getIsOnlyRead() {
        // Reads false when the key has never been put.
        return containsKey("isOnlyRead") ? (Boolean)get("isOnlyRead") : false;
    }

    public void setIsCircularDefine(boolean IsCircularDefine) {
        put("isCircularDefine", IsCircularDefine);
    }

    public boolean getIsCircularDefine() {
        // Reads false when the key has never been put; transferDynaObj2Model stores false when the
        // source lacks iscirculardefine.
        return containsKey("isCircularDefine") ? (Boolean)get("isCircularDefine") : false;
    }

    public String getSpreadJson() {
        return (String)get("spreadJson");
    }

    public void setSpreadJson(String spreadJson) {
        put("spreadJson", spreadJson);
    }

    public String getData() {
        return (String)get("data");
    }

    public void setData(String data) {
        put("data", data);
    }

    @SdkDeprecated
    public String getRptData() {
        return (String)get("rptdata");
    }

    public void setRptData(String rptdata) {
        put("rptdata", rptdata);
    }

    @SdkDeprecated
    public String getRptSpreadJson() {
        return (String)get("rptspreadjson");
    }

    public void setRptSpreadJson(String spreadJson) {
        put("rptspreadjson", spreadJson);
    }

    public Integer getTemplateType() {
        return (Integer)get("templatetype");
    }

    public void setTemplateType(int templatetype) {
        put("templatetype", templatetype);
    }

    public Integer getSequence() {
        return (Integer)get("sequence");
    }

    public void setSequence(int sequence) {
        put("sequence", sequence);
    }

    public Date getCreateTime() {
        return (Date)get("createTime");

    }

    public void setCreateTime(Date createTime) {
        put("createTime", createTime);
    }

    public Date getModifyTime() {
        return (Date)get("modifytime");
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }

    public long getCreatorId() {
        return (long)get("creator");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public long getModifierId() {
        return (long)get("modifier");
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public long getCreateOrgId() {
        return (long)get("createorg");
    }

    public void setCreateOrgId(long createOrgId) {
        put("createorg", createOrgId);
    }

    public TemplateCatalog getTemplateCatalog() {
        return (TemplateCatalog)get("templatecatalog");
    }

    public void setTemplateCatalog(TemplateCatalog catalog) {
        put("templatecatalog", catalog);
    }

    public boolean isFinTemplate() {
        // True from the constructor unless a load or copy overwrites it.
        return (Boolean)get("isfintemplate");
    }

    public final void setIsFinTemplate(boolean b) {
        put("isfintemplate", b);
    }
    /**是否开启数据状态控制*/
    public void setIsCheckStatus(boolean isCheckStatus) {
        put("ischeckstatus", isCheckStatus);
    }

    public boolean getIsCheckStatus() {
        // Passes false as the fallback when no status-control flag has been set.
        return get("ischeckstatus", false);
    }

    public void setUnCheckEntity(String unCheckEntity) {
        put("uncheckentity", unCheckEntity);
    }

    public String getUnCheckEntity() {
        return (String)get("uncheckentity");
    }

    public void setIsCheckCrossStatus(boolean isCheckStatus) {
        put("crosscheckstatus", isCheckStatus);
    }

    public boolean getIsCheckCrossStatus() {
        return get("crosscheckstatus", false);
    }
    /**数据状态控制范围*/
    public void setCheckScope(String checkScope) {
        put("checkscope", checkScope);
    }

    public String getCheckScope() {
        // Passes "0" as the fallback scope.
        return get("checkscope", "0");
    }

    /**是否默认有权限*/
    public void setIsDefaultHasAuth(boolean isdefaulthasauth) {
        put("isdefaulthasauth", isdefaulthasauth);
    }

    public boolean getIsDefaultHasAuth() {
        return (boolean)get("isdefaulthasauth");
    }

    // ------------------枚举常量信息------------------

    public enum UsageEnum {

        /**
         * String codes carried by each constant: "2" for QUERY and "1" for WEAVE.
         */
        QUERY("2"), WEAVE("1");

        private String statuValue;

        private UsageEnum(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }
    }

    public enum TplStatus {

        ENABLE("1"), DISABLE("0");

        private String statuValue;

        private TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }

        /**
         * Maps "1" to ENABLE and every other value, including null, to DISABLE.
         */
        public static TplStatus getStatus(String statuValue) {
            if ("1".equals(statuValue)) {
                return ENABLE;
            } else {
                return DISABLE;
            }
        }
    }

    public TplStatus getStatus() {
        // A model with no stored status therefore reports DISABLE.
        return TplStatus.getStatus((String)get("status"));
    }

    public void setStatus(String statuValue) {
        put("status", statuValue);
    }

    public Date getEffectiveDate() {
        return (Date)get("effectivedate");
    }

    public void setEffectiveDate(Date effectivedate) {
        put("effectivedate", effectivedate);
    }

    public Date getExpiringDate() {
        return (Date)get("expiringdate");
    }

    public void setExpiringDate(Date expiringDate) {
        put("expiringdate", expiringDate);
    }

    /**
     * <p>
     * 将动态对象加载到当前实体
     * </p>
     *
     * @param dyna
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        // Wraps any failure, including errors, in a KDBizException whose message names the
        // template number and holds the cause's text as formatted by ThrowableHelper.
        try {
            transferDynaObj2Model(dyna,false);
        } catch (Throwable t) {
            throw new KDBizException(
                String.format("load [%s] template to model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t)));
        }

    }

    /**
     * <p>
     * 将动态对象加载到当前实体 排除areapositionentry 不读取
     * </p>
     *
     * @param dyna
     */
    public void loadDynaObj2SimpleModel(DynamicObject dyna) {
        try {
            // Same wrapping as loadDynaObj2Model, but the load skips area ranges, content JSON and
            // audit fields.
            transferDynaObj2Model(dyna,true);
        } catch (Throwable t) {
            throw new KDBizException(
                String.format("load [%s] template to simple model error!\n %s", dyna.getString("number"), ThrowableHelper.toString(t)));
        }

    }

    public void clearFilterDimensionEntry() {
        // Clears the stored list in place, which also works on a frozen model because no put is
        // made.
        List<FilterDimensionEntry> tfDimEntryList = (List<FilterDimensionEntry>)get("filtermembentry");
        tfDimEntryList.clear();
    }

    /**
     * Copies settings and entries from the loaded object into this model. Most fields go through
     * pexist and defaultIfNotExist, so a source type that lacks a property, or holds null for it,
     * yields the default instead of failing. The unguarded reads need those fields present. With
     * excludeAreaRange true, it skips the audit fields, data and spread JSON, description, version
     * status and description, and area ranges.
     */
    private void transferDynaObj2Model(DynamicObject dyna,boolean excludeAreaRange) {
        boolean isTrue = true;
        boolean isFalse = false;
        // True only when the entity type declares the property and its value is non-null. Checking
        // both keeps the suppliers below from dereferencing a missing reference such as model or
        // creator.
        Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;
        setId(dyna.getLong("id"));
        setName(dyna.get("name"));
        setNumber(dyna.getString("number"));
        setModelId(defaultIfNotExist(pexist, "model", 0l, () -> dyna.getDynamicObject("model").getLong("id")));
        setIsOldTemplate(dyna.getBoolean("isoldtemplate"));
        setSaveByDim(dyna.getBoolean("issavebydim"));
        setAllowaddic(dyna.getBoolean("isallowaddic"));
        setAutoCalculate(dyna.getBoolean("isautocalculate"));
        setGlBookClosing(dyna.getBoolean("isglbookclosing"));
        setAccountreclass(dyna.getString("accountreclass"));
        setIsCircularDefine(pexist.test("iscirculardefine") && dyna.getBoolean("iscirculardefine"));
        setVarBase(pexist.test("varbaseforeb") ? dyna.getString("varbaseforeb") : "");
        setVarJson(pexist.test("varjsonforeb") ? dyna.getString("varjsonforeb") : "");
        setIsCheckStatus(dyna.getBoolean("ischeckstatus"));
        setUnCheckEntity(dyna.getString("uncheckentity"));
        setIsCheckCrossStatus(dyna.getBoolean("crosscheckstatus"));
        setCheckScope(dyna.getString("checkscope"));
        setIsDefaultHasAuth(dyna.getBoolean("isdefaulthasauth"));
        DynamicObject classEntity;
        // When a caller has placed a map of permission class entities keyed by template id in
        // ThreadCache, that map is used instead of a per-template lookup. A template missing from
        // the map gets no permission class set.
        if (ThreadCache.get("template_dis_permclass") != null) {
            Map<Long, DynamicObject> permissionClassMap = (Map<Long, DynamicObject>)ThreadCache.get("template_dis_permclass");
            classEntity = permissionClassMap.get((Long)dyna.getLong("id"));
        } else {
            classEntity = PermClassEntityHelper.getPermissionClassEntity(dyna);
        }

        if (classEntity != null) {
            setPermClass(classEntity.get("permclass"));
        }
        setPermScope(pexist.test("permscope") ? dyna.getString("permscope") : "0");
        setTemplateCatalog(defaultIfNotExist(pexist, "templatecatalog", null, () -> {
            final TemplateCatalog catalog = new TemplateCatalog();
            final DynamicObject v = dyna.getDynamicObject("templatecatalog");
            catalog.setId(v.getLong("id"));
            catalog.setName(v.getString("name"));
            return catalog;
        }));
        // An empty template type becomes 0 rather than being parsed.
        if (StringUtils.isEmpty(dyna.getString("templatetype"))) {
            setTemplateType(0);
        }else{
            setTemplateType(dyna.getInt("templatetype"));
        }

        // A source lacking group gives 0, not null, so getGroup will not generate a new id for
        // this model.
        setGroup(defaultIfNotExist(pexist, "group", 0l, () -> dyna.getLong("group")));
        setSequence(dyna.getInt("sequence"));

        if(!excludeAreaRange) {
            setCreateOrgId(defaultIfNotExist(pexist, "createorg", 0l, () -> dyna.getDynamicObject("createorg").getLong("id")));
            setCreateTime(defaultIfNotExist(pexist, "createTime", null, () -> dyna.getDate("createTime")));
            setCreatorId(defaultIfNotExist(pexist, "creator", 0l, () -> dyna.getDynamicObject("creator").getLong("id")));
            setData(defaultIfNotExist(pexist, "data", null, () -> dyna.getString("data")));
            setRptData(defaultIfNotExist(pexist, "rptdata", null, () -> dyna.getString("rptdata")));
            setSpreadJson(defaultIfNotExist(pexist, "spreadjson", null, () -> dyna.getString("spreadjson")));
            setRptSpreadJson(defaultIfNotExist(pexist, "rptspreadjson", null, () -> dyna.getString("rptspreadjson")));
            setDescription(defaultIfNotExist(pexist, "description", null, () -> dyna.getString("description")));
            setIsShowDescription(defaultIfNotExist(pexist, "isshowdescription", isFalse, () -> dyna.getBoolean("isshowdescription")));
            setIsFinTemplate(defaultIfNotExist(pexist, "isfintemplate", isTrue, () -> dyna.getBoolean("isfintemplate")));
            setModifierId(defaultIfNotExist(pexist, "modifier", 0l, () -> dyna.getDynamicObject("modifier").getLong("id")));
            setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
            setVersionStatus(defaultIfNotExist(pexist, "versionstatus", null, () -> dyna.getString("versionstatus")));
            put("versiondescription",defaultIfNotExist(pexist, "versiondescription", null, () -> dyna.getString("versiondescription")));
        }
        setUsage(defaultIfNotExist(pexist, "usage", null, () -> dyna.getString("usage")));
        setIsOnlyRead(defaultIfNotExist(pexist, "isonlyread", isFalse, () -> dyna.getBoolean("isonlyread")));
        setStatus(defaultIfNotExist(pexist, "status", null, () -> dyna.getString("status")));
        setVersionNumber(defaultIfNotExist(pexist, "versionnumber", null, () -> dyna.getBigDecimal("versionnumber")));
        setEffectiveDate(defaultIfNotExist(pexist, "effectivedate", null, () -> dyna.getDate("effectivedate")));
        setExpiringDate(defaultIfNotExist(pexist, "expiringdate", null, () -> dyna.getDate("expiringdate")));

        // 页面成员维度
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
        // Each entry type parses its collection and receives a supplier of this model. Results are
        // appended to the constructor's lists, so loading twice into one model duplicates these
        // entries.
        getPageDimensionEntries().addAll(new PageDimensionEntry(this).loadDynaObject(entries, () -> this));
        // 查看成员维度
        entries = dyna.getDynamicObjectCollection("viewpointmembentry");
        getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(this).loadDynaObject(entries, () -> this));

        //区域位置
        if(!excludeAreaRange) {
            entries = dyna.getDynamicObjectCollection("areapositionentry");
            getAreaRangeEntries().addAll(new AreaRangeEntry(this).loadDynaObject(entries, () -> this));
        }
        // 页面维度属性
        entries = dyna.getDynamicObjectCollection("pagepropentry");
        getPagePropEntries().addAll(new PageDimPropEntry(this).loadDynaObject(entries, () -> this));
        // 模板过滤维度实体
        entries = dyna.getDynamicObjectCollection("filtermembentry");
        // Filter entries are set rather than appended; an empty result keeps the existing list
        // (see setTemplateFilterDimensionEntry).
        setTemplateFilterDimensionEntry(new FilterDimensionEntry(this).loadDynaObject(entries, () -> this));

    }

    /**
     * Calls the supplier only when the predicate accepts the property, so a missing reference is
     * never dereferenced; otherwise it returns defaultValue as given.
     */
    private <R> R defaultIfNotExist(final Predicate<String> p, final String prop, final R defaultValue, final Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        } else {
            return supplier.get();
        }
    }


    @Override
    public boolean isIncludeField(final Object key) {
        // Answers true for the usage, version and entry keys listed here, in addition to any key
        // the superclass includes.
        return super.isIncludeField(key) || "usage".equals(key) || "versionnumber".equals(key) || "versionstatus".equals(key)
            || "pagemembentry".equals(key) || "pagepropentry".equals(key) || "viewpointmembentry".equals(key)|| "areapositionentry".equals(key);
    }

    /**
     * 根据区域找出第一个包含它的区域
     * @param area
     * @return
     */
    public AreaRangeEntry findAreaByArea(String area){
        // Scans area ranges in list order and returns the first whose range contains the given
        // area, or null when none does; a later range that also contains it is never returned.
        AreaRangeEntry result = null;
        for (AreaRangeEntry range : getAreaRangeEntries()) {
            if (SpreadAreaUtil.isInArea(area, range.getAreaRange())) {
                result = range;
                break;
            }
        }
        return result;
    }

    /**
     * 从spread中解析生成的resport的区域对象中，根据包含关系，找到对应的原始的信息
     * @param spreadManager
     * @return
     */
    public Map<String/** 多维报表区域定义 */, AreaRangeEntry/** 底稿模板定义 */
        > getSpreadPos2TempModelPosMap(SpreadManager spreadManager) { // spreadPos ->templateModelPos

        // For each position the spread's area manager reports, its current area range is matched
        // to a template range with findAreaByArea, and any match is stored under the position's
        // original range. Unmatched positions are left out, and positions sharing an original
        // range keep the last match.
        Map<String, AreaRangeEntry> spreadPos2TempModelPos = new HashMap<>(16);
        spreadManager.getAreaManager().getPostionInfoSet().forEach(pos ->{
            String originalAreaRange = pos.getOriginalAreaRange();
            AreaRangeEntry result = findAreaByArea(pos.getAreaRange());
            if(result!=null){
                spreadPos2TempModelPos.put(originalAreaRange,result);
            }
        });
        return spreadPos2TempModelPos;
    }

    public List<AreaRangeEntry> findOverlapAreaByAreas(String area){
        // Collects, in list order, every range that overlaps the area; the list is empty when none
        // does.
        List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();
        for (AreaRangeEntry range:getAreaRangeEntries()){
            if(ExcelUtils.isOverlap(area,range.getAreaRange())){
                areaRangeEntries.add(range);
            }
        }
        return areaRangeEntries;
    }

    /**
     * Cleared by the frozen-model factories; while false, put throws
     * UnsupportedOperationException. Instance initializers run before the constructor body, so the
     * constructor's puts see true.
     */
    private boolean isModify = true;

    public static TemplateModel genImmutableModel(DynamicObject dyna) {
        // Loads the full model, drops data and spread JSON, then freezes it. The nulling puts must
        // run before isModify is cleared or they would throw.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        template.setData(null);
        template.setSpreadJson(null);
        template.isModify = false;
        return template;
    }

    /**
     * 生成简单配置 不拷贝 区域属性
     * @param dyna
     * @return
     */
    public static TemplateModel genSimpleImmutableModel(DynamicObject dyna) {
        // The simple load never sets data or spreadJson, so nothing has to be nulled before
        // freezing.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2SimpleModel(dyna);
        template.isModify = false;
        return template;
    }

    public static TemplateModel genTemplateModelBy(DynamicObject dyna) {
        // Copies every declared property directly. Base-data properties are read through their
        // name plus _id, so the reference id is stored rather than the object. The resulting model
        // stays modifiable.
        TemplateModel templateModel = new TemplateModel();
        DataEntityPropertyCollection properties = dyna.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                templateModel.put(name, dyna.get(name + "_id"));
            } else {
                templateModel.put(name, dyna.get(name));
            }
        }
        initPermission(templateModel, dyna);
        //生效方案
        Pair<String, Map<String, Set<Long>>> textData = PaperTemplateHelper.explainEffective(dyna);
        // explainEffective returns a pair whose first part is stored as effectivetext and second
        // as effectivedata; getEffectivetext and getEffectivedata read them back.
        templateModel.put("effectivetext", textData.p1);
        templateModel.put("effectivedata", textData.p2);
        //默认是老模板，需要设置类型
        templateModel.setDataEntityNumber(dyna.getDataEntityType().getName());
        templateModel.setIsOldTemplate(true);
        // "tmpl_scene_cache", 场景缓存
        templateModel.put(TMPL_SCENE_CACHE, PaperTemplateHelper.findTmplScene4Setting(dyna.getLong("model.id"),
            PaperTemplateTypeEnum.INVELIM, dyna.getLong("group")));

        return templateModel;
    }

    private static void initPermission(TemplateModel templateModel, DynamicObject dyna) {
        // Stores the primary key of the permclass reference when a permission class entity exists.
        // Otherwise it puts null explicitly, so the key is present either way.
        DynamicObject permission = PermClassEntityHelper.getPermissionClassEntity(dyna);
        if (permission != null) {
            templateModel.put("permclass", permission.getDynamicObject("permclass").getPkValue());
        } else {
            templateModel.put("permclass", null);
        }

    }

    @Override
    public final Object put(final String key, final Object value) {
        // Every key is lower-cased with the English locale, which avoids locale-specific casing,
        // so setters written in mixed case such as isOldTemplate or createTime store under
        // all-lowercase keys. On a frozen model any put, including one from a setter, throws.
        if(isModify)
            return super.put(key.toLowerCase(Locale.ENGLISH), value);
        else
            throw new UnsupportedOperationException();
    }

    public Map<String, Set<Long>> getEffectivedata() {
        // Unchecked cast of what genTemplateModelBy stored; null unless that factory or another
        // put supplied it.
        return (Map<String, Set<Long>>) get("effectivedata");
    }

    public String getEffectivetext() {
        // Text half of the pair from explainEffective, stored by genTemplateModelBy.
        return (String) get("effectivetext");
    }




}
