/*
 * Holds, for one model, scenario, year and period, the effective linkage ids and the entities each
 * applies to, and builds LinkageConfiguration objects from them on demand. create() fetches or
 * builds the pool through a global cache keyed by those four ids. init() loads the model's enabled
 * mappings for the scenario, keeps those effective for the year and period, and records their
 * entity scopes in a bit set. Configurations are then built per entity number, or for linkages
 * without entity rows, and cached; item lists are loaded once per linkage id and shared between
 * them.
 */
package kd.fi.bcm.business.adjust.newlink.model;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.scope.DimensionVersionScope;
import kd.fi.bcm.business.adjust.model.scope.FilterCondition;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.collect.DisBitSet;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.adjust.ExceptEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 联查配置池
 */
public class LinkageConfigurationPool {

    private final Long modelId;
    private final Long scenarioId;
    private final Long periodId;
    private final Long yearId;
    /**
     * 联查ID集合
     */
    private final Set<Long> poolIdSet = new HashSet<>(16);
    /**
     * 联查适用主体位图列表
     */
    private DisBitSet<Long, String> linkApplyEntityBitSet;
    /**
     * 线程安全的联查项列表缓存
     */
    private final Map<Long, List<LinkageItem>> linkageItemMapCache = new ConcurrentHashMap<>();
    /**
     * 联查配置表（懒创建）
     */
    private final Map<String, LinkageConfiguration> entity2LinkageConfigurationMap = new ConcurrentHashMap<>(16);
    /**
     * 过滤条件（组织架构、版本等通用信息）
     */
    private final FilterCondition filterCondition = new FilterCondition();


    public static LinkageConfigurationPool create(long modelId, long scenarioId, long yearId, long periodId) {
        // The loader constructs the pool and runs init() before handing it to the cache, so a pool
        // returned here already has its id set and bit set filled.
        return (LinkageConfigurationPool) GlobalCacheServiceHelper.getOrLoadNode(buildPoolCacheKey(modelId, scenarioId, yearId, periodId),
                () -> new LinkageConfigurationPool(modelId, scenarioId, yearId, periodId).init());
    }

    /**
     * Constructor.
     *
     * @param modelId    the modelId
     * @param scenarioId the scenarioId
     * @param yearId     the yearId
     * @param periodId   the periodId
     */
    LinkageConfigurationPool(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // The constructor takes year before period, and the same order is passed to the
        // org-structure and version parameters.
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.periodId = periodId;
        this.yearId = yearId;
        // 初始化查询条件中的通用信息
        filterCondition.setOrgStructParam(new FilterOrgStructParam(
                modelId, scenarioId, yearId, periodId).setCacheName(false));
        filterCondition.setICVersionParam(new VersionParam(modelId, scenarioId, yearId, periodId));
    }

    /**
     * 获取主体对应的联查配置
     */
    public LinkageConfiguration getLinkConfiguration(String entityNum) {
        // 按主体缓存联查配置，重复获取直接返回即可
        if (StringUtils.isEmpty(entityNum)) {
            return null;
        }
        // Returns null for an empty entity number, so callers must handle that. Otherwise it keeps
        // the linkage ids the bit set matches to the entity and loads their items once. For
        // example, if isMatch(1, "E01") is true and isMatch(2, "E01") is false, the "E01"
        // configuration holds only linkage 1.
        return entity2LinkageConfigurationMap.computeIfAbsent(entityNum, key -> new LinkageConfiguration(this,
                queryLinkageItems(poolIdSet.stream().filter(linkId -> linkApplyEntityBitSet.isMatch(linkId, entityNum)).collect(Collectors.toSet()))));
    }

    /**
     * 获取通用的联查配置
     */
    LinkageConfiguration getCommonConfiguration() {
        // Common linkages are those without a bit set row: either no applicable-entity entries, or
        // an entity scope that resolved to nothing.
        return entity2LinkageConfigurationMap.computeIfAbsent(" ", key -> new LinkageConfiguration(this,
                queryLinkageItems(poolIdSet.stream().filter(linkId -> !linkApplyEntityBitSet.hasRow(linkId)).collect(Collectors.toSet()))));
    }


    /**
     * Builds a map from linkage id to items. Cached lists are reused, and the remaining ids are
     * loaded together in one query ordered by header id, then entry id, so each list keeps entry
     * order. An id whose query returns no rows gets no entry and stays uncached, so later calls
     * query it again.
     */
    private Map<Long, List<LinkageItem>> queryLinkageItems(Collection<Long> linkIds) {
        Map<Long, List<LinkageItem>> linkageItemMap = new HashMap<>(linkIds.size());
        // 获取到所有适用的联查项
        synchronized (this) {
            Set<Long> cacheIdSet = new HashSet<>(linkIds.size());
            for (Long linkId : linkIds) {
                List<LinkageItem> linkageItems = linkageItemMapCache.get(linkId);
                // A cached list that is empty is treated the same as a missing one and queried
                // again.
                if (CollectionUtil.isEmpty(linkageItems)) {
                    cacheIdSet.add(linkId);
                    continue;
                }
                linkageItemMap.put(linkId, linkageItems);
            }
            if (!cacheIdSet.isEmpty()) {
                String modelNum = MemberReader.findModelNumberById(modelId);
                // 查询未缓存的联查项
                LinkageItem item = null;
                for (IDynamicObjectModel link : AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow,
                        "bcm_linkagemapping", getSelectProperties(), new QFBuilder("id", "in", cacheIdSet).toArray(),
                        "id asc,entryentity.id asc")) {
                    if (link == null) continue;
                    item = new LinkageItem();
                    item.setPkId(link.getLong("entryentity.id"));
                    item.setTemplateName(link.getString("entryentity.template.name"));
                    item.setGroupNum(link.getString("entryentity.groupnum"));
                    item.setOperator(link.getString("entryentity.operator"));
                    item.setLinkageType(LinkageTypeEnum.getValueByIndex(link.getString("entryentity.linkagetype")));
                    item.setWeight(link.getInt("entryentity.weight"));
                    // Each dimension member is read from the entry field given by findRealFieldKey
                    // for the dimension's mapped field; getSelectProperties selects those same
                    // fields, so the two must change together.
                    for (Dimension dim : LinkServiceHelper.queryLinkDimensionMap(getModelId()).values()) {
                        item.getDimMemSelectRangeMap().put(dim.getNumber(), BcmThreadCache.findNodeById(modelNum, dim.getNumber(),
                                link.getBaseDataId("entryentity." + LinkServiceHelper.findRealFieldKey(dim.getFieldmapped()))));
                    }
                    // The new list goes into both the result and the shared cache. Later rows of
                    // the same header append to it, so the cache ends up with the complete list.
                    linkageItemMap.computeIfAbsent(link.getLong("id"), linkageId -> {
                        List<LinkageItem> tmp = Lists.newArrayList();
                        linkageItemMapCache.put(link.getLong("id"), tmp);
                        return tmp;
                    }).add(item);
                }
            }
        }
        return linkageItemMap;
    }

    /**
     * Loads the model's mappings with status "1" among the ids found for the model and scenario,
     * then keeps only those isApply accepts for the pool's year and period.
     */
    private LinkageConfigurationPool init() {
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "in", LinkageMappingServiceHelper.queryIds(modelId, scenarioId));
        qf.add("status", "=", "1");
        // 生效的联查ID
        Set<Long> allLinkIds = new HashSet<>(16);
        // 联查适用主体表
        Map<Long, Set<String>> linkEntityNumsMap = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping",
                "id,effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope,applyentity.entityisexcept,applyentity.entitymeb,applyentity.property,applyentity.propertyvalue,applyentity.entityrange",
                qf.toArray()).values().forEach(linkageMapping -> {
            if (ConvertDifferenceHandle.isApply(yearId, periodId, linkageMapping.getDynamicObjectCollection("effective"), yearIdsList)) {
                Long linkId = linkageMapping.getLong("id");
                allLinkIds.add(linkId);
                // 查询适用主体
                DimensionVersionScope entityScope = getApplyEntityScope(modelId, linkageMapping);
                // A mapping with no applyentity rows, or whose scope resolves to no entity
                // numbers, gets no bit set row and so falls into the common configuration.
                if (entityScope != null) {
                    entityScope.setMemberCache(false);
                    Set<String> entityNums = entityScope.getResolveScopeMemNumSet(getFilterCondition());
                    if (!entityNums.isEmpty()) {
                        linkEntityNumsMap.put(linkId, entityNums);
                    }
                }
            }
        });
        poolIdSet.addAll(allLinkIds);
        linkApplyEntityBitSet = buildLinkApplyEntityBitSet(linkEntityNumsMap);
        return this;
    }

    /**
     * 构建联查适用主体位图
     */
    private DisBitSet<Long, String> buildLinkApplyEntityBitSet(Map<Long, Set<String>> linkEntityNumsMap) {
        // The bit set's columns are the union of every linkage's entity numbers; each row is then
        // filled with its own linkage's numbers.
        Set<String> allEntityNums = new HashSet<>();
        linkEntityNumsMap.values().forEach(allEntityNums::addAll);
        DisBitSet<Long, String> linkApplyEntityBitSet = new DisBitSet<>(linkEntityNumsMap.keySet(), allEntityNums);
        linkEntityNumsMap.forEach(linkApplyEntityBitSet::put);
        return linkApplyEntityBitSet;
    }

    /**
     * Returns null when the mapping has no applyentity rows. Otherwise it adds one range per row
     * from the member id, the range code and the include or exclude flag taken from
     * entityisexcept.
     */
    public static DimensionVersionScope getApplyEntityScope(Long modelId, DynamicObject dyn) {
        DynamicObjectCollection applyentities
                = dyn.getDynamicObjectCollection("applyentity");
        if (!CollectionUtil.isEmpty(applyentities)) {
            DimensionVersionScope dimensionScope = new DimensionVersionScope(
                    modelId, MemberReader.getDimensionIdByNum(modelId, "Entity"));
            for (DynamicObject dy : dyn.getDynamicObjectCollection("applyentity")) {
                dimensionScope.addDimMemRange(dy.getLong("entitymeb.id"),
                        dy.getInt("entityrange"),
                        ExceptEnum.getExcepByCode(dy.getString("entityisexcept")));
            }
            return dimensionScope;
        }
        return null;
    }


    /**
     * Besides the fixed header and entry columns, selects one entry field per linkage dimension of
     * the model.
     */
    private Set<String> getSelectProperties() {
        Set<String> selectProperties = new HashSet<>(16);
        selectProperties.add("id");
        selectProperties.add("number");
        selectProperties.add("entryentity.id");
        selectProperties.add("entryentity.template.name");
        selectProperties.add("entryentity.groupnum");
        selectProperties.add("entryentity.linkagetype");
        selectProperties.add("entryentity.weight");
        selectProperties.add("entryentity.operator");
        for (Dimension dimension : LinkServiceHelper.queryLinkDimensionMap(getModelId()).values()) {
            selectProperties.add("entryentity." + LinkServiceHelper.findRealFieldKey(dimension.getFieldmapped()));
        }
        return selectProperties;
    }


    public Long getModelId() {
        return modelId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getYearId() {
        return yearId;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }


    /**
     * For example, model 1, scenario 2, year 3 and period 4 give
     * "LinkageConfigurationPool:1:2:3:4", with year placed before period.
     */
    private static String buildPoolCacheKey(long modelId, long scenarioId, long yearId, long periodId) {
        return "LinkageConfigurationPool:" + modelId + ":" + scenarioId + ":" + yearId + ":" + periodId;
    }

}
