/*
 * Manages adjustment layout configuration and per-user adjustment settings.
 * fillBackManualLayoutAdjustModel fills an in-memory adjust model's common and spread entries,
 * taking them either from a serialized template or from the manual function's default layout.
 * batchApplyDefaultLayoutSetting rewrites the stored commembentry and spreadmembentry rows of
 * adjustment headers to follow a function's default layout. Layout schemes and the
 * function-to-layout defaults sit in the common cache under model-keyed names until
 * clearLayoutSetSchemeCache drops them. User settings live in bcm_adjustuserconfig rows keyed by
 * user and model; queryUserAuditConfig parses their audit JSON and caches the result per thread.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.scheme.AdjustLayoutSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.adjust.AuditConfig;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 工作差异调整配置工具类
 */
public class AdjustUserConfigHelper {

    /**
     * 将模板中的布局配置和成员配置回填到工作差异调整变更布局侧边栏中
     */
    public static void fillBackManualLayoutAdjustModel(long modelId, AdjustModel adjust, String defautSpread) {
        // Insertion-ordered collections, so entry sequences follow the order of the template or
        // scheme.
        Map<Long, Long> commonDimMemMap = new LinkedHashMap<>(16);
        Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);
        if(StringUtils.isNotEmpty(defautSpread)){
            AdjustModel templateModel = (AdjustModel) ObjectSerialUtil.deSerializedBytes(defautSpread);
            templateModel.getCommDimensionEntries().forEach(entry->{
                // A template common entry with no member is recorded with member id 0.
                commonDimMemMap.put(entry.getDimension().getId(), entry.getMember() == null ? 0L : entry.getMember().getId());
            });
            templateModel.getSpreadDimensionEntries().forEach(entry->{
                spreadDimMemSet.add(entry.getDimension().getId());
            });
        }else{
            // If the manual function has no configured default, the model's built-in default
            // layout for the adjustment's permission class is used.
            AdjustLayoutSetScheme defaultLayoutSetScheme = searchDefaultLayoutSettingByFunc(AdjustFunctionTypeEnum.FUNC_MANUAL, modelId);
            if(defaultLayoutSetScheme == null){
                defaultLayoutSetScheme = AdjustLayoutSetScheme.getDefaultLayoutScheme(modelId, adjust.getPermClass());
            }
            commonDimMemMap.putAll(defaultLayoutSetScheme.getCommonDimMemMap());
            spreadDimMemSet.addAll(defaultLayoutSetScheme.getSpreadDimMemSet());
        }
        String modelNum = MemberReader.findModelNumberById(modelId);
        // One counter numbers both lists, so with 3 common and 2 spread dimensions the common
        // entries get 1–3 and the spread entries get 4–5.
        int dseq = 1;
        for(Map.Entry<Long,Long> detailScheme : commonDimMemMap.entrySet()){

            CommDimensionEntry commonViewentry = new CommDimensionEntry(adjust);
            commonViewentry.setSeq(dseq++);

            Dimension dim = buildDimensionById(modelId, detailScheme.getKey());
            Long memId = detailScheme.getValue();
            commonViewentry.setDimension(dim);
            // For Process, an empty business type is derived from the adjustment's process.
            // Otherwise the business type wins: its process member replaces the layout member, and
            // the adjustment's process is overwritten to match.
            if("Process".equals(dim.getNumber())){
                if(StringUtils.isEmpty(adjust.getBussnesstype())) {
                    BusinessTypeEnum buss = BusinessTypeEnum.searchByProcessNumber(adjust.getProcess());
                    if(buss != null) {
                        adjust.setBussnesstype(buss.getName());
                    }
                } else {
                    BusinessTypeEnum buss = BusinessTypeEnum.searchByName(adjust.getBussnesstype());
                    if(buss != null) {
                        memId = BcmThreadCache.findMemberByNum(modelNum,"Process",buss.getProcessNumber()).getId();
                        adjust.setProcess(buss.getProcessNumber());
                    }
                }
            }else if("Scenario".equals(dim.getNumber())){
                // Scenario, Year and Period always take their members from the adjustment itself,
                // not from the layout.
                memId = adjust.getScenarioId();
            }else if("Year".equals(dim.getNumber())){
                memId = adjust.getYearId();
            }else if("Period".equals(dim.getNumber())){
                memId = adjust.getPeriodId();
            }else if("AuditTrail".equals(dim.getNumber())){
                // For AuditTrail the flow is reversed: the adjustment takes the layout's member.
                adjust.setAudittrail(memId);
            }
            // If the member id is not found in the dimension, the entry keeps its dimension with
            // no member.
            Member member = buildMemberById(modelId, dim.getNumber(), memId);
            if(member != null){
                commonViewentry.setDimension(dim);
                commonViewentry.setMember(member);
            }

            // The entry number is the dimension's member entity number.
            commonViewentry.setNumber(dim.getMemberEntityNumber());

            adjust.getCommDimensionEntries().add(commonViewentry);
        }

        for(Long dimId : spreadDimMemSet){
            SpreadDimensionEntry spreadViewentry = new SpreadDimensionEntry(adjust);
            spreadViewentry.setSeq(dseq++);

            Dimension dim = buildDimensionById(modelId, dimId);
            spreadViewentry.setDimension(dim);
            spreadViewentry.setNumber(dim.getMemberEntityNumber());

            adjust.getSpreadDimensionEntries().add(spreadViewentry);
        }
    }

    private static Dimension buildDimensionById(long modelId, long dimId) {
        // The scheme is loaded once per model and thread through ThreadCache. A dimension id
        // missing from the scheme raises a business exception instead of returning a partial
        // entry.
        kd.fi.bcm.business.scheme.Dimension dimension = ((SchemeContext) ThreadCache.get("buildDimensionById_"+modelId, ()-> SchemeContext.getInstance(modelId))).getDimensionById(dimId);
        if(dimension == null){
            throw new KDBizException(ResManager.loadKDString("根据主键无法找到维度信息，请检查数据完整性。", "AdjustUserConfigHelper_1", "fi-bcm-business", new Object[0]));
        }
        Dimension dim = new Dimension();
        dim.setId(dimId);
        dim.setNumber(dimension.getNumber());
        dim.setName(dimension.getName());
        dim.setDataEntityNumber(dimension.getEntity());
        dim.setMemberEntityNumber(dimension.getMembermodel());
        dim.setFieldmapped(dimension.getFieldmapped());
        return dim;
    }
    private static Member buildMemberById(long modelId, String dimNum, long memId) {
        IDNumberTreeNode memeNode = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId), dimNum, memId);
        // Returns null when the tree lookup yields the not-found sentinel node.
        if(memeNode == IDNumberTreeNode.NotFoundTreeNode){
            return null;
        }
        Member member = new Member();
        member.setId(memeNode.getId());
        member.setNumber(memeNode.getNumber());
        member.setName(memeNode.getName());
        return member;
    }

    /**
     * 获取业务类型并应用对应的默认布局配置
     */
    public static void applyDefaultLayoutSetting(AdjustFunctionTypeEnum function,Long modelId, DynamicObject adjust, Collection<DynamicObject> adjust2Entrys) {
        // Wraps the single header and its entries as a one-item batch keyed by the header's id.
        batchApplyDefaultLayoutSetting(function,modelId,Collections.singleton(adjust), MapInitHelper.ofMap(adjust.getLong("id"),adjust2Entrys));
    }

    /**
     * 获取业务类型并应用对应的默认布局配置
     */
    public static void batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum function,Long modelId, Collection<DynamicObject> adjustList,Map<Long,? extends Collection<DynamicObject>> adjust2EntryMap) {
        // The default scheme is cached per thread by model and function. Without a default layout
        // for the function, no header is changed.
        AdjustLayoutSetScheme defaultLayoutSetScheme = (AdjustLayoutSetScheme) BcmThreadCache.get("batchApplyDefaultLayoutSetting", modelId, function, () -> AdjustUserConfigHelper.searchDefaultLayoutSettingByFunc(function, modelId));
        if(defaultLayoutSetScheme ==null ) {
            return;
        }
        SchemeContext dimSet = SchemeContext.getInstance(modelId);

        Map<Long, Long> commonDimMemMap = defaultLayoutSetScheme.getCommonDimMemMap();
        Set<Long> spreadDimMemList = defaultLayoutSetScheme.getSpreadDimMemSet();
        for (DynamicObject head : adjustList) {
            long adjustId = head.getLong("id");
            Collection<DynamicObject>  entrys= adjust2EntryMap.get(adjustId);
            // Headers without entry rows are skipped, because the entries decide whether a spread
            // dimension can become common.
            if(CollectionUtil.isEmpty(entrys)){
                continue;
            }
            DynamicObjectCollection comMembEntrys = head.getDynamicObjectCollection("commembentry");
            DynamicObjectCollection spreadMembEntrys = head.getDynamicObjectCollection("spreadmembentry");
            // Existing rows are indexed by dimension id before the collections are cleared; toMap
            // throws IllegalStateException if a dimension occurs twice in one collection.
            Map<Long, DynamicObject> comDim2ConfigMap = comMembEntrys.stream().collect(Collectors.toMap(p -> p.getLong("comdimension"), p -> p));
            Map<Long, DynamicObject> spreadDim2ConfigMap = spreadMembEntrys.stream().collect(Collectors.toMap(p -> p.getLong("spreaddimension"), p -> p));

            // Clearing after indexing lets old values survive in the maps while the rows are
            // rebuilt in layout order.
            comMembEntrys.clear();
            int i = 1;
            // 公共维度成员
            for (Map.Entry<Long, Long> configEntry : commonDimMemMap.entrySet()) {
                DynamicObject config;
                // Removing from the map marks the dimension as handled; an existing common row is
                // copied below with a new sequence.
                if((config = comDim2ConfigMap.remove(configEntry.getKey())) == null){
                    kd.fi.bcm.business.scheme.Dimension dimension = dimSet.getDimensionById(configEntry.getKey());
                    if(dimension != null){
                        // The layout wants this dimension common, but the header had no common row
                        // for it, so the entry rows decide. Only the first entry's value is
                        // compared against the rest.
                        DynamicObject entry = entrys.iterator().next();
                        IDataEntityProperty property = entry.getDataEntityType().getProperties().get(dimension.getFieldmapped());
                        Long pkId =  (Long)property.getValueFast(entry);
                        // If three entries all hold entity id 101, a common row with member 101 is
                        // created. If any entry differs, the dimension stays in
                        // spreadDim2ConfigMap and is re-added as spread below.
                        if( entrys.parallelStream().allMatch(entry1 -> pkId.equals(property.getValueFast(entry1))) ) {
                            // 所有分录在该维度上取值相同时，将其由展开维度转为公共维度
                            DynamicObject spreadConfig = spreadDim2ConfigMap.remove(configEntry.getKey());
                            // A common row is created only when the header already had the
                            // dimension as spread; otherwise nothing is added for it.
                            if(spreadConfig!= null) {
                                config = comMembEntrys.addNew();
                                config.set("commembid",pkId);
                                config.set("comdimension",spreadConfig.get("spreaddimension"));
                                config.set("comentitysign",spreadConfig.getString("spreadentitysign"));
                                config.set("seq",i++);
                            }
                        }
                    }
                }else{
                    DynamicObject newConfig = comMembEntrys.addNew();
                    newConfig.set("commembid",config.get("commembid"));
                    newConfig.set("comdimension",config.get("comdimension"));
                    newConfig.set("comentitysign",config.get("comentitysign"));
                    newConfig.set("seq",i++);
                }
            }

            // 从数据维度中移除当前spread维度
            spreadMembEntrys.clear();
            // Sequence numbers continue from the common rows. Removing each layout spread
            // dimension from both maps keeps the later loops from adding it twice.
            for (Long dimId : spreadDimMemList) {
                comDim2ConfigMap.remove(dimId);
                spreadDim2ConfigMap.remove(dimId);
                kd.fi.bcm.business.scheme.Dimension dimension;
                if ((dimension = dimSet.getDimensionById(dimId)) != null) {
                    DynamicObject config = spreadMembEntrys.addNew();
                    config.set("spreaddimension",dimension.getId());
                    config.set("spreadentitysign",dimension.getMembermodel());
                    config.set("seq",i++);
                }
            }
            // Spread dimensions that the layout does not place stay spread.
            for (Map.Entry<Long, DynamicObject> spreadDimEntry : spreadDim2ConfigMap.entrySet()) {
                kd.fi.bcm.business.scheme.Dimension dimension;
                if ((dimension = dimSet.getDimensionById(spreadDimEntry.getKey())) != null) {
                    DynamicObject config = spreadMembEntrys.addNew();
                    config.set("spreaddimension",dimension.getId());
                    config.set("spreadentitysign",dimension.getMembermodel());
                    config.set("seq",i++);
                }
            }
            // Common rows whose dimension the layout lists nowhere are demoted to spread. For
            // example, 2 common rows, 1 layout spread dimension and 1 leftover end up with seq 1,
            // 2, 3 and 4.
            for (Map.Entry<Long, DynamicObject> comDimEntry : comDim2ConfigMap.entrySet()) {
                kd.fi.bcm.business.scheme.Dimension dimension;
                if ((dimension = dimSet.getDimensionById(comDimEntry.getKey())) != null) {
                    DynamicObject config = spreadMembEntrys.addNew();
                    config.set("spreaddimension",dimension.getId());
                    config.set("spreadentitysign",dimension.getMembermodel());
                    config.set("seq",i++);
                }
            }

            /* 清除多余的Json数据 **/
            head.set("data",null);
            // Both serialized fields are cleared only after the entry rows are rebuilt.
            head.set("spreadjson",null);
        }
    }

    public static AdjustLayoutSetScheme searchDefaultLayoutSettingByFunc(AdjustFunctionTypeEnum function,Long modelId) {
        Map<String, Long> func2layIdMap = queryLayoutDefaultSetMap(modelId);
        AdjustLayoutSetScheme defaultLayoutSetScheme = null;
        Long defaultLayoutSetId;
        // Returns null when the function has no valid default layout id, or when that id matches
        // no loaded scheme.
        if(LongUtil.isvalidLong(defaultLayoutSetId = func2layIdMap.get(function.getType()))){
            defaultLayoutSetScheme = queryLayoutSetSchemes(modelId).get(defaultLayoutSetId);
        }
        return defaultLayoutSetScheme;
    }

    public static Map<String,Long> queryLayoutDefaultSetMap(Long modelId) {
        // Loaded once per model into the shared common cache; if several rows share a function,
        // the last one read wins.
        return (Map) GlobalCacheServiceHelper.getCommonCache().getOrLoad("DefaultLayoutSet_" + modelId, ()->{
            Map<String,Long> tmp = new HashMap<>();
            try (DataSet ds = QueryServiceHelper.queryDataSet("refresh", "bcm_pagelayoutdefset", "function,layout", new QFBuilder("model", "=", modelId ).toArray(),
                    null)) {
                ds.forEachRemaining(row -> tmp.put(row.getString("function"),row.getLong("layout")));
            }
            return tmp;
        });
    }

    public static Map<Long,AdjustLayoutSetScheme> queryLayoutSetSchemes(Long modelId) {
        return (Map) GlobalCacheServiceHelper.getCommonCache().getOrLoad("LayoutSetScheme_" + modelId, ()->{
            // Loads every layout scheme of the model in one query, keyed by scheme id.
            DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_adjustpagelayoutset", "id,name,number,dimset.iscommonview,dimset.dimension,dimset.memeid,model", new QFBuilder("model", "=", modelId).toArray());
            Map<Long,AdjustLayoutSetScheme> tmp = new HashMap<>(schemes.length);
            for (DynamicObject scheme : schemes) {
                tmp.put(scheme.getLong("id"), new AdjustLayoutSetScheme(scheme));
            }
            return tmp;
        });
    }

    /**
     * 清理指定模型的配置方案缓存
     */
    public static void clearLayoutSetSchemeCache(Long modelId) {
        // Invalidates both cached maps together, so after layout or default changes the next
        // lookup reloads both from the database.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[]{"LayoutSetScheme_" + modelId, "DefaultLayoutSet_"+ modelId});
    }

    /**
     * 获取指定用户的工作差异调整审核配置信息
     */
    public static AuditConfig queryUserAuditConfig(Long modelId) {
        // Uses the current request's user, so each user gets their own cached configuration.
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        // Cached per thread under "modelId-userId", so the row is read and parsed at most once per
        // thread and key.
        return (AuditConfig) ThreadCache.get(String.join("-", modelId.toString(), userId.toString()), () ->{
            AuditConfig auditConfig = new AuditConfig(modelId, userId);
            DynamicObject userConfig = queryAdjustUserConfig(modelId, userId, "id,auditconfig");
            // A missing row or blank audit JSON produces generated default items; otherwise the
            // JSON array is parsed into items.
            if(userConfig == null || userConfig.getString("auditconfig") == null || userConfig.getString("auditconfig").trim().isEmpty()){
                auditConfig.genDefaultConfigItem();
            }else{
                List<AuditConfig.operationConfigItem> auditConfigList = JSON.parseArray(
                    userConfig.getString("auditconfig"), AuditConfig.operationConfigItem.class);
                auditConfig.setAuditConfig(auditConfigList);
            }
            return auditConfig;
        });
    }

    /**
     * 获取指定用户的工作差异调整审核配置信息中的某个配置项
     */
    public static AuditConfig.operationConfigItem queryUserAuditConfigItem(Long modelId, String type){
        AuditConfig auditConfig = queryUserAuditConfig(modelId);
        Optional<AuditConfig.operationConfigItem> optional = auditConfig.getAuditConfig()
            .stream()
            .filter(e -> e.getType().equals(type))
            .findFirst();
        // A type with no configured item gets a new item with both flags false.
        return optional.orElseGet(() -> new AuditConfig.operationConfigItem(type, false, false));
    }

    /**
     * 指定用户是否配置了工作差异调整配置
     */
    public static boolean existsConfig(Long modelId,Long userId){
        return QueryServiceHelper.exists("bcm_adjustuserconfig", new QFilter[]{
            new QFilter("user", "=", userId),
            new QFilter("model","=",modelId)
        });
    }


    /**
     * 新增或修改指定用户的工作差异调整配置信息
     */
    public static void addOrUpdateAdjustConfig(Long modelId,Long userId,Map<String,Object> param) {
        // The existence check runs first, so the load below is expected to return at least one
        // row; only the first row is updated.
        if (existsConfig(modelId, userId)) {
            // 存在则更新
            DynamicObject config = BusinessDataServiceHelper.load("bcm_adjustuserconfig",
                    "model,user,adjustexportplan,auditconfig",
                    new QFilter[]{
                        new QFilter("user", "=", userId),
                        new QFilter("model", "=", modelId)})[0];
            // Each map key is used directly as a field name of the configuration row.
            param.forEach(config::set);
            SaveServiceHelper.save(new DynamicObject[]{config});
        } else {
            // 不存在则新增
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_adjustuserconfig");
            // The user is set before the parameters and the model after them, so a "user" key in
            // param overrides userId while a "model" key is always replaced by modelId.
            config.set("user", userId);
            param.forEach(config::set);
            config.set("model",modelId);
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }

    /**
     * 删除指定用户的工作差异调整配置信息中指定字段
     */
    public static void deleteAdjustConfigField(Long modelId,String ... fieldKey) {
        // Acts for the current request user; nothing happens when that user has no row for the
        // model.
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        if(existsConfig(modelId, userId)){
            DynamicObject config = BusinessDataServiceHelper.load("bcm_adjustuserconfig",
                "model,user,adjustexportplan,auditconfig",
                new QFilter[]{
                    new QFilter("user", "=", userId),
                    new QFilter("model", "=", modelId)})[0];
            Arrays.stream(fieldKey).forEach(k->{
                // Each named field is set to null and the row is saved, not deleted.
                config.set(k, null);
            });
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }

    /**
     * 获取指定条件的配置信息
     */
    public static DynamicObject queryAdjustUserConfig(Long modelId,Long userId,String selectFields){
        // Returns a lightweight row with only the requested fields; queryUserAuditConfig treats a
        // null result as no configuration.
        return QueryServiceHelper.queryOne("bcm_adjustuserconfig",selectFields, new QFilter[]{
            new QFilter("user", "=", userId),
            new QFilter("model", "=", modelId)});
    }
}
