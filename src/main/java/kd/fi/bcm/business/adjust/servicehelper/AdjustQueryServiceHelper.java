/*
 * Finds and loads consolidation adjustment heads (bcm_rptadjust) and their entries
 * (bcm_rptadjustdata) by model, scenario, year, period and the organisations an adjustment belongs
 * to. Most org-scoped queries go through buildBelongOrgQFilterForQuery, which builds the
 * model/scenario/year/period filter plus an org condition. queryAdjustEntryDataSet then runs it
 * against entries, or queryAdjustElimDataSet runs it against heads. The "Fast" variants first call
 * isUseNewRefreshType. When the model parameter is on, that call also runs a one-time repair of
 * head belong-org lists per scenario/year/period, guarded by a shared cache key and a distributed
 * lock, and the query then filters heads by belongorglist. Otherwise the Fast variants fall back
 * to entry-level queries. The export query runs one task per year/period pair, and all tasks fill
 * one shared QueryAdjustResult.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;
import kd.fi.bcm.business.adjust.model.param.ContinueParam;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.dynamicObjectModel.ILoadStrategy;
import kd.fi.bcm.common.dynamicObjectModel.LoadDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.LoadStrategyFactory;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

/**
 * Holds only static helpers and has no instance state. Shared state lives in the global common
 * cache (continuation settings, repair status) and in BcmThreadCache (member stubs, tree nodes).
 */
public class AdjustQueryServiceHelper {
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustQueryServiceHelper.class);

    //每组默认调整单数500
    private static final Integer DEFAULTADJUSTLIMIT = 500;
    //每组默认条目数1w
    private static final Integer DEFAULTENTRYLIMIT = 10000;

    /**
     * SQL select fragment aliased queryBelongOrg. When an entry's process number is in the
     * related-process pool, it takes the head's entity number (adjust.entity); otherwise it takes
     * the entry's own entity number. Each pool member is quoted, so a pool {A,B} yields "case when
     * process.number in ('A','B') then ... end as queryBelongOrg". Both branches are cast to
     * VARCHAR(50) so they share one type. The string is built once, when the class loads.
     */
    public static final String queryBelongOrgNumberFieldStr = new StringJoiner(" ")
            .add("case when process.number in ("
                    + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream()
                                                             .map(p -> "'" + p + "'")
                                                             .collect(Collectors.toSet())) + ")")
            .add("then CONVERT(VARCHAR(50),adjust.entity.number) else CONVERT(VARCHAR(50),entity.number) end as queryBelongOrg")
            .toString();

    /**
     * Same belong-org rule as the number fragment, but it yields the org id. Callers that key
     * results by org id read this alias with getLong.
     */
    public static final String queryBelongOrgIdFieldStr = new StringJoiner(" ")
            .add("case when process.number in ("
                    + String.join(",", OrgRelaProcessMembPool.getRelaProcessMembPool().stream()
                                                             .map(p -> "'" + p + "'")
                                                             .collect(Collectors.toSet())) + ")")
            .add("then adjust.entity else entity end as queryBelongOrg")
            .toString();

    /**
     * 查询连接设置参数
     *
     * @param modelId               模型id
     * @param isClearContinueParamCache 是否清除连续调整参数缓存，true清除，false不清除
     */
    public static ContinueParam getContinueParam(long modelId, boolean isClearContinueParamCache) {
        // The same key serves as the cache entry and as the distributed lock name, so creation and
        // caching of a model's setting are tied together.
        final String cacheKey = "getContinueParam_" + modelId;
        //增加是否清除缓存的开关
        if (isClearContinueParamCache) {
            // Dropping the entry makes the getOrLoad below run its loader again, so the setting is
            // reread from the database.
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey(cacheKey);
        }

        // The loader runs only on a cache miss, and the ContinueParam it returns is what gets
        // cached for this model.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            Object[] pkIds = QueryServiceHelper.queryPrimaryKeys("bcm_continuesetting", qfBuilder.toArray(), null, 1).toArray();
            // No setting row exists yet. A single row is created under a distributed lock so that
            // concurrent callers do not each insert one.
            if (pkIds.length == 0) {
                try (DLock dc = DLock.create(cacheKey, cacheKey)) {
                    // Waits up to 60000 ms for the lock. If it is not acquired, pkIds stays empty
                    // and a ContinueParam built from null is returned and cached.
                    if (dc.tryLock(60 * 1000)) {
                        try {
                            // Re-queries inside the lock because another holder may have created
                            // the row while this caller was waiting.
                            pkIds = QueryServiceHelper.queryPrimaryKeys("bcm_continuesetting", qfBuilder.toArray(), null, 1).toArray();
                            if (pkIds.length == 0) {
                                DynamicObject paramSetting = BusinessDataServiceHelper.newDynamicObject("bcm_continuesetting");
                                paramSetting.set("model", modelId);
                                // The new row's isreplaceorgcode is seeded from the model's CM040
                                // boolean parameter as "1" or "0", and linkcreatetype is seeded
                                // from the model's continue type.
                                paramSetting.set("isreplaceorgcode", ConfigServiceHelper.getBoolParam(modelId, "CM040") ? "1" : "0");
                                paramSetting.set("linkcreatetype", ConfigServiceHelper.getAdjustContinueType(modelId));
                                SaveServiceHelper.save(new DynamicObject[]{paramSetting});
                                // The id is taken from the saved object so that the shared load
                                // below handles new and existing rows alike.
                                pkIds = new Object[]{paramSetting.getLong("id")};
                            }
                        } finally {
                            dc.unlock();
                        }
                    }
                }
            }
            // The primary-key query is limited to one row, so only the first loaded object is
            // used.
            return pkIds.length == 0 ? new ContinueParam(null) : new ContinueParam(BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType("bcm_continuesetting"))[0]);
        });
    }

    /**
     * @param modelNum   模型编号
     * @param entityName bcm_entitymembertree,bcm_scenemembertree,bcm_fymembertree,bcm_periodmembertree,bcm_audittrialmembertree
     * @param memeId     memberId
     */
    public static DynamicObject loadSingle(String modelNum, String entityName, Long memeId) {
        // Cached per thread by entity name and member id. The result is an in-memory stub filled
        // from the member tree, not a database load. Only id and number are set, plus longnumber
        // for entity members. For an entity name not listed below, only id is set.
        return BcmThreadCache.get("loadSingle", entityName, memeId, () -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
            dy.set("id", memeId);
            if ("bcm_entitymembertree".equals(entityName)) {
                IDNumberTreeNode orgNode = BcmThreadCache.findNodeById(modelNum, "Entity", memeId);
                dy.set("number", orgNode.getNumber());
                dy.set("longnumber", orgNode.getLongNumber());
            } else if ("bcm_scenemembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Scenario", memeId).getNumber());
            } else if ("bcm_fymembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Year", memeId).getNumber());
            } else if ("bcm_periodmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "Period", memeId).getNumber());
            } else if ("bcm_audittrialmembertree".equals(entityName)) {
                dy.set("number", BcmThreadCache.findNodeById(modelNum, "AuditTrail", memeId).getNumber());
            }
            return dy;
        });
    }

    /**
     * Runs one task per year/period pair through ThreadPoolService and then returns the shared
     * result. Each task builds an org scope, maps adjustments to belong orgs, filters by
     * permission, loads heads, and attaches an entry DataSet under its own year_period key.
     */
    public static QueryAdjustResult queryDataForExport(QueryAdjustParam param) {
        String modelIdStr = param.getModelId() + "";
        String modelNum = MemberReader.findModelNumberById(param.getModelId());
        boolean isAdmin = PermissionServiceImpl.getInstance(param.getModelId()).isAdmin();
        Long orgDimId = MemberReader.getDimensionIdByNum(param.getModelId(), "Entity");
        SchemeContext ctx = new SchemeContext(param.getModelId());
        Dimension entityDim = ctx.getDimensionByNumber("Entity");
        // Shared by every task. Each task writes only under its own fy2PeriodKey, so pairs do not
        // overwrite each other.
        final QueryAdjustResult result = new QueryAdjustResult();
        final QueryOrgRange orgRange = param.getOrgRange();
        ThreadPoolService.runInWaiting4AdjustChildTaskThread(param.getFyPeriodPairs().stream()
                .map(fyPeriodPair -> (IRunner) () -> {
                    IDNumberTreeNode year = MemberReader.findFyMemberById(modelNum, fyPeriodPair.p1);
                    IDNumberTreeNode period = MemberReader.findPeriodMemberById(modelNum, fyPeriodPair.p2);
                    // For example, year number Y1 and period number P3 give the key "Y1_P3", which
                    // keys heads, entries and errors in the result.
                    String fy2PeriodKey = year.getNumber() + "_" + period.getNumber();
                    try {
                        //1. earlier filter belong org scope
                        Set<Long> orgScope = new HashSet<>(16);
                        // Used only for non-custom ranges, to keep descendants that are effective
                        // in the merge structure for this scenario, year and period.
                        FilterOrgStructParam filterParam = new FilterOrgStructParam(param.getModelId(), param.getSceneId(), year.getNumber(), period.getId());
                        for (Pair<Long, Integer> pair : orgRange.getRangeItems()) {
                            // Custom ranges are expanded directly by the defined-range query, with
                            // no merge-structure filtering.
                            if (orgRange.isCustom()) {
                                orgScope.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityDim.getEntity(), pair.p1, pair.p2, modelIdStr, null));
                            } else {
                                // Range value 10 is treated as the member itself only, so no
                                // descendants are queried.
                                if (pair.p2.intValue() == RangeEnum.VALUE_10.getValue()) {
                                    orgScope.add(pair.p1);
                                } else {
                                    Set<Long> childRange = QueryMemberDetailsHelper.queryMemberIdsByRange(entityDim.getEntity(), pair.p1, pair.p2, modelIdStr, DetailTypeEnum.MEMBERPERM);
                                    // The range root is always kept if the range query returned
                                    // it. Only the other members pass through the effectiveness
                                    // filter. For example, root 100 with children {101,102}, of
                                    // which only 101 is effective, gives the scope {100,101}.
                                    if (childRange.remove(pair.p1)) {
                                        orgScope.add(pair.p1);
                                    }
                                    orgScope.addAll(EntityVersioningUtil.filterEffectiveOrgByMergeStruct(filterParam, childRange).keySet());
                                }
                            }
                        }
                        // Non-admins keep only the scope members they can read or write in the
                        // entity dimension.
                        if (!isAdmin) orgScope = PermissionServiceImpl.getInstance(param.getModelId())
                                .matchReadOrWritePermMembers(orgDimId, "bcm_entitymembertree", orgScope);
                        //2. to grouping org  by adjust
                        HashMultimap<Long, String> pk2BelongOrg = HashMultimap.create();
                        if (param.getAdjustIds() != null && !param.getAdjustIds().isEmpty()) {
                            final Set<Long> finalOrgScope = orgScope;
                            // Explicit adjustment ids are queried 5000 at a time, so each IN list
                            // stays bounded. Each batch is still restricted to the org scope.
                            BatchProcessHelper.batchConsume(new ArrayList<>(param.getAdjustIds()), 5000, sublist -> {
                                try (DataSet ds = queryAdjustEntryByBelongOrg(param.getModelId(), param.getSceneId(), year.getId(), period.getId(), finalOrgScope, Collections.singleton(queryBelongOrgNumberFieldStr), Collections.singletonList(new QFilter("adjust", "in", sublist)), null, false)) {
                                    // A HashMultimap keeps each belong org once per adjustment,
                                    // even when many entries of that adjustment map to the same
                                    // org.
                                    ds.forEachRemaining(row -> pk2BelongOrg.put(row.getLong("adjust"), row.getString("queryBelongOrg")));
                                }
                            });
                        } else {
                            // Without explicit ids, every adjustment that has entries in the org
                            // scope for this period is collected.
                            try (DataSet ds = queryAdjustEntryByBelongOrg(param.getModelId(), param.getSceneId(), year.getId(), period.getId(), orgScope, Collections.singleton(queryBelongOrgNumberFieldStr), null, null, false)) {
                                ds.forEachRemaining(row -> pk2BelongOrg.put(row.getLong("adjust"), row.getString("queryBelongOrg")));
                            }
                        }
                        //3. adjust data set
                        QFBuilder adjustBuilder = new QFBuilder();
                        if (!isAdmin) {
                            //filter data permission
                            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_rptadjust", param.getModelId() + "", RequestContext.getOrCreate().getUserId(), new ArrayList(pk2BelongOrg.keySet()));
                            List<Long> noPermList = map.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
                            // removeAll drops an adjustment with all of its belong orgs, so
                            // adjustments in the no-permission class never reach the head query.
                            noPermList.forEach(pk2BelongOrg::removeAll);

                            ArrayListMultimap<String, Long> catalogPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_templatecatalog", modelIdStr, RequestContext.getOrCreate().getUserId(), new ArrayList(pk2BelongOrg.keySet()));
                            // The no-permission list from the catalog permission map becomes a
                            // "not in" condition on the head's template catalog.
                            adjustBuilder.add("templatecatalog", "not in", catalogPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
                        }
                        adjustBuilder.add("id", "in", pk2BelongOrg.keySet());
                        if (!CollectionUtil.isEmpty(param.getAdjStatus()))
                            adjustBuilder.and("status", "in", param.getAdjStatus());
                        // Link-generated heads are excluded unless the caller asked to include
                        // links. Entries get the matching exclusion below.
                        if (!param.isIncludeLink())
                            adjustBuilder.and("sourcetype", "!=", ElimRptAdjSourceTypeEnum.LINK.getValue() + "");
                        Set<String> headFieldList = new HashSet<>(param.getHeadFields());
                        // id is always selected because it is the key that populate uses to join a
                        // head with its belong orgs.
                        headFieldList.add("id");
                        List<IDynamicObjectModel> datas = loadDataFromDB(AdjustLoadTypeEnum.DataSetRow, "bcm_rptadjust", String.join(",", headFieldList), adjustBuilder.toArray(), param.getOrderBy());
                        datas.forEach(adjust ->
                                result.populate(fy2PeriodKey, pk2BelongOrg.get(adjust.getLong("id")), adjust));

                        // Entries are queried only for heads that survived every head filter for
                        // this period key.
                        QFBuilder entryBuilder = new QFBuilder("adjust", "in", result.getAdjustPkSet(fy2PeriodKey));
                        if (!param.isIncludeLink()) {
                            entryBuilder.add("entrysource", "not in", EntrySourceEnum.getLinkListToString());
                        }

                        Set<String> entryFieldList = new HashSet<>(param.getEntryFields());
                        // Every dimension contributes its id, number and name, so each exported
                        // entry row carries full member information whatever entry fields were
                        // requested.
                        for (Dimension dim : ctx.getDimensions()) {
                            entryFieldList.add(dim.getFieldmapped() + ".id");
                            entryFieldList.add(dim.getFieldmapped() + ".number");
                            entryFieldList.add(dim.getFieldmapped() + ".name");
                        }
                        // Ordered by show sequence, group number and detail sequence. The DataSet
                        // is not closed here; it is handed to the result.
                        DataSet ds = queryAdjustEntryDataSet(entryFieldList, entryBuilder, "showseq asc,groupnum asc,dseq asc", -1);
                        result.cacheEntryDataSet(fy2PeriodKey, ds);
                    } catch (Throwable t) {
                        // A failure is recorded under this pair's key only, so the other
                        // year/period tasks still complete.
                        result.populateErrorLog(fy2PeriodKey, AdjustmentServiceHelper.toString_Adj(t));
                    }
                }).toArray(IRunner[]::new));
        return result;
    }

    public static AdjustDataBean<IDynamicObjectModel> buildAdjustDataBean(DynamicObject head, Collection<DynamicObject> entries) {
        // Wraps the head and each entry in LoadDynamicModel, keeping the entry order of the given
        // collection.
        return new AdjustDataBean<>(new LoadDynamicModel(head), entries.stream().map(LoadDynamicModel::new).collect(Collectors.toList()));
    }

    /**
     * 查询调整数据（全查询）
     * @param queryParam    查询参数
     * @param pkIds         主键
     * @param isIncludeSpiltLink 是否查询分割数据
     * @param isIncludeEntries 是否查询调整分录
     */
    public static Map<Long, AdjustDataBean<IDynamicObjectModel>> loadAdjustDataBeans(AdjustQueryParam queryParam, Collection<Long> pkIds, boolean isIncludeSpiltLink, boolean isIncludeEntries) {
        // Delegates with no extra entry filter.
        return loadAdjustDataBeans(queryParam, pkIds, null, isIncludeSpiltLink, isIncludeEntries);
    }

    /**
     * 查询调整数据
     * @param queryParam    查询参数
     * @param pkIds         主键
     * @param entryQFBuilder  条目过滤条件
     * @param isIncludeSpiltLink 是否查询分割数据
     * @param isIncludeEntries 是否查询调整分录
     */
    public static Map<Long, AdjustDataBean<IDynamicObjectModel>> loadAdjustDataBeans(AdjustQueryParam queryParam, Collection<Long> pkIds,
                                                                                     QFBuilder entryQFBuilder,
                                                                                     boolean isIncludeSpiltLink, boolean isIncludeEntries) {
        // The map is keyed by head id. It may end up holding more heads than pkIds when
        // split-linked heads are included.
        Map<Long, AdjustDataBean<IDynamicObjectModel>> queryResultMap = new HashMap<>(pkIds.size());
        QFBuilder qfBuilder = new QFBuilder("id", "in", pkIds);
        if(isIncludeSpiltLink){
            // Also loads heads whose linkagelinksource is one of the given ids. These come back as
            // separate beans under their own ids.
            qfBuilder.or("linkagelinksource", "in", pkIds);
        }
        List<IDynamicObjectModel> headLoadDatas = loadByStrategy(queryParam.getAdjustLoadType(), "bcm_rptadjust", queryParam.getHeadProperty(), qfBuilder.toArray(), null);
        // Each bean starts with null entries. Entries, when requested, are attached below through
        // addEntry.
        headLoadDatas.forEach(head -> queryResultMap.put(head.getLong("id"), new AdjustDataBean<>(head, null)));
        if (isIncludeEntries) {
            // Entries are queried for every loaded head, including split-linked ones, not just the
            // ids passed in.
            QFBuilder entryBuilder = new QFBuilder("adjust", "in", queryResultMap.keySet());
            if (entryQFBuilder != null) {
                // Caller-supplied entry conditions are added to the adjust-id condition.
                entryBuilder.add(entryQFBuilder.toList());
            }
            Set<String> entryProperties = queryParam.getEntryProperty();
            // adjust must be selected, because it is the only way to route each entry back to its
            // head bean.
            entryProperties.add("adjust");
            List<IDynamicObjectModel> entryLoadDatas = loadByStrategy(queryParam.getEntryLoadType(), "bcm_rptadjustdata", entryProperties, entryBuilder.toArray(), null);
            entryLoadDatas.forEach(entry -> {
                AdjustDataBean<IDynamicObjectModel> bean = queryResultMap.get(entry.getBaseDataId("adjust"));
                // Entries whose head is not in the map are skipped.
                if (bean != null) {
                    bean.addEntry(entry);
                }
            });
        }
        return queryResultMap;
    }


    /**
     * 按加载策略查询数据
     */
    public static List<IDynamicObjectModel> loadByStrategy(AdjustLoadTypeEnum loadType, String entityName,
                                                           Set<String> selectProperties, QFilter[] filters, String orderBy) {
        if(CollectionUtils.isEmpty(selectProperties)){
            // An empty or null selection means every property of the entity type. This also covers
            // the immutable empty set that loadDataFromDB passes for a null string, since it is
            // replaced with a new HashSet before id is added.
            selectProperties = new HashSet<>(DynUtils.getDynamicTypeProperties(entityName));
        }
        selectProperties.add("id");
        try {
            ILoadStrategy<?> strategy = LoadStrategyFactory.getLoadStrategy(loadType);
            // An unknown load type gives an empty list with a warning instead of an exception.
            if (strategy == null) {
                LOG.warn(ResManager.loadKDString("未找到对应加载策略：","AdjustQueryServiceHelper_1","fi-bcm-business",new Object[]{}) + loadType);
                return Collections.emptyList();
            }
            return strategy.loadData(entityName, selectProperties, filters, orderBy);
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("数据加载策略执行失败，加载类型：","AdjustQueryServiceHelper_2","fi-bcm-business",new Object[]{}) + loadType, e);
            // Any failure, including from the strategy itself, is logged with the load type and
            // rethrown as KDBizException carrying the toString_Adj text.
            throw new KDBizException(AdjustmentServiceHelper.toString_Adj(e));
        }
    }

    /**
     * 根据加载类型直接从DB查询数据
     *
     * @param entityName 实体
     * @param filters    过滤条件
     * @param orderBy    排序
     * @return 数据
     */
    public static List<IDynamicObjectModel> loadDataFromDB(AdjustLoadTypeEnum loadType, String entityName, String selectProperties,
                                                           QFilter[] filters, String orderBy) {
        // Splits the comma list, drops blanks and trims, so "id, name,,number" becomes
        // {id,name,number}. A null string gives an empty set, which loadByStrategy expands to all
        // properties.
        return loadByStrategy(loadType, entityName, selectProperties == null ? Collections.emptySet(): Arrays.stream(selectProperties.split(",")).filter(p->StringUtils.isNotBlank(p)).map(p -> p.trim()).collect(Collectors.toSet()), filters, orderBy);
    }

    /**
     * 将调整单ID集合按照条目数进行分组处理
     *
     * @param pkids    调整单ID集合
     * @param forceBatch 是否根据条目数进行分组
     */
    public static List<List<Long>> batchHandlerAdjustDataList(List<Long> pkids, boolean forceBatch) {
        // Groups ids so that each group has at most the adjust limit of heads and, unless a single
        // head alone exceeds it, at most the entry limit of entries.
        List<List<Long>> result = new ArrayList<>();
        if (forceBatch && !pkids.isEmpty()) {
            // 分组的条目集合数量
            Integer defaultAdjustLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultAdjustLimit", DEFAULTADJUSTLIMIT);
            Integer defaultEntryLimit = Integer.getInteger("bcm.AdjustQueryServiceHelper.groupDynamicList.defaultEntryLimit", DEFAULTENTRYLIMIT);
            // Ids are written directly into the SQL IN list, with duplicates removed.
            String[] succids = pkids.stream().map(Object::toString).distinct().toArray(String[]::new);
            // The GROUP BY query returns one row per adjustment that has entries. Ids with no
            // entries produce no row, so they appear in no group.
            String sql = String.format("SELECT fadjustid,count(fadjustid) as count from t_bcm_rptadjustdata where fadjustid in (%s) group by fadjustid", String.join(",", succids));
            List<Long> tempGroupList = new ArrayList<>();
            // A mutable holder is needed because the lambda below cannot reassign a local int.
            AtomicInteger tempGroupEntrySize = new AtomicInteger();
            try (DataSet ds = DB.queryDataSet("groupDynamicList", BCMConstant.DBROUTE, sql)) {
                int adjustIndex = ds.getRowMeta().getFieldIndex("fadjustid");
                int countIndex = ds.getRowMeta().getFieldIndex("count");
                ds.forEachRemaining(p -> {
                    int entrySize = p.getInteger(countIndex);
                    // A group is flushed before adding the current head when it already holds the
                    // adjust limit, or when adding this head would pass the entry limit. With
                    // limits 500/10000 and counts 6000, 3000, 2000: the first two total 9000 and
                    // fit; 11000 would exceed the limit, so [a,b] is flushed and [c] starts. A
                    // single head with 12000 entries still forms its own group, because a flush
                    // needs a non-empty group.
                    if (tempGroupList.size() == defaultAdjustLimit || (!tempGroupList.isEmpty() && (tempGroupEntrySize.get() + entrySize) > defaultEntryLimit)) {
                        //已经凑满单数上限或者是新增加当前条目数超过条目上限时，将当前分组加入结果
                        result.add(new ArrayList<>(tempGroupList));
                        tempGroupList.clear();
                        tempGroupEntrySize.set(0);
                    }
                    tempGroupList.add(p.getLong(adjustIndex));
                    tempGroupEntrySize.addAndGet(entrySize);
                });
                if (!tempGroupList.isEmpty()) {
                    // The last partial group is added as it stands, since nothing reuses it
                    // afterwards.
                    result.add(tempGroupList);
                }
            }
        } else {
            // Without forced batching, or with an empty list, the result is one group holding the
            // given list itself.
            result.add(pkids);
        }
        return result;
    }

    @Deprecated
    @SdkDeprecated
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet,
                                           List<QFilter> otherList) {
        // Delegates with no ordering and without quote-scene handling.
        return queryAdjustIds(model, scene, year, period, belongOrgSet, otherList, null, false);
    }

    @Deprecated
    public static Set<Long> queryAdjustIds(long model, long scene, long year, long period, Set<Long> belongOrgSet,
                                           List<QFilter> otherList, String order, boolean hasQuoteScene) {
        // Passing null select fields yields only the entry id and adjust. The LinkedHashSet
        // removes duplicates from entries of the same adjustment while keeping the order of the
        // DataSet.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, null, otherList, order, hasQuoteScene)) {
            int adjustIndex = ds.getRowMeta().getFieldIndex("adjust");
            Set<Long> resultSet = new LinkedHashSet<>(16);
            ds.forEachRemaining(p -> resultSet.add(p.getLong(adjustIndex)));
            return resultSet;
        }
    }

    /**
     * 查询所有下级单体所属调整单头中是否已经存在单体分录调整单集合<br>
     *
     * @param model        模型
     * @param scene        场景
     * @param year         年
     * @param period       期间
     * @param belongOrgSet 单体 (穿透范围)
     * @param otherList    其他条件
     */
    @Deprecated
    public static Set<String> queryAdjustExistOrgSet(long model, long scene, long year, long period, Set<Long> belongOrgSet,
                                                     List<QFilter> otherList) {
        Set<String> selectFields = Collections.singleton(queryBelongOrgNumberFieldStr);
        // Quote-scene handling is on here, so versioned and non-versioned orgs may be read from
        // different scenarios. The result holds belong-org numbers, not ids.
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, selectFields, otherList, null, true)) {
            Set<String> existOrgSet = new HashSet<>(16);
            ds.forEachRemaining(row -> existOrgSet.add(row.getString("queryBelongOrg")));
            return existOrgSet;
        }
    }

    /**
     * 查询所有下级单体所属调整单头中是否已经存在单体分录调整单集合<br>
     *
     * @param modelId        模型
     * @param sceneId        场景
     * @param yearId         年
     * @param periodId       期间
     * @param belongOrgSet 单体 (穿透范围)
     * @param otherList    其他条件
     */
    public static Set<String> queryAdjustExistOrgSetFast(long modelId, long sceneId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                         List<QFilter> otherList) {
        // In new mode the belong orgs come from the head's belongorglist. The check itself may
        // first run the repair that fills those lists.
        if (isUseNewRefreshType(modelId, sceneId, yearId, periodId)) {
            Set<String> resultSet = new HashSet<>(16);
            // Quote-scene handling is on, matching the entry-level fallback, which also passes
            // true.
            QFBuilder qfBuilder = buildBelongOrgQFilterForQuery(modelId, sceneId, yearId, periodId, belongOrgSet, true, true);
            if (otherList != null) {
                qfBuilder.add(otherList);
            }
            Set<String> selectFields = new HashSet<>(2);
            selectFields.add("id");
            // Aliased so both branches read the same column name, belongorg.
            selectFields.add("belongorglist.belongorgmem.number as belongorg");
            try (DataSet ds = queryAdjustElimDataSet(selectFields, qfBuilder, null, -1)) {
                ds.forEachRemaining(row -> resultSet.add(row.getString("belongorg")));
            }
            return resultSet;
        } else {
            //采用以前方法按分录进行查询
            if (otherList != null)
                otherList.forEach(qf -> qf.__setProperty("adjust." + qf.getProperty()));
            return queryAdjustExistOrgSet(modelId, sceneId, yearId, periodId, belongOrgSet, otherList);
        }
    }

    /**
     *
     * @param model        模型
     * @param scene        场景
     * @param year         年
     * @param period       期间
     * @param belongOrgSet 单体 (穿透范围)
     * @param otherList    其他条件
     */
    @Deprecated
    @SDKMark
    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrg(long model, long scene, long year, long period, Set<Long> belongOrgSet,
                                                                        List<QFilter> otherList) {
        // Uses the id form of the belong-org rule, so the map keys are org ids.
        Set<String> selectFields = Collections.singleton(queryBelongOrgIdFieldStr);
        try (DataSet ds = queryAdjustEntryByBelongOrg(model, scene, year, period, belongOrgSet, selectFields, otherList, null, false)) {
            Map<Long, Set<Object>> resultMap = new HashMap<>(16);
            // Builds org id → set of adjustment ids. An adjustment with entries under several orgs
            // appears under each of them.
            ds.forEachRemaining(row -> resultMap.computeIfAbsent(row.getLong("queryBelongOrg"), a -> Sets.newHashSet()).add(row.getLong("adjust")));
            return resultMap;
        }
    }

    /**
     * 按照穿透范围条件查询调整单条目和调整单头
     * @param modelId        模型ID
     * @param scenarioId        场景ID
     * @param yearId         年度ID
     * @param periodId       期间ID
     * @param belongOrgSet 单体穿透范围
     * @param selectFields   查询字段
     * @param otherList    其他过滤条件
     * @param orderBy       排序
     * @param hasQuoteScene  是否包含关联场景
     */
    public static DataSet queryAdjustEntryByBelongOrg(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                      Set<String> selectFields, List<QFilter> otherList, String orderBy, boolean hasQuoteScene) {
        // The old-mode org condition is used: entry olaporg, or merge number for related-process
        // entries.
        QFBuilder qf = buildBelongOrgQFilterForQuery(modelId, scenarioId, yearId, periodId, belongOrgSet, hasQuoteScene, false);
        // Only entries flagged isdefaultcurrency = 1 are considered, on top of the caller's
        // conditions.
        qf.add("isdefaultcurrency", "=", "1");
        if (otherList != null && !otherList.isEmpty()) {
            qf.add(otherList);
        }
        return queryAdjustEntryDataSet(selectFields, qf, orderBy, -1);
    }

    public static Set<Long> queryAdjustIdsFast(long modelId, long sceneId, long yearId, long periodId, Set<Long> belongOrgSet,
                                               List<QFilter> otherList, String order) {
        if (isUseNewRefreshType(modelId, sceneId, yearId, periodId)) {
            // Unlike queryAdjustExistOrgSetFast, quote-scene handling is off here, so the given
            // scenario alone is used.
            QFBuilder qfBuilder = buildBelongOrgQFilterForQuery(modelId, sceneId, yearId, periodId, belongOrgSet, false, true);
            if (otherList != null) {
                qfBuilder.add(otherList);
            }
            // Heads are queried directly, so each adjustment id appears once, without the
            // de-duplication needed for entry rows.
            try (DataSet ds = queryAdjustElimDataSet(Collections.singleton("id"), qfBuilder, null, -1)) {
                Set<Long> resultSet = new LinkedHashSet<>(16);
                ds.forEachRemaining(p -> resultSet.add(p.getLong("id")));
                return resultSet;
            }
        } else {
            //采用以前方法按分录进行查询
            if (otherList != null)
                otherList.forEach(qf -> qf.__setProperty("adjust." + qf.getProperty()));
            return queryAdjustIds(modelId, sceneId, yearId, periodId, belongOrgSet, otherList, order, false);
        }
    }

    public static Map<Long, Set<Object>> queryAdjustIdsGroupByBelongOrgFast(long modelId, long sceneId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                                            List<QFilter> otherList) {
        if (isUseNewRefreshType(modelId, sceneId, yearId, periodId)) {
            Map<Long, Set<Object>> resultMap = new HashMap<>(16);
            QFBuilder qfBuilder = buildBelongOrgQFilterForQuery(modelId, sceneId, yearId, periodId, belongOrgSet, false, true);
            if (otherList != null) {
                qfBuilder.add(otherList);
            }
            Set<String> selectFields = new HashSet<>(2);
            selectFields.add("id");
            // Selects the org id, not the number, so the map keys are longs.
            selectFields.add("belongorglist.belongorgmem as belongorg");
            try (DataSet ds = queryAdjustElimDataSet(selectFields, qfBuilder, null, -1)) {
                // A head with several belong-org list rows is added under each org.
                ds.forEachRemaining(row -> resultMap.computeIfAbsent(row.getLong("belongorg"), a -> Sets.newHashSet()).add(row.getLong("id")));
            }
            return resultMap;
        } else {
            //采用以前方法按分录进行查询
            if (otherList != null)
                otherList.forEach(qf -> qf.__setProperty("adjust." + qf.getProperty()));
            return queryAdjustIdsGroupByBelongOrg(modelId, sceneId, yearId, periodId, belongOrgSet, otherList);
        }
    }

    /**
     * 创建调整单穿透范围条件过滤器
     */
    public static QFBuilder buildBelongOrgQFilterForQuery(long modelId, long scenarioId, long yearId, long periodId, Set<Long> belongOrgSet,
                                                           boolean hasQuoteScene, boolean isUseNewRefreshType) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        // A null set means no org restriction. An empty set is turned into the always-false 1 = 0,
        // so nothing matches.
        if (belongOrgSet != null) {
            if (CollectionUtil.isEmpty(belongOrgSet)) {
                qf.add("1", "=", 0);
                return qf;
            }
            // Org ids are resolved to Entity tree nodes, because the org conditions compare member
            // numbers.
            Set<IDNumberTreeNode> belongOrgNumSet = belongOrgSet.stream().map(p -> BcmThreadCache.findNodeById(modelNum, "Entity", p)).collect(Collectors.toSet());
            // In a quote scenario, orgs listed as versioned are read from the current scenario,
            // and all other orgs from the source scenario.
            if (hasQuoteScene && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                long srcScene = MergeControlHelper.getSrcScene(modelId, scenarioId);
                Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(modelId, scenarioId, yearId, periodId);
                // groupingBy creates only the keys that occur, so either list may be null. That is
                // why both are checked with isEmpty.
                Map<Boolean, List<IDNumberTreeNode>> ver2OrgNums = belongOrgNumSet.stream().collect(Collectors.groupingBy(p -> allVersionedOrgs.contains(p.getNumber())));
                List<IDNumberTreeNode> noVersionedOrgs = ver2OrgNums.get(false);
                List<IDNumberTreeNode> versionedOrgs = ver2OrgNums.get(true);
                if (CollectionUtil.isEmpty(noVersionedOrgs) && CollectionUtil.isEmpty(versionedOrgs)) {
                    qf.add("1", "=", 0);
                    return qf;
                }
                // Only versioned orgs: read everything from the current scenario.
                if (CollectionUtil.isEmpty(noVersionedOrgs)) {
                    qf.add("scenario", "=", scenarioId);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(versionedOrgs,isUseNewRefreshType));
                } else if (CollectionUtil.isEmpty(versionedOrgs)) {
                    qf.add("scenario", "=", srcScene);
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    qf.add(buildBelongOrgQFilter(noVersionedOrgs,isUseNewRefreshType));
                } else {
                    qf.add("year", "=", yearId);
                    qf.add("period", "=", periodId);
                    // Mixed case: for orgs {A,B} with only A versioned, the condition is (scenario
                    // = source and org in {B}) or (scenario = current and org in {A}), under the
                    // shared year and period.
                    QFilter noVersionedQf = new QFilter("scenario", "=", srcScene)
                            .and(buildBelongOrgQFilter(noVersionedOrgs,isUseNewRefreshType));
                    QFilter versionedQf = new QFilter("scenario", "=", scenarioId)
                            .and(buildBelongOrgQFilter(versionedOrgs,isUseNewRefreshType));
                    qf.add(noVersionedQf.or(versionedQf));
                }
            } else {
                qf.add("scenario", "=", scenarioId);
                qf.add("year", "=", yearId);
                qf.add("period", "=", periodId);
                qf.add(buildBelongOrgQFilter(belongOrgNumSet,isUseNewRefreshType));
            }
        } else {
            // No org set: only model, scenario, year and period restrict the query.
            qf.add("scenario", "=", scenarioId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
        }
        return qf;
    }

    public static boolean isUseNewRefreshType(long modelId, long sceneId, long yearId, long periodId) {
        JSONObject json = ParamSettingServiceHelper.getJSON(modelId,"isOpenNewBelongList");
        // New mode is on only when the model's isOpenNewBelongList setting exists and its isopen
        // flag is true.
        boolean isOpen = json != null && json.getBoolean("isopen");
        if(isOpen){
            // Reading the flag has a side effect: the belong-org repair for this period runs
            // before true is returned.
            upgradeAdjustBelongOrg(modelId, sceneId, yearId, periodId);
            return true;
        }else{
            return false;
        }
    }

    /**
     * 修复调整单头的所属列表
     */
    public static void upgradeAdjustBelongOrg(long modelId, long sceneId, long yearId, long periodId) {
        try {
            //引用场景先修复其源场景
            if (MergeControlHelper.isQuoteScene(modelId, sceneId)) {
                // Quote scenarios read non-versioned orgs from their source scenario, so the
                // source must be repaired too. The recursion follows the source chain.
                upgradeAdjustBelongOrg(modelId, MergeControlHelper.getSrcScene(modelId, sceneId), yearId, periodId);
            }
            //已经修复过直接返回
            if (!checkAdjustUpgradeRight(modelId, sceneId, yearId, periodId)) return;
            //进行加锁
            final String lockKey =  Joiner.on("|").join("upgradeAdjustBelongOrg",sceneId,yearId,periodId);
            // The status is checked again after the lock is taken, so a caller that waited does
            // not repeat a repair another node just finished.
            PlatUtil.tryDLock(lockKey, "upgradeAdjustBelongOrg", false, 3600000, lock -> {
                if (!checkAdjustUpgradeRight(modelId, sceneId, yearId, periodId)) return;
                Map<Long, List<Long>> pkId2BelongOrgMap = new HashMap<>(16);
                // A null org set means every entry of the period. Each adjustment is mapped to the
                // belong-org ids of its entries.
                try (DataSet ds = queryAdjustEntryByBelongOrg(modelId, sceneId, yearId, periodId, null,
                        Collections.singleton(queryBelongOrgIdFieldStr), null, null, false)) {
                    ds.forEachRemaining(row -> pkId2BelongOrgMap.computeIfAbsent(row.getLong("adjust"), a -> Lists.newArrayList()).add(row.getLong("queryBelongOrg")));
                }
                QFBuilder qf = new QFBuilder("model", "=", modelId);
                qf.add("scenario", "=", sceneId);
                qf.add("year", "=", yearId);
                qf.add("period", "=", periodId);
                // Loads every head of the period with only the fields the repair works on.
                DynamicObject[] adjustDys = BusinessDataServiceHelper.load("bcm_rptadjust", "entity,process,belongorg,id,belongorglist.belongorgmem", qf.toArray());
                Set<DynamicObject> saveDataDyns = new HashSet<>(adjustDys.length);
                for (DynamicObject adjust : adjustDys) {
                    // Heads for which the repair helper returns true are collected for saving. An
                    // adjustment with no entries is passed a null org list.
                    if (AdjustRepairDataServiceHelper.repairHeadBelongOrgList(adjust, pkId2BelongOrgMap.get(adjust.getLong("id")), false)) {
                        saveDataDyns.add(adjust);
                    }
                }
                // The head saves and the status record are written in one new transaction.
                PlatUtil.executeWithTXNew(tx -> {
                    //保存所有数据，如果修复成功
                    if (!CollectionUtil.isEmpty(saveDataDyns)) {
                        SaveServiceHelper.save(saveDataDyns.toArray(new DynamicObject[0]));
                    }
                    //设置状态为已修复
                    DeleteServiceHelper.delete("bcm_adjustupdatestatus", qf.toArray());
                    DynamicObject status = BusinessDataServiceHelper.newDynamicObject("bcm_adjustupdatestatus");
                    status.set("model", modelId);
                    status.set("scenario", sceneId);
                    status.set("year", yearId);
                    status.set("period", periodId);
                    status.set("status", "1");
                    SaveServiceHelper.save(new DynamicObject[]{status});
                    // Clears the cached "0", so the next checkAdjustUpgradeRight reloads and sees
                    // status "1".
                    GlobalCacheServiceHelper.getCommonCache().invalidateByKey(lockKey);
                });
            });
        }catch (Throwable t){
            // Errors are logged and not thrown. The calling query goes on in new mode even when
            // the repair failed.
            LOG.error("upgradeAdjustBelongOrg error ：", t);
        }
    }

    /**
     * 判断是否需要重刷
     */
    private static boolean checkAdjustUpgradeRight(long modelId, long sceneId, long yearId, long periodId) {
        // Uses the same key as upgradeAdjustBelongOrg. The cache holds "1" once a status row with
        // a true status exists, and "0" otherwise. The method returns true while the repair is
        // still needed.
        final String lockKey = Joiner.on("|").join("upgradeAdjustBelongOrg",sceneId,yearId,periodId);
        return "0".equals(GlobalCacheServiceHelper.getCommonCache().getOrLoad(lockKey, () -> {
            QFBuilder qf = new QFBuilder("model", "=", modelId);
            qf.add("scenario", "=", sceneId);
            qf.add("year", "=", yearId);
            qf.add("period", "=", periodId);
            DynamicObject statusDyn = QueryServiceHelper.queryOne("bcm_adjustupdatestatus", "status", qf.toArray());
            return statusDyn != null && statusDyn.getBoolean("status") ? "1" : "0";
        }));
    }

    private static QFilter buildBelongOrgQFilter(Collection<IDNumberTreeNode> belongOrgNumSet, boolean isUseNewRefreshType) {
        // A null collection gives the always-true 1 = 1, so the org condition adds no restriction.
        if(belongOrgNumSet == null) return new QFilter("1", "=", 1);
        if(isUseNewRefreshType)
            return new QFilter("belongorglist.belongorgmem.number", "in", belongOrgNumSet.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
        else{
            Set<String> belongOrgNumSetCopy = belongOrgNumSet.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
            // Old mode matches an entry whose olaporg is in the set, or a related-process entry
            // whose merge member is in the set.
            return new QFilter("olaporg", "in", belongOrgNumSetCopy)
                    .or(new QFilter("process.number", "in", OrgRelaProcessMembPool.getRelaProcessMembPool())
                            .and("merge.number", "in", belongOrgNumSetCopy));
        }
    }

    /**
     * 查询调整单头数据
     */
    public static DataSet queryAdjustElimDataSet(Collection<String> selectFields, QFBuilder qf,String orderBys, int top) {
        // id is always selected, and the set removes duplicate field names supplied by the caller.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustElimDataSet", "bcm_rptadjust", String.join(",", fields), qf.toArray(), orderBys, top);
    }

    /**
     * 查询调整单分录数据
     */
    public static DataSet queryAdjustEntryDataSet(Set<String> selectFields, QFBuilder qf,String orderBys, int top) {
        // id and adjust are always selected, so callers can group entry rows by head. Every caller
        // in this class passes -1 as top.
        Set<String> fields = new HashSet<>(3);
        fields.add("id");
        fields.add("adjust");
        if (selectFields != null) {
            fields.addAll(selectFields);
        }
        return QueryServiceHelper.queryDataSet("queryAdjustEntryFastDataSet", "bcm_rptadjustdata", String.join(",", fields), qf.toArray(), orderBys, top);
    }

}
