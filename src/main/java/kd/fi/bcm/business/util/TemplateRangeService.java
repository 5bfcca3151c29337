/*
 * Decides whether a member id, typically an entity (organization) member, lies inside a report
 * template's range, and loads template models and the organizations the current user may write to.
 * Each range check creates a fresh RangeStatus and runs handlers in a fixed order: viewpoint, page
 * dimension, page property, then the fallback. Every handler returns at once when the status is
 * already inner, so the first handler that matches decides the result. When the entity's dimension
 * is in none of the viewpoint, page or page property entries, the fallback marks the id inner. The
 * query helpers build member and template filters per model and return query results or
 * TemplateModel lists.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

public class TemplateRangeService {

    /**
     * Static, so one value is shared by every caller and thread. Only the isCollect overload of
     * isInnerRange writes it, and the last such call wins.
     */
    private static boolean isDoCollect = false;

    /**
     * Mutable result that the handlers share during a single check. Once isInner is true, every
     * later handler returns without doing any work.
     */
    public static class RangeStatus{
        private boolean isInner = false;

        public boolean isInner() {
            return isInner;
        }
    }

    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId, Object defId) {
        // defId becomes the second candidate for the page and property handlers, where either id
        // matching is enough. The viewpoint handler compares only cpId.
        Object defCpId = defId;
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status,entity,template,cpId,defCpId);
        handlePageDimRange(status,entity,template,cpId,defCpId);
        handlePagePropRange(status, entity, template, cpId,defCpId);
        handleInnerRowOrColRange(status,entity,template);
        return status.isInner;
    }

    public static  boolean isInnerRangeNotAnalyCY(String entity, TemplateModel template, Object cpId, Object defId) {
        // cpId is ignored here. defId is checked as the only candidate, with no second id.
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status, entity, template, defId, null);
        handlePageDimRange(status, entity, template, defId, null);
        handlePagePropRange(status, entity, template, defId,null);
        handleInnerRowOrColRange(status,entity,template);
        return status.isInner;
    }

    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId,boolean isCollect) {
        isDoCollect = isCollect;
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status,entity,template,cpId,null);
        handlePageDimRange(status,entity,template,cpId,null);
        handlePagePropRange(status, entity, template, cpId,null);
        handleInnerRowOrColRange(status,entity,template);
        return status.isInner;
    }

    @SdkDeprecated
    public static boolean isInnerRange(String entity, TemplateModel template, Object cpId) {
        RangeStatus status = new RangeStatus();
        handleViewPointRange(status,entity,template,cpId,null);
        handlePageDimRange(status,entity,template,cpId,null);
        handlePagePropRange(status, entity, template, cpId,null);
        handleInnerRowOrColRange(status,entity,template);
        return status.isInner;
    }


    public static boolean isInnerRangeBatch(String entity, TemplateModel template, Set<Long> cpIds) {
        // Each id gets its own RangeStatus, so one id's result never affects another. anyMatch
        // stops at the first inner id, and an empty set yields false.
        return cpIds.stream().anyMatch(cpId -> {
            RangeStatus status = new RangeStatus();
            handleViewPointRange(status, entity, template, cpId, null);
            handlePageDimRange(status, entity, template, cpId, null);
            handlePagePropRange(status, entity, template, cpId, null);
            handleInnerRowOrColRange(status, entity, template);
            return status.isInner;
        });
    }


    public static boolean isViewInnerRange(String entity, TemplateModel template, Object cpId) {
        RangeStatus status = new RangeStatus();
        List<ViewPointDimensionEntry> list = template.getViewPointDimensionEntries();

        boolean isEnityInView = false;
        // Only the viewpoint entries are consulted. If the entity's dimension is not a viewpoint
        // dimension, the id counts as inner without any comparison.
        for(ViewPointDimensionEntry e : list)
        {
            if(e.getDimension().getMemberEntityNumber().equals(entity))
            {
                isEnityInView = true;
                break;
            }
        }

        if(isEnityInView)
        {
            handleViewPointRange(status,entity,template,cpId,null);
        }
        else
        {
            status.isInner = true;
        }

        return status.isInner;
    }

    public static boolean isInnerPageRange(String entity, TemplateModel template, Object cpId) {
        // Neither the viewpoint check nor the fallback runs here. An entity absent from the page
        // and page property entries therefore yields false.
        RangeStatus status = new RangeStatus();
        handlePageDimRange(status,entity,template,cpId,null);
        handlePagePropRange(status, entity, template, cpId,null);
        return status.isInner;
    }
    /**
     * Collects member numbers for dimension dimNum. Row and column members come from every area. A
     * viewpoint entry for the dimension adds its single member and returns immediately, which
     * skips the page sections. Otherwise page dimension and page property entries are expanded
     * through MembRangeItem.matchItems.
     */
    public static Set<String> findMembsBySpecificDim(String dimNum, TemplateModel template) {
        Set<String> membs = new HashSet<>();
        //行列有,直接看行列,先行列后页面维
        for(AreaRangeEntry area : template.getAreaRangeEntries()){
            for(RowDimensionEntry entry : area.getRowDimEntries()){
                if(entry.getDimension().getNumber().equals(dimNum)){
                    entry.getMembers().forEach(m->{
                        membs.add(m.getNumber());
                    });
                    // Only the first row entry for the dimension in each area is read. The column
                    // loop below does the same.
                    break;
                }
            }
            for(ColDimensionEntry entry : area.getColDimEntries()){
                if(entry.getDimension().getNumber().equals(dimNum)){
                    entry.getMembers().forEach(m->{
                        membs.add(m.getNumber());
                    });
                    break;
                }
            }
        }
        //视图回选
        for(ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()){
            if(entry.getDimension().getNumber().equals(dimNum)){
                membs.add(entry.getMember().getNumber());
                return membs;
            }
        }

        //权限回选
        for(PageDimensionEntry entry : template.getPageDimensionEntries()){
            if(entry.getDimension().getNumber().equals(dimNum)){
                entry.getMembers().forEach(m->{
                    // Each page member is wrapped with its scope converted by
                    // RangeEnum.getRangeByVal and the property flag false. matchItems adds the
                    // number of every member it reports.
                    new MembRangeItem(entry.getDimension().getMemberEntityNumber(),  Long.valueOf(m.getId()), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(template.getModelId()))
                            .matchItems(c->{
                                membs.add(c.number);
                            });
                });
            }
        }
        //权限回选-属性维
        for(PageDimPropEntry entry : template.getPagePropEntries()){
            if(entry.getDimension().getNumber().equals(dimNum)){
                entry.getAllMembProperties().forEach(p->{
                    // Same as the page dimension case, but built from membership properties with
                    // the property flag set to true.
                    new MembRangeItem(entry.getDimension().getMemberEntityNumber(), Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId()))
                            .matchItems(c->{
                                membs.add(c.number);
                            });
                });
            }
        }
        return membs;
    }

    /**
     * Fallback that runs last. It marks the id inner when the entity's dimension appears in none
     * of the viewpoint, page or page property entries. Row and column entries are not inspected.
     */
    public static void handleInnerRowOrColRange(RangeStatus status, String entity, TemplateModel template){
        if(status.isInner){
            return;
        }
        boolean isNotInPageOrViewDim = template.getViewPointDimensionEntries().stream().noneMatch(p->p.getDimension().getMemberEntityNumber().equals(entity))
                && template.getPageDimensionEntries().stream().noneMatch(p->p.getDimension().getMemberEntityNumber().equals(entity))
                && template.getPagePropEntries().stream().noneMatch(p->p.getDimension().getMemberEntityNumber().equals(entity));
        if(!status.isInner && isNotInPageOrViewDim){
            status.isInner = true;
        }
    }

    public static void handleViewPointRange(RangeStatus status,String entity, TemplateModel template, Object cpId, Object defCpId){
        if(status.isInner){
            return;
        }

        List<ViewPointDimensionEntry> list = template.getViewPointDimensionEntries();
        for(ViewPointDimensionEntry e : list)
        {
            // Matches only when the entity's viewpoint member id equals cpId by equals, so both
            // values must have the same boxed type. defCpId is never consulted.
            if(e.getDimension().getMemberEntityNumber().equals(entity) && cpId.equals(e.getMember().getId()))
            {
                status.isInner = true;
                break;
            }
        }

    }

    /**
     * 判断是否有视角维
     * @param entity
     * @param template
     * @return
     */
    public static boolean handleViewPointRange(String entity, TemplateModel template){
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()){
            if(entry.getDimension().getMemberEntityNumber().equals(entity)){
                return true;
            }
        }
        return false;
    }


    public static void handlePageDimRange(RangeStatus status,String entity, TemplateModel template, Object cpId, Object defCpId){
        if(status.isInner){
            return;
        }
        // anyMatch is used only for its short-circuit. Its boolean is discarded, and the result
        // travels in status.isInner. Returning status.isInner stops both loops after the first
        // matching member.
        template.getPageDimensionEntries().stream().anyMatch(e->{
            if(e.getDimension().getMemberEntityNumber().equals(entity)) {
                e.getMembers().stream().anyMatch(m->{
                    if(defCpId!=null){
                        // 当前实体或默认实体任一在范围内即视为范围内
                        boolean isMatchedDe = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(defCpId);
                        boolean isMatched = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(cpId);
                        if(isMatched || isMatchedDe){
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                    boolean isMatched = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(cpId);
                    if(isMatched){
                        status.isInner = true;
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    public static void handleFilterDimRange(RangeStatus status,String entity, TemplateModel template, Object cpId, Object defCpId){
        if(status.isInner){
            return;
        }
        // Filter entries behave unlike page entries here. If the entity has no filter dimension at
        // all, the id is treated as inner before any member is examined.
        boolean isHasOrg = template.getFilterDimensionEntries().stream().anyMatch(e->{
            if(e.getDimension().getMemberEntityNumber().equals(entity)) {
                return true;
            }
            return false;
        });

        if(!isHasOrg){
        	status.isInner = true;
        	return;
        }
        // Otherwise the filter members of the entity's dimension are matched in the same way as in
        // handlePageDimRange.
        template.getFilterDimensionEntries().stream().anyMatch(e->{
            if(e.getDimension().getMemberEntityNumber().equals(entity)) {
                e.getMembers().stream().anyMatch(m->{
                    if(defCpId!=null){
                        // 当前实体或默认实体任一在范围内即视为范围内
                        boolean isMatchedDe = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(defCpId);
                        boolean isMatched = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(cpId);
                        if(isMatched || isMatchedDe){
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                    boolean isMatched = new MembRangeItem(entity, Long.valueOf(m.getId()), m.getNumber(), m.getScope(), false, Long.valueOf(template.getModelId())).isMatched(cpId);
                    if(isMatched){
                        status.isInner = true;
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }


    public static void handlePagePropRange(RangeStatus status,String entity, TemplateModel template, Object cpId, Object defCpId){
        if(status.isInner){
            return;
        }
        // Uses the page property entries' membership properties. Scopes are converted with
        // RangeEnum.getRangeByVal and the property flag is true.
        template.getPagePropEntries().stream().anyMatch(e->{
            if(e.getDimension().getMemberEntityNumber().equals(entity)) {
                e.getAllMembProperties().stream().anyMatch(p->{
                    if(defCpId!=null){
                        // 当前实体或默认实体任一在范围内即视为范围内
                        boolean isMatchedDe = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(defCpId);
                        boolean isMatch = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(cpId);
                        if(isMatch || isMatchedDe){
                            status.isInner = true;
                        }
                        return status.isInner;
                    }
                    boolean isMatch = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(cpId);
                    if(isMatch){
                        status.isInner = true;
                    }
                    return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    public static void handleFilterPropRange(RangeStatus status,String entity, TemplateModel template, Object cpId, Object defCpId){
        if(status.isInner){
            return;
        }
        // As in handleFilterDimRange, a template with no filter dimension for the entity counts
        // every id as inner.
        boolean isHasOrg = template.getFilterDimensionEntries().stream().anyMatch(e->{
            if(e.getDimension().getMemberEntityNumber().equals(entity)) {
                return true;
            }
            return false;
        });

        if(!isHasOrg){
        	status.isInner = true;
        	return;
        }

        template.getFilterDimensionEntries().stream().anyMatch(e-> {
            if (e.getDimension().getMemberEntityNumber().equals(entity)) {
                e.getMembers().stream().anyMatch(p -> {
                	// Non-custom filter members return the current status, which is still false at
                	// this point, so the loop moves on to the next member.
                	if(p.isCustom()) {//只有自定义权限走范围
	                    if (defCpId != null) {
	                        // 当前实体或默认实体任一在范围内即视为范围内
	                        boolean isMatchedDe = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(defCpId);
	                        boolean isMatch = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(cpId);
	                        if (isMatch || isMatchedDe) {
	                            status.isInner = true;
	                        }
	                        return status.isInner;
	                    }
	                    boolean isMatch = new MembRangeItem(entity, Long.valueOf(p.getId()), p.getNumber(), RangeEnum.getRangeByVal(p.getScope()), true, Long.valueOf(template.getModelId())).isMatched(cpId);
	                    if (isMatch) {
	                        status.isInner = true;
	                    }
	                    return status.isInner;
                	}
                	return status.isInner;
                });
            }
            return status.isInner;
        });
    }

    /**
     * 全量获取TemplateModel,缓存中没有的逐个加载
     * @param ids
     * @return
     */
    public static List<TemplateModel> getWholeTemplateModels(Collection<?> ids) {
        // p1 holds the models found in the cache and p2 the ids that were missed. Each missed id
        // is loaded on its own and appended to the p1 list, so cached models come before loaded
        // ones.
        Pair<List<TemplateModel>, Collection<Object>> pairs = TemplateServiceHelper.getTemplateModelsFromCache(ids);
        List<TemplateModel> templateModels = pairs.p1;
        pairs.p2.forEach(id -> {
            templateModels.add(TemplateServiceHelper.getTemplateModelById(id));
        });
        return templateModels;
    }

    /**
     * 获取TemplateModel
     * @param ids
     * @return
     */
    public static List<TemplateModel> getTemplateModels(Collection<?> ids, long modelId, boolean isExcludeNoFormulaTemplate, boolean isOnlyWeaveTmpl) {
        // Null or empty ids return a new empty list before any conversion or cache access takes
        // place.
        if(CollectionUtils.isEmpty(ids)){
            return new ArrayList<>(16);
        }
        // Ids are converted with LongUtil and collected into a set, so duplicates are queried only
        // once.
        Set<Long> tmIds = ids.stream().map(i-> LongUtil.toLong(i)).collect(Collectors.toSet());
        return ReportRedisCache.queryTemplateModelFromCache(tmIds, modelId, isOnlyWeaveTmpl);
    }

    /**
     * 获取带有公共类型的组织单位数据
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSetWithShare(Object modelId){
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId);
        // Only numbers carry over from the permitted set. The requery filters by number and model
        // but not by storage type, so every member row with one of those numbers is returned, not
        // just the permitted non-share rows.
        List<String> numbers = orgs.stream().map(e->e.getString("number")).collect(Collectors.toList());
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,copyfrom,longnumber",
                new QFBuilder().add("number","in",numbers).add("model", "=", LongUtil.toLong(modelId)).toArray());
    }

    /**
     * 获取带有公共类型的组织单位数据
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermAllDataOrgSetWithShare(Object modelId, boolean isleaf){
        // Same as getHavePermOrgSetWithShare, but the leaf flag is chosen by the caller and change
        // and name records are included, ordered by dseq and then by each record's seq.
        DynamicObjectCollection orgs = getHavePermOrgSet(modelId, isleaf);
        List<String> numbers = orgs.stream().map(e->e.getString("number")).collect(Collectors.toList());
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate",
                new QFBuilder().add("number","in",numbers).add("model", "=", LongUtil.toLong(modelId)).toArray(), "dseq, bizchangerds.seq, namechangerds.seq");
    }

    /**
     * 获取有权限的组织信息,不带公共类型,且为叶子节点
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSet(Object modelId){
        // Defaults to leaf members only.
        return getHavePermOrgSet(modelId, true);
    }

    /**
     * 获取有权限的组织信息,不带公共类型
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getHavePermOrgSet(Object modelId, boolean isleaf) {
        Long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "Entity");
        // Starts from the current user's write-permission filter on the model's Entity dimension,
        // then narrows it further.
        QFilter qf = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId)).getWritePermFilter(dimId, "bcm_entitymembertree", "id");
        qf.and("model", "=", LongUtil.toLong(modelId));
        // isleaf is stored as the string "1" or "0", so true selects leaves and false selects
        // non-leaves only.
        qf.and("isleaf", "=", isleaf? "1": "0");
        qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        // Members whose parent is 0 are excluded, together with share-storage and exchange-rate
        // members.
        qf.and("parent", "!=", Long.valueOf(0));
		qf.and("isexchangerate","=",false);
        return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,longnumber", qf.toArray(),"id asc");
    }

    //获取有权限的组织(带层级，不带共享)
    public static DynamicObjectCollection getHavePermOrgSet_task(Object modelId){
        //实体权限管理
        MembPermCacheManager membPermCacheManager = new MembPermCacheManager(modelId);
        // p1 decides how p2 is read. When p1 is 0, p2 lists the only ids returned. Otherwise p2
        // lists ids to leave out.
        Pair<Integer, Set<Long>> perms = membPermCacheManager.getMembPermInfo(DimTypesEnum.ENTITY.getNumber());
        QFBuilder qfb = new QFBuilder().add("model", "=", modelId);

        qfb.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        qfb.add("parent", "!=", Long.valueOf(0));
        qfb.add("isexchangerate","=", false);

        // Users for whom this model appears in MemberPermHelper.getLimitedModelListByUser skip the
        // permission sets and get every member that passes the base filter.
        boolean isManager =  MemberPermHelper.getLimitedModelListByUser().contains(modelId);
        if (isManager){
           return QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf", qfb.toArray(),
                    "longnumber asc,level asc");
        }

        DynamicObjectCollection orgs = null;

        if (perms.p1 == 0) {
            // An empty allow-list yields an empty collection without running a query.
            if (perms.p2.isEmpty()){
                orgs = new DynamicObjectCollection();
            }else {
                orgs =  QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf",
                        qfb.add("id" ,"in", perms.p2.toArray()).toArray(),"longnumber asc,level asc");
            }

        } else {
            // An empty exclusion list means nothing is excluded, so all members matching the base
            // filter are returned.
            if (perms.p2.isEmpty() ) {
              return   QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf",
                        qfb.toArray(), "longnumber asc,level asc");
            }
            orgs = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf",
                    qfb.add("id" ,"not in", perms.p2.toArray()).toArray(),
                    "longnumber asc,level asc");
        }

        return orgs;
    }

    /**
     * 获取报表模型的所有报表Id
     * @param modelId
     * @return
     */
	public static Set<Long> getAllTemplateIdByModel(Object modelId) {
		// LinkedHashSet keeps the query's row order and drops repeated ids. Only rows with
		// isfintemplate "1" are selected.
		Set<Long> ids = new LinkedHashSet<Long>(16);
		for (DynamicObject e : QueryServiceHelper.query("bcm_templateentity","id",
				new QFilter[]{new QFilter("model", "=", modelId).and("isfintemplate", "=", "1")})) {
			ids.add(e.getLong("id"));
		}
		return ids;
	}


    public static List<TemplateModel> getCompleteTemplateModels(Collection<?> ids) {
        List<TemplateModel> templates = new ArrayList<>(10);
        // Templates are loaded in one batch. The member names and numbers they reference are then
        // fetched with one query per member entity, not one per template.
        DynamicObject[] dynas = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));

        //key为成员实体编码 ,value为成员id
        Map<String,Set<Long>> idMap = new HashMap<>(10);
        Map<String,Set<Long>> idViewPointMap = new HashMap<>(10); //视图维

        for(DynamicObject dyna:dynas){
            //页面维
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for(DynamicObject entry:entries){
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                // Member ids are grouped by the dimension's membermodel value, which is the entity
                // the ids are later queried from.
                Set<Long> memIds = idMap.computeIfAbsent(dim.getString("membermodel"),key -> new HashSet<>());
                memIds.add(memId);
            }
            //视图维
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for(DynamicObject entry:viePointEntries){
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                Set<Long> memIds = idViewPointMap.computeIfAbsent(dim.getString("membermodel"),key -> new HashSet<>());
                memIds.add(memId);
            }
        }

        Map<String,DynamicObject> memMap = new HashMap<>(10);
        Map<String,DynamicObject> viewPointMap = new HashMap<>(10);

        String selectFields = "id,name,number";

        for(Map.Entry<String,Set<Long>> entry:idMap.entrySet()){
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields, new QFilter[]{new QFilter("id","in",entry.getValue())});
            for(DynamicObject obj:memColl){
                // Keys take the form "entity|id". For example, member 5 of entity X is stored
                // under "X|5".
                memMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
            }
        }

        for(Map.Entry<String,Set<Long>> entry:idViewPointMap.entrySet()){
            DynamicObjectCollection memColl = QueryServiceHelper.query(entry.getKey(),selectFields, new QFilter[]{new QFilter("id","in",entry.getValue())});
            for(DynamicObject obj:memColl){
                viewPointMap.put(entry.getKey()+"|"+obj.getLong("id"), obj);
            }
        }

        // The maps are placed in the thread cache under "dim-mem" and "dim-mem-viewpoint" for the
        // duration of the loop that builds each TemplateModel, and they are removed after the
        // loop.
        ThreadCache.put("dim-mem", memMap);
        ThreadCache.put("dim-mem-viewpoint", viewPointMap);

        for(DynamicObject d:dynas){
            TemplateModel t = new TemplateModel();
            t.loadDynaObj2Model(d);
            t.setUsage(d.getString("usage"));
            templates.add(t);
        }
        ThreadCache.remove("dim-mem");
        ThreadCache.remove("dim-mem-viewpoint");
        return templates;
    }

    public static Map<Long, Set<Long>> queryDistributeCollectionByModelIdForExcel(Object modelId, Set<Long> orgIds) {
        // Only templates of the model with status "1" are read, through the cache-backed loader.
        Collection<DynamicObject> templateCollections = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
                "id, number, versionnumber", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("status","=","1")}).values();
        // The version filter runs on the collection before ids are taken, so only the templates it
        // keeps are used.
        TemplateUtil.filterVersionTemplateTree(templateCollections);
        Set<Long> templateCollectionsIds = templateCollections.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

        //组织id转成基础组织id
        Map<Long, Long> baseOrgIdMap = TreeStructureServiceHelper.getEntityBaseMemberIds(orgIds);
        // Incoming org ids are replaced by their base member ids, and ids that share a base are
        // merged.
        orgIds = new HashSet<>(baseOrgIdMap.values());
        // modelId must be a Long, since it is cast directly.
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense((Long) modelId, templateCollectionsIds, orgIds);
    }

}
