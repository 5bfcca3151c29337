/*
 * Supports data locks in a consolidation model: it decides which dimensions may bound a lock
 * scope, finds the lock plan that applies to an organisation, year and period, reads the stored
 * lock scope and stage settings, and fills in missing edit stages. Dimension lists come from
 * SchemeContext and from a cached query of staged bcm_dimension rows. Plan matching loads
 * bcm_datalockplanentity rows ordered by dseq and takes the first plan whose year/period entries
 * cover the request, with getEffectiveYears expanding year scopes. Several results are kept in
 * global or thread caches keyed by model or plan, so code that changes the stored settings must
 * invalidate those keys, as clearLockScopeSettingCache and synchroStageSetting do.
 */
package kd.fi.bcm.business.dimension.datalock;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.BatchProcessHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

public class DataLockHelper {

    /**
     * 数据锁范围不支持的维度：年，情景，期间，过程，币种，内部公司，我的公司，实体。
     */
    protected static final List<String> LockScopeNoSupportDims = new ArrayList<>(3);

    // 数据锁预置的维度编码：情景、年、期间、币种、实体。
    public static final List<String> PRESET_LOCK_DIM_NUMBERS =
            Arrays.asList("Scenario", "Year", "Period", "Currency", "Entity");

    // 预置的数据锁字段
    public static final List<String> PRESET_LOCK_FILED =
            Arrays.asList("account", "audittrail", "changetype", "multigaap", "datasort",
                    "dim1", "dim2", "dim3", "dim4", "dim5", "dim6");

    static {
        // Eight dimension numbers are added, so the list grows past its initial capacity of 3.
        // Every entry of PRESET_LOCK_DIM_NUMBERS is also in this list, so the preset lock
        // dimensions never count as scope dimensions.
        LockScopeNoSupportDims.add("Year");
        LockScopeNoSupportDims.add("Scenario");
        LockScopeNoSupportDims.add("Period");
        LockScopeNoSupportDims.add("Process");
        LockScopeNoSupportDims.add("Currency");
        LockScopeNoSupportDims.add("InternalCompany");
        LockScopeNoSupportDims.add("MyCompany");
        LockScopeNoSupportDims.add("Entity");
    }

    /**
     * 判定维度是否支持作为数据锁范围维度
     */
    public static boolean isLockScopeSupportDim(String dimNumber) {
        // The match is exact and case-sensitive. Any number not in the list, null included, is
        // reported as supported.
        return !LockScopeNoSupportDims.contains(dimNumber);
    }

    /**
     * Keeps the model's dimensions that are scope-capable and appear in the OLAP lock order. The
     * result follows the SchemeContext dimension order, not the order of the lock list. Because
     * the presets are excluded, only staged non-preset dimensions can come back.
     */
    public static List<Dimension> getLockDims(long modelId) {
        List<String> enableLockDimNumber = getOlapLockDimensionNumberSort(modelId);
        return SchemeContext.getInstanceThreadCahce(modelId).getDimensions().stream()
                .filter(dim -> isLockScopeSupportDim(dim.getNumber()) && enableLockDimNumber.contains(dim.getNumber()))
                .collect(Collectors.toList());
    }

    /**
     * Same dimensions as getLockDims, reduced to their numbers in the same order.
     */
    public static List<String> getLockDimNumbers(long modelId) {
        return getLockDims(modelId).stream().map(Dimension::getNumber).collect(Collectors.toList());
    }

    /**
     * Unlike getLockDims, this ignores whether a dimension is staged for locking. It returns every
     * model dimension outside the unsupported list.
     */
    public static List<Dimension> getCanEnableLockDims(long modelId) {
        return SchemeContext.getInstanceThreadCahce(modelId).getDimensions().stream()
                .filter(dim -> isLockScopeSupportDim(dim.getNumber()))
                .collect(Collectors.toList());
    }

    public static Set<Long> getCanEnableLockDimIds(long modelId) {
        return getCanEnableLockDims(modelId).stream().map(Dimension::getId).collect(Collectors.toSet());
    }

    /**
     * Collects each enable-capable dimension's member model. Dimensions that share a member model
     * collapse to one entry.
     */
    public static Set<String> getCanEnableLockDimEntity(long modelId) {
        return getCanEnableLockDims(modelId).stream().map(Dimension::getMembermodel).collect(Collectors.toSet());
    }

    /**
     * System dimensions map to their lower-cased number, for example Account to "account", which
     * matches the names in PRESET_LOCK_FILED. Other dimensions map to their fieldmapped column. If
     * two dimensions share a number, the first one is kept.
     */
    public static Map<String, String> getLockDimNumber2FiledMappings(long modelId) {
        return getLockDims(modelId).stream()
                .collect(Collectors.toMap(Dimension::getNumber, dim -> dim.isIssys() ? dim.getNumber().toLowerCase() : dim.getFieldmapped(), (v1, v2) -> v1));
    }

    /**
     * Inverse of getLockDimNumber2FiledMappings. When two dimensions resolve to the same field
     * name, the first dimension number wins.
     */
    public static Map<String, String> getFiledName2LockDimNumberMappings(long modelId) {
        return getLockDims(modelId).stream()
                .collect(Collectors.toMap(dim -> dim.isIssys() ? dim.getNumber().toLowerCase() : dim.getFieldmapped(), Dimension::getNumber, (v1, v2) -> v1));
    }

    /**
     * 多维模型构建的字段顺序
     */
    public static List<String> getOlapLockDimensionNumberSort(long modelId) {
        // The list is built once per model in the temporary global cache. Later calls return the
        // cached list until that cache entry expires or is invalidated.
        return GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemporaryCache).getOrLoad("OlapLockDimensionNumberSort_" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("isstage", "=", true);
            // Only dimensions flagged isstage are read. They are sorted by fieldmapped and then
            // dseq, which sets the order of the appended entries.
            DynamicObjectCollection lockDimensionList = QueryServiceHelper.query("bcm_dimension",
                    "id,number,shortnumber,membermodel,issysdimension,dseq,fieldmapped",
                    filter.toArray(), "fieldmapped,dseq");
            // The five presets always lead the list. For example, staged rows Account and Process
            // give [Scenario, Year, Period, Currency, Entity, Account], because Process is
            // rejected by isLockScopeSupportDim.
            List<String> lockDimensionNumberList = new ArrayList<>(DataLockHelper.PRESET_LOCK_DIM_NUMBERS);
            for (DynamicObject dimension : lockDimensionList) {
                String number = dimension.getString("number");
                // The contains check keeps a staged dimension that is already a preset, or already
                // listed, from being added twice.
                if (DataLockHelper.isLockScopeSupportDim(number) && !lockDimensionNumberList.contains(number)) {
                    lockDimensionNumberList.add(number);
                }
            }
            return lockDimensionNumberList;
        });
    }

    /**
     * 多维模型构建的字段顺序
     */
    public static List<String> getOlapLockDimensionNumberSortByModelNumber(String modelNumber) {
        // Resolves the model number to its id and then uses the same id-keyed cache entry as
        // getOlapLockDimensionNumberSort.
        Long modelId = MemberReader.findModelIdByNum(modelNumber);
        return getOlapLockDimensionNumberSort(modelId);
    }

    /**
     * 获取数据锁规则维度的最大数量，未配置时为7
     */
    public static int getOlapCubeDataLockRuleDimensionMaxCount(long modelId) {
        Map<String, String> configItems = OlapServiceHelper.getConfigItems(MemberReader.findModelNumberById(modelId));
        String maxCountStr = configItems.get("CubeDataLockRuleDimensionMaxCount");
        // An absent config item yields 7. A present value goes through Integer.parseInt, so a
        // non-numeric string throws NumberFormatException instead of falling back to the default.
        return maxCountStr == null ? 7 : Integer.parseInt(maxCountStr);
    }

    /**
     * 获取启用数据锁的维度ID
     *
     * @param modelId 模型ID
     */
    public static List<Long> getEnabledLockDimIds(long modelId) {
        // Runs the same staged-dimension query as getOlapLockDimensionNumberSort, but without
        // caching or support filtering. Preset-numbered staged dimensions are therefore included,
        // in fieldmapped and dseq order.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isstage", "=", true);
        DynamicObjectCollection lockDimensionList = QueryServiceHelper.query("bcm_dimension",
                "id,number,shortnumber,membermodel,issysdimension,dseq,fieldmapped",
                filter.toArray(), "fieldmapped,dseq");
        return lockDimensionList.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 按组织获取适用的数据锁计划id，已匹配计划的组织会从集合中移除
     */
    public static Map<String, Long> getDataLockPlanIds(long modelId, long sceneId, long yearId, long periodId, long stageId, Set<String> expectedLockOrgNumSet) {
        // Returns org number to plan id. The caller's set is changed in place: every org that gets
        // a plan is removed from it, so whatever remains afterwards has no applicable plan.
        Map<String, Long> result = new HashMap<>(16);
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setOrgStructParam(new FilterOrgStructParam(modelId, sceneId, yearId, periodId));
        // The entity dimension id comes from the model's number map. It is used to build an
        // Entity-dimension scope for each plan.
        long entityDimId = SchemeContext.getInstanceThreadCahce(modelId).getNumberMap().get("Entity");
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("scenario", "=", sceneId);
        qfBuilder.add("stage", "=", stageId);
        // Plans are filtered by model, scenario and stage and loaded in dseq order. An org
        // therefore takes the lowest-dseq plan that covers it, because it is removed as soon as it
        // matches.
        DynamicObject[] plans = BusinessDataServiceHelper.load("bcm_datalockplanentity",
                "applyentity.member,applyentity.range,applyentity.except,id,number,dseq,entryentity,entryentity.year,entryentity.yearscope,entryentity.periods", qfBuilder.toArray(), "dseq");
        for (DynamicObject plan : plans) {
            //判断计划的年期,过滤不符合的计划
            if (isApplyYear2Period(modelId, yearId, periodId, plan)) {
                DimensionVersionScope dstScope = new DimensionVersionScope(modelId, entityDimId);
                // Each applyentity row adds a member with its range and except code to the plan's
                // organisation scope.
                plan.getDynamicObjectCollection("applyentity").forEach(sub -> dstScope.addSelectMemberRange(sub.getLong("member"), sub.getInt("range"), ExceptEnum.getExcepByCode(sub.getString("except"))));
                //判断这组织是否在计划中
                expectedLockOrgNumSet.removeIf(orgNum -> {
                    // A plan with no applyentity members covers every remaining org. Otherwise an
                    // org is kept for later plans unless the scope contains its number under the
                    // model, scenario, year and period structure.
                    if (!dstScope.getUnmodifiableMemberList().isEmpty() && !dstScope.containsNum(filterCondition, orgNum)) {
                        return false;
                    }
                    result.put(orgNum, plan.getLong("id"));
                    return true;
                });
                // Stops loading plans once every requested org has been assigned. An empty input
                // set returns an empty map after the first applicable plan.
                if (CollectionUtils.isEmpty(expectedLockOrgNumSet)) {
                    return result;
                }
            }

        }
        return result;
    }

    /**
     * 判断是否生效年份-期间
     *
     * @param modelId  模型
     * @param yearId   年度
     * @param periodId 期间
     * @param plan     计划
     * @return 是否生效
     */
    public static boolean isApplyYear2Period(long modelId, long yearId, long periodId, DynamicObject plan) {
        // A plan without year/period entries applies to every year and period. Otherwise at least
        // one entry must cover both the year and the period by itself; a year from one entry and a
        // period from another do not combine.
        return plan.getDynamicObjectCollection("entryentity").isEmpty() || plan.getDynamicObjectCollection("entryentity").stream().anyMatch(ep -> {
            Set<Long> years = new HashSet<>(16);
            Set<Long> periodIds = new HashSet<>(16);
            String scope = ep.getString("yearscope");
            long effectiveYear = ep.getLong("year.id");
            // A zero year id stands for every leaf year in the fiscal-year tree, whatever the year
            // scope says.
            if (effectiveYear == 0) {
                years.addAll(MemberReader.getAllNodeFromCache("bcm_fymembertree", modelId).values().stream().filter(IDNumberTreeNode::isLeaf).map(y -> y.getId()).collect(Collectors.toSet()));
            } else {
                years.addAll(getEffectiveYears(modelId, effectiveYear, YearScopeEnum.getEnumByType(scope)));
            }
            DynamicObjectCollection periods = ep.getDynamicObjectCollection("periods");
            // An entry with no periods covers every leaf period in the period tree.
            if (periods.isEmpty()) {
                periodIds.addAll(MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).values().stream().filter(IDNumberTreeNode::isLeaf).map(y -> y.getId()).collect(Collectors.toSet()));
            } else {
                periodIds.addAll(periods.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet()));
            }
            return years.contains(yearId) && periodIds.contains(periodId);
        });
    }

    public static List<Map<String, DimensionVersionScope>> querySubmitLockScopeSetting(long modelId, long planId) {
        // Submitted scopes are cached in the common cache under the plan id alone; modelId is not
        // part of the key. After submitted settings change, the entry must be cleared with
        // clearLockScopeSettingCache.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad("QUERY_LOCK_SCOPE_" + planId, () -> queryLockScopeSetting(modelId, planId, true));
    }

    public static List<Map<String, DimensionVersionScope>> queryEditLockScopeSetting(long modelId, long planId) {
        // Edit-state scopes are read fresh on every call, with no caching.
        return queryLockScopeSetting(modelId, planId, false);
    }

    private static List<Map<String, DimensionVersionScope>> queryLockScopeSetting(long modelId, long planId, boolean isSubmit) {
        QFBuilder qfBuilder = new QFBuilder("plan", "=", planId);
        // The submit flag is compared as the strings "1" and "0". That splits submitted rows from
        // edit rows of the same plan.
        qfBuilder.add("isSubmit", "=", isSubmit ? "1" : "0");
        DynamicObject[] lockScopeSettingDyns = BusinessDataServiceHelper.load("bcm_datalocksetting_new",
                "memscope.dimension.number,memscope.dimension.id,memscope.dimension,memscope.member,memscope.scope",
                qfBuilder.toArray(),
                "dseq");

        List<Map<String, DimensionVersionScope>> lockScopeSettingList = new ArrayList<>(lockScopeSettingDyns.length);
        // Each setting record becomes one map in dseq order. A record whose memscope rows are all
        // unsupported or lack a dimension still adds an empty map.
        for (DynamicObject lockScopeSettingDyn : lockScopeSettingDyns) {
            Map<String, DimensionVersionScope> scope = new HashMap<>(16);
            for (DynamicObject memscope : lockScopeSettingDyn.getDynamicObjectCollection("memscope")) {
                String dimNumber = memscope.getString("dimension.number");
                //只处理支持作为数据锁范围的维度
                if(StringUtils.isNotEmpty(dimNumber) && DataLockHelper.isLockScopeSupportDim(dimNumber)) {
                    // Several memscope rows for the same dimension merge into one
                    // DimensionVersionScope. Each member is added with its scope code as
                    // applicable.
                    scope.computeIfAbsent(dimNumber, key ->
                                    new DimensionVersionScope(modelId, memscope.getLong("dimension.id")))
                            .addSelectMemberRange(memscope.getLong("member"), memscope.getInt("scope"), ExceptEnum.APPLICABLE);
                }

            }
            lockScopeSettingList.add(scope);
        }
        return lockScopeSettingList;
    }

    public static void clearLockScopeSettingCache(long planId) {
        // Pairs with querySubmitLockScopeSetting. The key string must stay identical in both
        // places.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("QUERY_LOCK_SCOPE_" + planId);
    }

    public static long getLockDim(long modelId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isstage", "=", true);
        // queryOne gives no ordering. If several dimensions are staged, which id comes back is not
        // fixed by this query, and 0 means no dimension is staged for the model.
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", filter.toArray());
        return dim == null ? 0L : dim.getLong("id");
    }

    /**
     * 获取场景下的最大顺序
     */
    public static int getPlanMaxSeq(long modelId, long sceneId, long stageId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", sceneId);
        filter.and("stage", "=", stageId);
        // Fetches only the single highest dseq for the model, scenario and stage. An empty result
        // gives 0.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockplanentity", "dseq", filter.toArray(), "dseq desc", 1);
        return docs.size() == 0 ? 0 : docs.get(0).getInt("dseq");
    }


    /**
     * 根据年期-场景获取阶段权限
     */
    public static Pair<Long, Set<String>> getStageSetting(long modelId, long sceneId, long yearId, long periodId, long stageId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", sceneId);
        // Plans are selected by model and scenario only. stageId is not used to choose the plan;
        // it only filters the settings read afterwards.
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_datalockplanentity", "id,number,dseq,entryentity,entryentity.year,entryentity.yearscope,entryentity.periods", filter.toArray(), "dseq asc");
        if (docs == null || docs.length == 0) {
            return null;
        }
        IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        // A year or period id that is not in the cached member trees yields null. getPlanId is not
        // consulted in that case.
        if (IDNumberTreeNode.NotFoundTreeNode == yearNode || IDNumberTreeNode.NotFoundTreeNode == periodNode) {
            return null;
        }
        // Takes the first plan in dseq ascending order whose entries cover the year and period. A
        // value of 0 means no plan covers them, and null is returned.
        long planId = getPlanId(modelId, yearId, periodId, docs);
        if (planId == 0) {
            return null;
        }
        QFilter filters = new QFilter("plan", "=", planId);
        filters.and("submitstage", "=", stageId);
        // Collects the member numbers whose settings name stageId as the submit stage within the
        // chosen plan.
        Set<String> numbers = QueryServiceHelper.query("bcm_datalocksettingentity", "number", filters.toArray()).stream().map(m -> m.getString("number")).collect(Collectors.toSet());
        return Pair.onePair(planId, numbers);
    }

    /**
     * Uses the same plan lookup as getStageSetting. Both a missing plan and an uncovered
     * year/period come back as 0.
     */
    public static Long getDataLockPlanId(long modelId, long sceneId, long yearId, long periodId) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("scenario", "=", sceneId);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_datalockplanentity", "id,number,dseq,entryentity,entryentity.year,entryentity.yearscope,entryentity.periods", filter.toArray(), "dseq asc");
        if (docs == null || docs.length == 0) {
            return 0L;
        }
        return getPlanId(modelId, yearId, periodId, docs);
    }

    /**
     * Unlike isApplyYear2Period, a plan with no entryentity rows never matches here, because the
     * inner loop does not run. The first plan in the given array that matches wins.
     */
    private static Long getPlanId(long modelId, long yearId, long periodId, DynamicObject[] docs) {
        for (DynamicObject plan : docs) {
            DynamicObjectCollection effectivePeriod = plan.getDynamicObjectCollection("entryentity");
            for (DynamicObject ep : effectivePeriod) {
                Set<Long> years = new HashSet<>(16);
                Set<Long> periodIds = new HashSet<>(16);
                String scope = ep.getString("yearscope");
                long effectiveYear = ep.getLong("year.id");
                // Same expansion rules as isApplyYear2Period: year 0 means every leaf year, and an
                // empty period list means every leaf period.
                if (effectiveYear == 0) {
                    years.addAll(MemberReader.getAllNodeFromCache("bcm_fymembertree", modelId).values().stream().filter(f -> f.isLeaf()).map(y -> y.getId()).collect(Collectors.toSet()));
                } else {
                    years.addAll(getEffectiveYears(modelId, effectiveYear, YearScopeEnum.getEnumByType(scope)));
                }

                DynamicObjectCollection periods = ep.getDynamicObjectCollection("periods");
                if (periods.size() == 0) {
                    periodIds.addAll(MemberReader.getAllNodeFromCache("bcm_periodmembertree", modelId).values().stream().filter(f -> f.isLeaf()).map(y -> y.getId()).collect(Collectors.toSet()));
                } else {
                    periodIds.addAll(periods.stream().map(m -> m.getLong("fbasedataid.id")).collect(Collectors.toSet()));
                }
                if (years.contains(yearId) && periodIds.contains(periodId)) {
                    return plan.getLong("id");
                }
            }
        }
        return 0L;
    }


    /**
     * Leaf years are ordered by dSeq and compared against the effective year's dSeq. For example,
     * with years at dSeq 1, 2 and 3 and the effective year at 2, BEFOREYEAR gives {1,2} and
     * AFTERYEAR gives {2,3}.
     */
    public static Set<Long> getEffectiveYears(long modelId, long effectiveYearId, YearScopeEnum scope) {
        Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache("bcm_fymembertree", modelId);
        List<IDNumberTreeNode> allYear = allNode.values().stream().filter(f -> f.isLeaf()).collect(Collectors.toList());
        Collections.sort(allYear, Comparator.comparing(o -> o.getdSeq()));
        Set<IDNumberTreeNode> result = new HashSet<>(16);
        IDNumberTreeNode effectiveNode = MemberReader.findFyMemberById(modelId, effectiveYearId);
        // Any other scope value falls to default and yields only the effective year. That node is
        // added even if it is not a leaf.
        switch (scope) {
            case ALLYEAR:
                result.addAll(allYear);
                break;
            case BEFOREYEAR:
                result.addAll(allYear.stream().filter(a -> a.getdSeq() <= effectiveNode.getdSeq()).collect(Collectors.toSet()));
                break;
            case AFTERYEAR:
                result.addAll(allYear.stream().filter(a -> a.getdSeq() >= effectiveNode.getdSeq()).collect(Collectors.toSet()));
                break;
            default:
                result.add(effectiveNode);
        }
        // Ids are returned as a set, so the sort above does not carry into the result order.
        return result.stream().map(m -> m.getId()).collect(Collectors.toSet());
    }

    /**
     * 根据成员删除默认阶段权限配置
     */
    public static void deleteStageSettingNew(long modelId, long dimensionId, Set<Long> delIds) {
        // Nothing is deleted when the model has no staged lock dimension or when no member ids are
        // given.
        if (getLockDim(modelId) == 0 || CollectionUtils.isEmpty(delIds)) {
            return;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("memscope.dimension.id", "=", dimensionId);
        filter.and("memscope.member", "in", delIds);
        // Deletes the model's bcm_datalocksetting_new records whose memscope holds the given
        // dimension with one of the given members.
        DeleteServiceHelper.delete("bcm_datalocksetting_new", filter.toArray());
    }

    /**
     * 编辑权限设置
     *
     * @param modelId  模型id
     * @param planId   计划id
     * @return Map    key: 成员编码、value: 编辑阶段id
     */
    public static Map<String, Long> getEditSetting(long modelId, long planId) {
        // Zero ids return a fresh empty map without touching the cache.
        if (modelId == 0L || planId == 0L) {
            return new HashMap<>(0);
        }

        // The key text says getStageSetting even though it holds edit stages. synchroStageSetting
        // invalidates this exact string after writing.
        String cacheKey = "getStageSetting#" + modelId + "#" + planId;
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("plan", "=", planId);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalocksettingentity", "id,number,plan.id,editstage.id,submitstage.id", filter.toArray());
            if (docs == null || docs.size() == 0) {
                return new HashMap<>(0);
            }

            Map<String, Long> result = new HashMap<>(docs.size());
            // Maps member number to editstage id. If a number appears in several rows of the plan,
            // the last one read wins.
            docs.forEach(d -> result.put(d.getString("number"), d.getLong("editstage.id")));
            // The cached map is read-only, so callers that need to change it must copy it first,
            // as synchroStageSetting does.
            return Collections.unmodifiableMap(result);
        });
    }

    /**
     * 按模型获取场景下启用的阶段
     */
    public static Map<Long, DynamicObject> getSceneEnableStages(long modelId) {
        String cacheKey = "getDataLockScene#" + modelId;
        // Cached per model in the common cache, with the stage id as key and the whole row as
        // value. Nothing in this class invalidates this entry.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad(cacheKey, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            DynamicObjectCollection docs = QueryServiceHelper.query("bcm_datalockscene", "id,number,name,scenario.id", filter.toArray());
            if (docs == null || docs.size() == 0) {
                return new HashMap<>(0);
            }
            Map<Long, DynamicObject> result = new HashMap<>(docs.size());
            docs.forEach(d -> result.put(d.getLong("id"), d));
            return result;
        });
    }

    /**
     * 获取指定场景以及阶段编码的阶段对象
     */
    public static DynamicObject getSceneEnableStage(long modelId, long sceneId, String number) {
        // Scans the cached stages for the first one in the given scenario with an equal number. It
        // returns null when none matches, and number must not be null.
        return getSceneEnableStages(modelId).values().stream().filter(s -> sceneId == s.getLong("scenario.id") && number.equals(s.getString("number")))
                .findFirst().orElse(null);
    }

    /**
     * 根据编码获取数据锁计划
     */
    public static DynamicObject getDataLockPlan(long modelId, String number) {
        // Cached in ThreadCache by model and plan number, so repeated lookups within the same
        // thread reuse the first query result.
        return ThreadCache.get("getDataLockPlan#" + modelId + "#" + number, () -> {
            QFilter filter = new QFilter("model", "=", modelId);
            filter.and("number", "=", number);
            return QueryServiceHelper.queryOne("bcm_datalockplanentity", "id,number,scenario.id,dimension.number", filter.toArray());
        });
    }

    /**
     * 同步数据锁计划中的阶段权限设置
     */
    public static void synchroStageSetting(long modelId) {
        //异步为各计划中未设置编辑阶段的子节点补全编辑阶段
        BatchProcessHelper.handleAsync(() -> {
            // The work runs asynchronously. It stops at once when the model has no staged lock
            // dimension.
            long dimId = DataLockHelper.getLockDim(modelId);
            if (dimId == 0L) {
                return;
            }
            // A per-model distributed lock stops concurrent runs. tryLock does not wait, so a run
            // that finds the lock held simply ends.
            try (DLock dLock = DLock.create("DataLockHelper_synchroStageSetting_" + modelId).fastMode()) {
                if (!dLock.tryLock()) {
                    return;
                }
                try {
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    String dimNum = MemberReader.getDimensionNumById(dimId);
                    try {
                        // Waits 20 seconds before reading the member tree. An interrupt is
                        // rethrown as RuntimeException, and the finally block still releases the
                        // lock.
                        TimeUnit.SECONDS.sleep(20);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // The tree root is looked up by using the dimension number as the member
                    // number.
                    IDNumberTreeNode rootNode = MemberReader.findMemberByNumber(modelNum, dimNum, dimNum);
                    QFilter filter = new QFilter("model", "=", modelId);
                    DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datalockplanentity", "id,number", filter.toArray(), "dseq");
                    if (plans == null || plans.size() == 0) {
                        return;
                    }
                    QFilter mFilter = new QFilter("model", "=", modelId);
                    plans.forEach(plan -> {
                        Map<String, Long> result = new HashMap<>(16);
                        long planId = plan.getLong("id");
                        // The cached edit map is copied into a mutable map, because
                        // searchNullStage writes inherited stages back into it while walking.
                        Map<String, Long> stageSetting = Maps.newHashMap(DataLockHelper.getEditSetting(modelId, planId));
                        // result receives only the members that were unset and have now inherited
                        // a stage. Members with their own non-zero edit stage are left out.
                        searchNullStage(rootNode, stageSetting, result);
                        QFilter pFilter = new QFilter("plan", "=", planId);
                        QFilter nFilter1 = new QFilter("number", "in", result.keySet());
                        // Finds which inherited numbers already have a settings row in this plan.
                        // Those rows are updated, and the rest are inserted below.
                        Set<String> existSetting = QueryServiceHelper.query("bcm_datalocksettingentity", "id,number", new QFilter[]{mFilter, pFilter, nFilter1}).stream()
                                .map(m -> m.getString("number")).collect(Collectors.toSet());
                        if (!existSetting.isEmpty()) {
                            QFilter nFilter2 = new QFilter("number", "in", existSetting);
                            // Existing rows get the inherited edit stage plus the current user and
                            // time as modifier.
                            DynamicObject[] stages = BusinessDataServiceHelper.load("bcm_datalocksettingentity", "id,number,editstage,modifier,modifytime", new QFilter[]{mFilter, pFilter, nFilter2});
                            Arrays.stream(stages).forEach(u -> {
                                u.set("editstage", result.get(u.getString("number")));
                                u.set("modifier", RequestContext.get().getCurrUserId());
                                u.set("modifytime", TimeServiceHelper.now());
                            });
                            SaveServiceHelper.update(stages);
                        }
                        List<DynamicObject> newStages = new ArrayList<>(16);
                        // Members without a row get a new settings record for this plan carrying
                        // the inherited edit stage, with creator and modifier audit fields set.
                        result.forEach((k, v) -> {
                            if (!existSetting.contains(k)) {
                                DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_datalocksettingentity"));
                                obj.set("model", modelId);
                                obj.set("plan", planId);
                                obj.set("number", k);
                                obj.set("editstage", v);
                                obj.set("creator", RequestContext.get().getCurrUserId());
                                obj.set("createtime", TimeServiceHelper.now());
                                obj.set("modifier", RequestContext.get().getCurrUserId());
                                obj.set("modifytime", TimeServiceHelper.now());
                                newStages.add(obj);
                            }
                        });
                        SaveServiceHelper.save(newStages.toArray(new DynamicObject[0]));
                        // Drops the cached getEditSetting map for this plan, so later reads see
                        // the updated and inserted rows.
                        GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getStageSetting#" + modelId + "#" + planId);
                    });
                } finally {
                    dLock.unlock();
                }
            }
        });
    }

    /**
     * 递归为未设置编辑阶段的子节点继承父节点的编辑阶段
     *
     * @param parentNode 父节点
     * @param stageSetting 编辑设置
     * @param result 结果集
     */
    private static void searchNullStage(IDNumberTreeNode parentNode, Map<String, Long> stageSetting, Map<String, Long> result) {
        // A parent missing from the map, or mapped to 0, has no stage to pass down.
        long parentStage = stageSetting.getOrDefault(parentNode.getNumber(), 0L);
        parentNode.getChildren().forEach(child -> {
            String number = child.getNumber();
            // A child inherits only when the parent has a stage and the child's own stage is
            // absent or 0. Writing it into stageSetting lets the child pass it further down. For
            // example, root at 5 with an unset child and an unset grandchild fills both with 5,
            // while a child at 7 keeps 7 and passes 7 to its unset children.
            if (parentStage != 0 && (stageSetting.get(number) == null || stageSetting.get(number) == 0)) {
                result.put(number, parentStage);
                stageSetting.put(number, parentStage);
            }
            // Recursion is depth-first. Every child is visited whether or not it inherited, and
            // the root itself is never added to result.
            searchNullStage(child, stageSetting, result);
        });
    }
}
