/*
 * Utility methods for data integration schemes: they narrow a list of scheme ids by scenario,
 * period, date window, entity assignment or mapped member, collect simple group mappings and
 * default push values per target member, and clear OLAP data and route tables for replace-mode
 * imports. Most methods build QFilter or QFBuilder conditions, read bcm_isgroupmap, bcm_isdimmap
 * and bcm_isscheme through the query service helpers, and fold the rows into sets or maps of
 * scheme ids. Inheritance works in two steps: a child scheme's simple dimension mapping names a
 * parent scheme in inheritancescheme, and the parent's group maps are then counted for the child.
 * The remaining methods cover permission-based scheme lists, data-source column naming, metric
 * collection and per-row matching of simple mappings against an integration context. Several
 * filters rewrite the caller's collection in place, so the caller must pass mutable collections.
 */
package kd.fi.bcm.business.integration.di.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.fi.bcm.business.datasource.DatasourceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.integration.di.ctx.DICompare;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedBuilder;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowSrc;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.datasource.DatasouceColumn;
import kd.fi.bcm.common.datasource.DatasouceColumnExt;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.RandomStringUtils;

/**
 * 数据集成工具类
 */
public class DIIntegrationUtil {

    /**
     * Shared logger; used for the period-date parse failure, dropped tables, data-source column
     * errors and the model field count.
     */
    private static final Log log = LogFactory.getLog(DIIntegrationUtil.class);
    /**
     * Target member number that marks a group mapping as an ignore entry;
     * getSimpleMapAndDefaultTarQuery returns these rows apart from the others.
     */
    private static final String IGNORE = "IGNORE";
    /**
     * Wildcard member number; every filter here that matches a target member also accepts rows
     * whose target is "*".
     */
    private static final String ALL = "*";

    /**
     * Delegates unchanged to getSimpleMapAndDefaultTarQuery, so the same side effect applies:
     * tarMembs gains IGNORE and "*".
     */
    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTar(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {
        return getSimpleMapAndDefaultTarQuery(dimId, schemeIds, tarMembs);
    }

    /**
     * schemeInherit holds (child dimension map id, child scheme id, parent scheme id). The method
     * reads the parent's simple mappings on dimId whose target is in tarMembs and appends them to
     * addMappings, relabelled as belonging to the child scheme.
     */
    private static void handleInherit(Tuple<Long, Long, Long> schemeInherit, List<String> tarMembs, Long dimId, List<DynamicObject> addMappings, String number) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeInherit.p3)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId))
                .and("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        // Only the parent scheme's simple dimension mappings on the same target dimension are
        // candidates; getInHerDimMapList then keeps those whose number is compatible with the
        // child's number.
        DynamicObjectCollection inHerDimMapCollection = QueryServiceHelper.query("bcm_isdimmap", "id,scheme, number", filter.toArray());
        //获取需要添加的 维度映射 scheme 和 parentscheme
        List<DynamicObject> inHerDimMapList = getInHerDimMapList(number, inHerDimMapCollection);
        //查询parentscheme groupMap 数据
        for (DynamicObject inHerDimMap : inHerDimMapList) {
            // A fresh builder is created on each pass, so the scheme and dimmap conditions from an
            // earlier parent mapping never carry over.
            QFBuilder qfb = new QFBuilder();
            // Rows with a zero scheme are skipped, because a query with schemeid 0 cannot belong
            // to the parent being inherited.
            if (inHerDimMap == null || inHerDimMap.getLong("scheme") == 0) {
                continue;
            }
            qfb.add("schemeid", QCP.equals, inHerDimMap.getLong("scheme"));
            qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);
            qfb.and("dimmapid", QCP.equals, inHerDimMap.getLong("id"));
            DynamicObjectCollection groupMaps = QueryServiceHelper.query("bcm_isgroupmap", getSelectField(), qfb.toArray());
            for (DynamicObject groupMap : groupMaps) {
                if (groupMap == null) {
                    continue;
                }
                // The schemeid is overwritten with the child scheme id (p2), so that later
                // grouping by schemeid credits the inherited mapping to the child and not to the
                // parent.
                groupMap.set("schemeid", schemeInherit.p2);
                addMappings.add(groupMap);
            }
        }
    }

    /**
     * 获取可继承的父方案维度映射
     */
    public static List<DynamicObject> getInHerDimMapList(String number, DynamicObjectCollection inHerDimMapCollection) {
        // Returns the parent mappings compatible with the child mapping number, for example
        // "X-A,B,C". The part after the first "-" is split on commas to count dimensions, three
        // here.
        List<DynamicObject> inHerDimMapList = new ArrayList<>(16);
        // 是否启用简单映射继承规则
        boolean mapInheritRule = (boolean) ThreadCache.get("MapInheritRule", () -> {
            return ConfigServiceHelper.getGlobalBoolParam("MapInheritRule");
        });
        String[] split = number.split("-");
        // A number with no "-" has no dimension part, so nothing is inherited and an empty list is
        // returned.
        if (split.length < 2) { // 编码中不含维度部分
            return inHerDimMapList;
        }
        int length = split[1].split(",").length;
        for (DynamicObject obj : inHerDimMapCollection) { // 父 维度映射
            String fatherNumber = obj.getString("number");
            // With the rule on, only a parent whose number is exactly "X-A,B,C" qualifies.
            if (mapInheritRule) { // 启用继承规则：编码须完全一致
                if (number.equals(fatherNumber)) {
                    inHerDimMapList.add(obj);
                }
            } else { // 不启用 继承规则 粗校：只比较维度个数
                // With the rule off, a parent "Y-D,E,F" also qualifies because it has three
                // dimensions too; "Y-D,E" is rejected, and so is a parent number with no "-".
                String[] fatherSplit = fatherNumber.split("-");
                if (fatherSplit.length < 2 || length != fatherSplit[1].split(",").length) {
                    continue;
                }
                inHerDimMapList.add(obj);
            }
        }
        return inHerDimMapList;
    }

    /**
     * 根据 scheme和dimmap 得到 groupmap_dyn
     */
    private static DynamicObject[] getGroupMapDynamicObject(Set<Long> extendsSchemeIds, List<String> tarMembs, Set<Long> dimMapId) {
        // Loads full group map objects, not query rows, for the given parent schemes and their
        // dimension maps, restricted to the target member numbers passed in.
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, extendsSchemeIds);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);
        // 添加 dimmap组件
        qfb.and("dimmapid", QCP.in, dimMapId);
        return BusinessDataServiceHelper.load("bcm_isgroupmap", getSelectField(), qfb.toArray());
    }

    /**
     * 得到 dimmap_dyn
     */
    private static DynamicObjectCollection getDimDynamicObjectBySchemeId(Set<Long> schemeIds, Long dimId) {
        // Returns the simple-type dimension mappings of the given schemes whose target entry is
        // dimId. inheritancescheme is included so that callers can find the parent scheme; it is 0
        // when there is none.
        QFilter filter = new QFilter("scheme", QCP.in, schemeIds)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId))
                .and("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        return QueryServiceHelper.query("bcm_isdimmap", "id,inheritancescheme,scheme, number", filter.toArray());
    }

    public static Pair<Map<String, Set<Long>>, Map<String, Set<Long>>> getSimpleMapAndDefaultTarQuery(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {
        // Returns a pair: the first map links each non-ignore target member number to the scheme
        // ids that map to it, either through a group mapping or through a default push value; the
        // second map links IGNORE to the schemes with ignore mappings.
        Set<Long> scheme = new HashSet<>(schemeIds);
        // 得到 dimmap_dyn
        DynamicObjectCollection dimmap = getDimDynamicObjectBySchemeId(scheme, dimId);
        Set<Long> dimmapids = new HashSet<>(8);
        // 得到dimMapid
        dimmap.forEach(d -> {
            dimmapids.add(d.getLong("id"));
        });
        dimmap.stream().forEach(d -> {
            dimmapids.add(d.getLong("id"));
        });
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimmapids);
        qfb.add("isgrouptargmapentry.tardimension", QCP.equals, dimId);
        // IGNORE and "*" are appended to the caller's tarMembs, so the list must be mutable and
        // keeps both entries after the call; the default push value query below also sees them.
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, tarMembs);
        /* **查询返回结果集** */
        DynamicObjectCollection groupMaps = QueryServiceHelper.query("bcm_isgroupmap", getSelectFieldQuery(), qfb.toArray());

        /* --得到可继承简单映射--  */
        List<DynamicObject> addMappings = new ArrayList<>(8);
        // A mapping with a non-zero inheritancescheme pulls in its parent's group maps. The child
        // mapping number is passed on so that only parent mappings of matching shape are used.
        for (DynamicObject dimMap : dimmap) {
            if (dimMap.getLong("inheritancescheme") != 0) {
                Tuple<Long, Long, Long> schemeInher = Tuple.create(dimMap.getLong("id"), dimMap.getLong("scheme"), dimMap.getLong("inheritancescheme"));
                //子维度映射 的 number
                String number = dimMap.getString("number");
                handleInherit(schemeInher, tarMembs, dimId, addMappings, number);
            }
        }
        // Inherited rows are appended to the query result before grouping, so they are counted
        // exactly like the scheme's own rows.
        if (addMappings.size() > 0) {
            groupMaps.addAll(addMappings);
        }

        //筛选一次
        List<DynamicObject> ignoreDyns = groupMaps.stream().filter(d ->
                        IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber")))
                .collect(Collectors.toList());
        List<DynamicObject> otherDyns = groupMaps.stream().filter(d ->
                        !(IGNORE.equals(d.getString("isgrouptargmapentry.tarmembnumber"))))
                .collect(Collectors.toList());
        Map<String, Set<Long>> result = new HashMap<>(tarMembs.size());
        //解析出 其他单独的数据映射 （排除忽略的）
        otherDyns.forEach(l -> {
            Set<Long> schemes = result.getOrDefault(l.getString("isgrouptargmapentry.tarmembnumber"), new HashSet<>(10));
            schemes.add(l.getLong("schemeid"));
            result.put(l.getString("isgrouptargmapentry.tarmembnumber"), schemes);
        });

        //解析出其他 忽略分组的数据映射
        Map<String, Set<Long>> resultIgnore = new HashMap<>(tarMembs.size());
        ignoreDyns.forEach(l -> {
            Set<Long> schemes = resultIgnore.getOrDefault(l.getString("isgrouptargmapentry.tarmembnumber"), new HashSet<>());
            schemes.add(l.getLong("schemeid"));
            resultIgnore.put(l.getString("isgrouptargmapentry.tarmembnumber"), schemes);
        });
        //查询出默认推送值。
        qfb.clear();
        qfb.add("scheme", QCP.in, schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", QCP.equals, dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", QCP.in, tarMembs);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap", "id,scheme.id,isdimmaptargentry.isdimmaptargdefval.targetmemnum", qfb.toArray());
        Map<String, Set<Long>> schemes4Defval = new HashMap<>(tarMembs.size());
        // Default push values are grouped by their target member number: a row (B, s4) gives {B:
        // [s4]}.
        dimMaps.stream().forEach(l -> {
            String tarMem = l.getString("isdimmaptargentry.isdimmaptargdefval.targetmemnum");
            Set<Long> schemes = schemes4Defval.getOrDefault(tarMem, new HashSet<Long>(10));
            schemes.add(l.getLong("scheme.id"));
            schemes4Defval.put(tarMem, schemes);
        });
        // Default-value schemes are merged into the first map. With the example above the result
        // becomes {A: [s1, s2], "*": [s3], B: [s4]}; a member present in both maps gets the union
        // of its sets.
        if (schemes4Defval.size() > 0) {
            schemes4Defval.forEach((k, v) -> {
                Set<Long> orDefault = result.getOrDefault(k, new HashSet<Long>(10));
                orDefault.addAll(v);
                result.put(k, orDefault);
            });
        }
        return Pair.onePair(result, resultIgnore);
    }

    /**
     * 查询所需要得简单映射字段
     */
    private static String getSelectField() {
        // Fields of a full group map load: id, scheme, dimension map, target entry details and the
        // source entry priority.
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("schemeid");
        fields.add("dimmapid");
        fields.add("isgrouptargmapentry.tarmember");
        fields.add("isgrouptargmapentry.id");
        fields.add("isgrouptargmapentry.tardimension");
        fields.add("isgrouptargmapentry.tarmembnumber");
        fields.add("isgroupsrcmapentry.priority");
        return String.join(",", fields);
    }

    private static String getSelectFieldQuery() {
        // Shorter field list for query rows, which only need scheme, dimension map and target
        // member number.
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("schemeid");
        fields.add("dimmapid");
        fields.add("isgrouptargmapentry.tarmembnumber");
        return String.join(",", fields);
    }

    /**
     * 过滤掉场景/日期 不匹配的方案
     *
     * @param modelid
     * @param scenarioNum
     * @param periodNum
     * @param yearNum
     * @param schemeIds
     */
    public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum, String periodNum, String yearNum, List<Long> schemeIds, Boolean isOnlyEnable) {
        // Period matching is done first, then the date window is applied to its survivors; at the
        // end the caller's list is replaced with the final set, so the list must be mutable and
        // its order is lost.
        Set<Long> scenarioSchemeIds = filterSchemeByScenePeriod(modelid, scenarioNum, schemeIds);

        filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds, isOnlyEnable);

        schemeIds.clear();
        schemeIds.addAll(scenarioSchemeIds);
    }

    /**
     * 过滤场景和期间
     *
     * @param modelid
     * @param scenarioNum
     * @param schemeIds
     * @return
     */
    public static Set<Long> filterSchemeByScenePeriod(long modelid, String scenarioNum, List<Long> schemeIds) {
        // A scheme is kept when it maps to the scenario's period members, to "*", inherits such a
        // mapping from a parent scheme, or has one of them as a period default push value.
        Set<Long> scenarioSchemeIds = new HashSet<>(16);
        Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
        // A model with no scenario–period mapping at all empties the caller's list as well as
        // returning an empty set.
        if (sceneperiods.size() == 0) {
            // 该模型下没有场景期间映射
            schemeIds.clear();
            return scenarioSchemeIds;
        }
        // When the scenario has no entry, an empty set is returned but the caller's list is left
        // unchanged.
        List<String> periods = sceneperiods.get(scenarioNum);
        if (periods == null) {
            return scenarioSchemeIds;
        }
        // 加入通配符 *
        periods.add(ALL);
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, periods);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        dyns.forEach(dyn -> {
            scenarioSchemeIds.add(dyn.getLong("schemeid.id"));
        });
        //---添加 父级简单映射
        Set<Long> absentMappingSchemes = schemeIds.stream().collect(Collectors.toSet());
        absentMappingSchemes.removeAll(scenarioSchemeIds);
        if (absentMappingSchemes.size() > 0) {
            // 获取periodId
            Long periodId = MemberReader.getDimensionIdByNum(modelid, "Period");
            // Example: child s5 has no period group map, but its simple period mapping names
            // parent p1, and p1 maps period P; s5 is then added.
            scenarioSchemeIds.addAll(addPeriodSchemeIdFromParent(absentMappingSchemes, periods, periodId));
        }

        // 维度映射
        Long dimId = MemberReader.getDimensionIdByNum(modelid, DimTypesEnum.PERIOD.getNumber());
        qfb.clear();
        qfb.add("scheme", QCP.in, schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", QCP.equals, dimId);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", QCP.in, periods);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        dimMaps.forEach(dyn -> {
            scenarioSchemeIds.add(dyn.getLong("scheme.id"));
        });
        return scenarioSchemeIds;
    }

    /**
     * 添加 scene或者period 父级 scheme [返回需要添加的子scheme]
     *
     * @param absentMappingSchemes
     */
    private static Set<Long> addPeriodSchemeIdFromParent(Set<Long> absentMappingSchemes, List<String> periods, Long periodId) {
        // 获取 dimmap_dyn
        DynamicObjectCollection dimMaps = getDimDynamicObjectBySchemeId(absentMappingSchemes, periodId);
        // (dimmapId, 子scheme, 父scheme)
        List<Tuple<Long, Long, Long>> tableList = new ArrayList<>(dimMaps.size());
        // Each tuple records (dimension map id, child scheme, parent scheme); mappings without a
        // parent are skipped.
        for (DynamicObject dimMap : dimMaps) {
            if (dimMap.getLong("inheritancescheme") != 0) {
                tableList.add(Tuple.create(dimMap.getLong("id"), dimMap.getLong("scheme"), dimMap.getLong("inheritancescheme")));
            }
        }
        // 父 scheme
        Set<Long> extendsSchemeIds = new HashSet<>(8);
        for (Tuple<Long, Long, Long> tableItem : tableList) {
            extendsSchemeIds.add(tableItem.p3);
        }
        // 得到父 dimmap
        DynamicObjectCollection parentDimMap = getDimDynamicObjectBySchemeId(extendsSchemeIds, periodId);
        // Parent dimension map ids restrict the group map load to the parents' simple mappings on
        // the same dimension.
        Set<Long> dimMapId = parentDimMap.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // 根据 父 scheme 父 dimMapId 得到 父简单映射
        DynamicObject[] parentGroupMap = getGroupMapDynamicObject(extendsSchemeIds, periods, dimMapId);
        // 额外添加 存在 父简单映射 的 子 scheme
        Set<Long> needAddScheme = new HashSet<>(8);
        // The match is by parent scheme id only: every child pointing at a parent that has any
        // matching group map is added, and the nested loop compares each tuple with each loaded
        // group map.
        for (Tuple<Long, Long, Long> tableEntry : tableList) {
            // 子 scheme 匹配 父 scheme
            for (DynamicObject pGroupMap : parentGroupMap) {
                // Loaded DynamicObjects expose a base-data reference's id under the "_id" suffix,
                // which is why "schemeid_id" is read here and not "schemeid".
                if (tableEntry.p3.equals(pGroupMap.getLong("schemeid_id"))) {
                    // 添加 子scheme
                    needAddScheme.add(tableEntry.p2);
                }
            }
        }
        return needAddScheme;
    }

    /**
     * 按日期过滤
     */
    public static void filterSchemeByDate(long modelid, String periodNum, String yearNum, Set<Long> schemeIds, Boolean isOnlyEnable) {

        // The period member row supplies the effective and expiring month/day, which
        // EntityVersioningUtil turns into concrete start and end dates for the given year.
        QFBuilder qfbPeriod = new QFBuilder();
        qfbPeriod.add("model", "=", modelid);
        qfbPeriod.add("number", "=", periodNum);
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
                "id, number,effmonth, effday, expmonth, expday,dseq", qfbPeriod.toArray());
        Date effDate = EntityVersioningUtil.getFilterDayNew(true, modelid, yearNum, periodDate);
        Date expDate = EntityVersioningUtil.getFilterDayNew(false, modelid, yearNum, periodDate);
        // If either date cannot be built, the error is logged and schemeIds is returned unchanged,
        // so date filtering is skipped rather than emptying the set.
        if (effDate == null || expDate == null) {
            log.error("Failed to parse period date: period={}, year={}", periodNum, yearNum);
            return;
        }

        List<Long> effectiveSchemeIds = Lists.newArrayList();
        QFBuilder qFBuilder = new QFBuilder();
        qFBuilder.add("id", QCP.in, schemeIds);
        // isOnlyEnable is unboxed here, so it must not be null; when true, only schemes with
        // status "1" are loaded.
        if (isOnlyEnable) {
            qFBuilder.add("status", QCP.equals, "1");
        }
        // The order "number asc, versionnumber desc" puts each scheme number's highest version
        // first, which the loop below relies on.
        DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme",
                "id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(),
                "number asc, versionnumber desc");
        Set<String> numberExist = Sets.newHashSet();
        for (DynamicObject dynamic : dynamics) {
            // A version is skipped when it starts after the period ends or expires before the
            // period starts; a null expiring date means the version has no end.
            if (dynamic.getDate("effectivedate").after(expDate)
                    || (dynamic.getDate("expiringdate") != null && dynamic.getDate("expiringdate").before(effDate))) {
                continue;
            }
            String number = dynamic.getString("number");
            // Set.add returns false for a number already seen, so for each scheme number only the
            // highest overlapping version is kept; lower versions with the same number are
            // dropped.
            if (numberExist.add(number)) {
                effectiveSchemeIds.add(dynamic.getLong("id"));
            }
        }

        // The caller's set is replaced, so it must be mutable.
        schemeIds.clear();
        schemeIds.addAll(effectiveSchemeIds);
    }

    /**
     * 根据场景过滤方案
     *
     * @param modelNum
     * @param schemeIds
     * @param scenarioNum
     */
    public static Set<Long> filterByScenario(String modelNum, List<Long> schemeIds, String scenarioNum) {

        // The scenario member is used both for its dimension id and for matching; its number is
        // matched directly or through "*".
        IDNumberTreeNode scenMember = MemberReader.findScenaMemberByNum(modelNum, scenarioNum);

        Set<Long> result = new HashSet<>();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("isgrouptargmapentry.tardimension", QCP.equals, scenMember.getDimId());
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, new String[]{scenarioNum, ALL});
        DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        singMaps.forEach(item -> {
            result.add(item.getLong("schemeid.id"));
        });

        //   获取场景父级 scheme
        Set<Long> absentMappingSchemes = schemeIds.stream().collect(Collectors.toSet());
        absentMappingSchemes.removeAll(result);
        if (absentMappingSchemes.size() > 0) {
            //获取场景dimId
            Long scenceId = scenMember.getDimId();
            List<String> targMember = new ArrayList<>(8);
            targMember.add(scenarioNum);
            targMember.add(ALL);
            result.addAll(addPeriodSchemeIdFromParent(absentMappingSchemes, targMember, scenceId));
        }

        qfb.clear();
        // 场景默认推送值
        qfb.add("scheme", QCP.in, schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", QCP.equals, scenMember.getDimId());
        // Unlike the group map query, the default push value must equal the scenario number
        // exactly; "*" is not accepted here.
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", QCP.equals, scenarioNum);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap", "id,scheme.id", qfb.toArray());
        dimMaps.forEach(item -> {
            result.add(item.getLong("scheme.id"));
        });
        return result;
    }

    /**
     * 根据导入模式，清理数据
     *
     * @param model
     * @param schemePair
     * @param specialDimMembers
     */
    public static String clearDataByImportMode(Pair<Long, String> model, Pair<Long, String> schemePair, List<Map<String, String>> specialDimMembers) {
        // Clearing happens only when the scheme's import mode is a replace import; for any other
        // mode the method does nothing and returns "".
        Long replaceImportMode = getReplaceImportMode(schemePair.p1);
        if (!Objects.isNull(replaceImportMode)) {
            //获取其他分析维度的成员
            Map<String, Set<String>> dimMembers = setMoreDimMembers(model, replaceImportMode);
            //转维度对应成员的特殊组合
            specialDimMembers.forEach(map -> {
                // Each special combination maps a dimension to one member; it is wrapped into
                // one-element sets. putAll then lets the configured dimensions replace a
                // combination's entry when both use the same key.
                Map<String, Set<String>> members = new HashMap<>(16);
                map.forEach((k, v) -> {
                    Set<String> mems = new HashSet<>(2);
                    mems.add(v);
                    members.put(k, mems);
                });
                members.putAll(dimMembers);
                //如果有维度对应的成员为空
                boolean isHaveEmptyDim = checkHaveEmptyDim(members);
                if (!isHaveEmptyDim) {
                    IntegrationUtil.clearOlapData(model.p2, members);
                }
            });
            // The returned message lists the combinations and the configured ranges as JSON, for
            // display or logging by the caller.
            return String.format(ResManager.loadKDString("清数范围中组合为：%1$s ，指定范围为：%2$s。", "DIIntegrationUtil_0", "fi-bcm-business",
                    new Object[0]), JSON.toJSONString(specialDimMembers), JSON.toJSONString(dimMembers));
        }

        return "";
    }

    /**
     * 判断是否是覆盖导入
     *
     * @param schemeId
     * @return
     */
    public static Long getReplaceImportMode(Long schemeId) {
        // Returns the scheme's import mode id when that mode is a replace import, otherwise null.
        QFilter qf = new QFilter("id", QCP.equals, schemeId);
        Long importModeId = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray()).getLong("importmodeid");

        QFilter qFilterId = new QFilter("id", QCP.equals, importModeId);
        QFilter qFilterMode = new QFilter("importmode", QCP.equals, ISImpModeEnum.REPLACEIMPORT.getCode());
        return QueryServiceHelper.exists("di_importmode", new QFilter[]{qFilterId, qFilterMode}) ? importModeId : null;

    }

    /**
     * 检查是否存在空维度
     *
     * @param dimMembers
     * @return
     */
    private static boolean checkHaveEmptyDim(Map<String, Set<String>> dimMembers) {
        // Returns true on the first dimension whose member set is null or empty; an empty map
        // returns false.
        for (Map.Entry<String, Set<String>> map : dimMembers.entrySet()) {
            if (map.getValue() == null || map.getValue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置其他维度的组合
     *
     * @param model
     */
    private static Map<String, Set<String>> setMoreDimMembers(Pair<Long, String> model, Long importModeId) {
        // Builds dimension type → member numbers from the bcm_iscleardataconfig rows of the import
        // mode; with no rows the map is empty.
        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        QFilter qf = new QFilter("importmode", QCP.equals, importModeId);
        DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_iscleardataconfig", "dimmemberid,dimtype,membernumber,scope",
                new QFilter[]{qf});
        if (configs != null && configs.length != 0) {
            Map<String, DynamicObject> dimTypeMap = new HashMap<>();
            DynamicObject dimObj = null;
            Set<String> tempSet = null;
            for (DynamicObject dynamicObject : configs) {
                String dimtype = dynamicObject.getString("dimtype");
                long membId = dynamicObject.getLong("dimmemberid");
                int scope = dynamicObject.getInt("scope");
                String membernumber = dynamicObject.getString("membernumber");

                // Dimension objects are cached per dimension type, so several config rows on the
                // same dimension resolve it only once.
                dimObj = dimTypeMap.get(dimtype);
                if (dimObj == null) {
                    dimObj = IntegrationUtil.getDimPair(model.p1, dimtype);
                    dimTypeMap.put(dimtype, dimObj);
                }

                List<Long> membIds = new ArrayList<>();
                membIds.add(membId);
                // A dimension type that cannot be resolved stops the whole clearing with a
                // business exception.
                if (dimObj == null) {
                    throw new KDBizException("dimObj is null,dimtype is " + dimtype);
                }
                // getMember tells whether the id is a regular member (1) or a custom property
                // value (2). MembRangeItem is told the id is custom when the result is not 1.
                Pair<Integer, Map<Object, DynamicObject>> member = getMember(dimObj, membIds);

                Set<String> numbers = new HashSet<>();
                MembRangeItem membRange = new MembRangeItem(dimObj.getString("memberform"), membId, membernumber, RangeEnum.getRangeByVal(scope), (int) member.p1 != 1, model.p1);
                // The range item expands the member by its scope, for example the member alone or
                // with its descendants depending on RangeEnum, and collects every matched number.
                membRange.matchItems((c) -> {
                    numbers.add(c.number);
                });
                // Numbers from several config rows on the same dimension type are merged into one
                // set.
                tempSet = dimMembers.computeIfAbsent(dimtype, (k) -> {
                    return new HashSet<>();
                });
                tempSet.addAll(numbers);
            }
            return dimMembers;
        } else {
            return dimMembers;
        }
    }

    /**
     * 根据成员id获取set
     *
     * @param dimObj
     * @param membIds
     * @return
     */
    public static Pair<Integer, Map<Object, DynamicObject>> getMember(DynamicObject dimObj, List<Long> membIds) {
        //查询维度成员
        QFilter qf = new QFilter("id", QCP.in, membIds);
        // Looks up the ids first in the dimension's own member form; for the user-defined member
        // form the dimension id is added as a filter.
        String memberform = dimObj.getString("memberform");
        Long dimId = dimObj.getLong("id");
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(memberform);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(memberform, "number,name", isUserDefine ? new QFilter[]{qf, new QFilter("dimension", QCP.equals, dimId)} : qf.toArray());
        //用户自定义，结构属性
        if (result.isEmpty()) {
            result = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "number,name,parentid", new QFilter[]{qf, new QFilter("dimension", QCP.equals, dimId)});
            return Pair.onePair(2, result);
        } else {
            //应用成员
            return Pair.onePair(1, result);
        }
    }

    /**
     * 获取层级表名称
     *
     * @param schemeId
     * @return
     */
    public static Pair<Boolean, Pair<String, String>> getLevelTable(Long schemeId, String yearNumber, String periodNumber) {
        // Returns (true, existing import and compare table names) when a route for this scheme,
        // year and period exists; otherwise returns (false, new names) without saving any route.
        QFilter schemeQf = new QFilter("scheme", QCP.equals, schemeId);
        QFilter yearNumberQf = new QFilter("year", QCP.equals, yearNumber);
        QFilter periodNumberQf = new QFilter("period", QCP.equals, periodNumber);
        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable"
                , new QFilter[]{schemeQf, yearNumberQf, periodNumberQf});
        if (query.size() > 0) {
            return Pair.onePair(true, Pair.onePair(query.get(0).getString("imptable"), query.get(0).getString("comptable")));
        }
        // New names use the next order: for scheme 100 with max order 3, they are "t_di_100_4" and
        // "t_di_100_4_cp". With no route rows, max stays 1, giving "t_di_100_1".
        DynamicObjectCollection maxorder = QueryServiceHelper.query("di_tableroute", "max(order) as maxorder", new QFilter[]{schemeQf});
        int max = 1;
        if (maxorder.size() > 0) {
            max = maxorder.get(0).getInt("maxorder") + 1;
        }
        return Pair.onePair(false, Pair.onePair("t_di_" + schemeId + "_" + max, "t_di_" + schemeId + "_" + max + "_cp"));

    }

    /**
     * 清理表
     *
     * @param schemeId
     */
    public static void clearTableRoute(long schemeId) {
        // Drops both physical tables of every route row of the scheme, then deletes the route rows
        // themselves.
        QFilter schemeQf = new QFilter("scheme", QCP.equals, schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("di_tableroute", "imptable, comptable"
                , new QFilter[]{schemeQf});
        if (query.size() > 0) {
            for (DynamicObject obj : query) {
                dropTable(obj.getString("imptable"));
                dropTable(obj.getString("comptable"));
            }
        }
        BusinessDataWriter.delete("di_tableroute", new QFilter[]{schemeQf});
    }

    /**
     * 判断表路由中是否存在数据
     *
     * @param schemeId
     * @return
     */
    public static Boolean existTableRouteData(Long schemeId) {
        QFilter schemeQf = new QFilter("scheme", QCP.equals, schemeId);
        return QueryServiceHelper.exists("di_tableroute", schemeQf.toArray());
    }

    /**
     * 删除表
     *
     * @param tableName
     */
    public static void dropTable(String tableName) {
        // Existence is checked first, so a missing table is skipped silently. The name is
        // concatenated into DDL, so it must be a table name taken from route data.
        if (DB.exitsTable(BCMConstant.DBROUTE, tableName)) {
            DB.execute(BCMConstant.DBROUTE, "drop table " + tableName);
            log.warn("DIIntegrationUtil-drop table：" + tableName);
        }
    }

    /**
     * 按照实体 过滤方案
     *
     * @param modelId
     * @param schmeIds
     * @param entityNumber
     */
    public static Set<Long> filterSchemeAssignOrg(Long modelId, List<Long> schmeIds, String entityNumber) {
        // Returns the schemes whose entity assignment, expanded by its range, contains
        // entityNumber. An empty input list returns an empty set without a query.
        Set<Long> newIds = new HashSet<>();
        if (schmeIds.size() <= 0) {
            return newIds;
        }
        String selectProperties = "scheme,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter("scheme", QCP.in, schmeIds).toArray());
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn != null) {
                Long mId = 0L;
                String mnumber = null;
                boolean isCustom = false;
                // An assignment without an entity uses a custom property value instead; when that
                // is empty too, the row is skipped.
                if (entity == null) {
                    // 自定义属性值
                    isCustom = true;
                    DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                    if (ObjectUtils.isEmpty(propertyvalue)) {
                        continue;
                    }
                    mId = propertyvalue.getLong("id");
                    mnumber = propertyvalue.getString("number");
                } else {
                    mId = entity.getLong("id");
                    mnumber = entity.getString("number");
                }
                // isCustom tells the range item whether mId is an entity member or a property
                // value, which changes how the range is expanded.
                MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId,
                        mnumber, RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, modelId);

                // The scheme id is added once per match. The set keeps it unique even when several
                // assignments of one scheme match.
                rangItem.matchItems(c -> {
                    if (StringUtils.equals(entityNumber, c.number)) {
                        // 存在该实体 添加scheme
                        newIds.add(schemeDyn.getLong("id"));
                    }
                });
            }
        }
        return newIds;
    }

    /**
     * Returns the schemes that have a dimension mapping of type code 2 whose default push value
     * list contains a target member number equal to number.
     */
    public static Set<Long> filterSchemeByDimNumberDef(String number, List<Long> schemeIds) {
        // 过滤默认推送值中包含该编码的 scheme 集合
        Set<Long> newchemeIds = new HashSet<>(16);
        QFilter schemeQf = new QFilter("scheme", QCP.in, schemeIds);
        DynamicObject[] dimMapping = BusinessDataServiceHelper.load("bcm_isdimmap", "id, number, tagdimension, tagdimtype, srcdimension, srcdimtype, mappedtype, targetmemnum, tagmemb,scheme.id", new QFilter[]{schemeQf});
        // All mappings of the schemes are loaded and the type is checked in memory; the nested
        // default values are read through the target entry collection.
        for (DynamicObject mapping : dimMapping) {
            if (mapping.getInt("mappedtype") == 2) {
                DynamicObjectCollection dimMappingItem = mapping.getDynamicObjectCollection("isdimmaptargentry");
                for (DynamicObject item : dimMappingItem) {
                    DynamicObjectCollection itemValue = item.getDynamicObjectCollection("isdimmaptargdefval");
                    for (DynamicObject itemObj : itemValue
                    ) {
                        if (number.equals(itemObj.getString("targetmemnum"))) {
                            newchemeIds.add(mapping.getLong("scheme.id"));
                        }
                    }

                }
            }
        }
        return newchemeIds;
    }

    /**
     * 过滤成员映射中包含有某个成员到该方案
     *
     * @param dimensionId
     * @param schemeIds
     * @param number
     */
    public static Set<Long> filterSchemeByDimNumber(Long dimensionId, String number, List<Long> schemeIds, String mappedNumber) {
        // Returns the schemes that have a simple group mapping on dimensionId targeting number or
        // "*". When mappedNumber is given, only mappings with the same prefix and a compatible
        // number are counted.
        Set<Long> newchemeIds = new HashSet<>(16);

        // 按映射编码前缀过滤维度映射
        QFilter schemeQf = new QFilter("scheme", QCP.in, schemeIds);
        QFilter mappedType = new QFilter("mappedtype", QCP.equals, DimMappTypeEnum.SIMPLE.getCode());
        String[] split = null;
        // For mappedNumber "M-D1,D2" the filter becomes number like "M-%", and filterScheme then
        // checks the dimension part "D1,D2".
        if (mappedNumber != null) {
            split = mappedNumber.split("-");
            mappedType.and(new QFilter("number", "like", split[0] + "-%"));
        }
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[]{schemeQf, mappedType});
        List<DynamicObject> res = dimMapping;
        //- 验证继承的方案映射维度粒度是否相同
        if (mappedNumber != null)
            res = filterScheme(split, dimMapping);
        List<String> numberList = new ArrayList<>();
        numberList.add(number);
        numberList.add(ALL);
        // 查询本级
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        // Only the dimension mappings that survive the checks above may supply group maps.
        List<Long> dimMappingIds = res.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
        qfb.add("dimmapid", QCP.in, dimMappingIds);
        qfb.add("isgrouptargmapentry.tardimension", QCP.equals, dimensionId);
        qfb.add("isgrouptargmapentry.tarmembnumber", QCP.in, numberList);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isgroupmap", "schemeid.id", qfb.toArray());
        for (DynamicObject dyn : dyns) {
            newchemeIds.add(dyn.getLong("schemeid.id"));
        }

        return newchemeIds;
    }

    /**
     * 获取拆分后的数据表
     *
     * @param table
     * @param year
     * @param period
     * @return
     */
    public static String getExtendsTable(String table, String year, String period) {
        // A companion "<table>$map" table means the data is split by year and period. Example: for
        // year Y1 and period P3, a row with fkey "Y1#P3" and findex 2 gives "<table>$2".
        if (DB.exitsTable(BCMConstant.DBROUTE, table + "$map")) {
            //分表
            String sql = "select fkey,findex from " + table + "$map";
            DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql);
            try {
                while (dataSet.hasNext()) {
                    Row dataRow = dataSet.next();
                    if (dataRow.getString("fkey").equals(year + "#" + period)) {
                        return table + "$" + dataRow.getInteger("findex");
                    }
                }
            } finally {
                // The data set is closed in finally, so it is released both on the early return
                // and before the exception.
                dataSet.close();
            }

            // Reached only when a map table exists but has no row for this year and period.
            throw new KDBizException(ResManager.loadKDString("当前财年期间未找到对应数据表。", "DIIntegrationUtil_1",
                    "fi-bcm-business", new Object[0]));
        } else {
            return table;
        }

    }

    /**
     * 是否已开启特殊映射
     *
     * @param schemeId
     * @return
     */
    public static Boolean getSpecialMappingStatus(Long schemeId) {

        // A scheme id that does not exist yields false, so queryOne below is not called for it.
        if (!QueryServiceHelper.exists("bcm_isscheme", schemeId)) {
            return Boolean.FALSE;
        }

        QFilter filter = new QFilter("id", QCP.equals, schemeId);

        return QueryServiceHelper.queryOne("bcm_isscheme", "specialmappingable",
                filter.toArray()).getBoolean("specialmappingable");
    }

    /**
     * 获取 srcmeberNumber 返回 Not Like 或 In 这样的的操作以及操作的数字
     *
     * @param members
     * @return
     */
    public static Map<String, String> getSrcNumber(List<DynamicObject> members) {
        // The scope of the first member decides the operator for all members; the list must not be
        // empty, because both get(0) and deleteCharAt need at least one entry.
        int scope = members.get(0).getInt("scope");
        StringBuilder sb = new StringBuilder();
        Map<String, String> result = new HashMap<>(16);
        String key = null;
        switch (MapScopeEnum.getEnumByindex(scope)) {
            case EQUALS:
            case INCLUDE:
                key = "in";
                break;
            case RANGE:
                key = "between";
                break;
            case LIKE:
                key = "like";
                break;
            case NOT_EQUALS:
            case NOT_INCLUDE:
                key = "notin";
                break;
            case NOT_RANGE:
                key = "notbetween";
                break;
            case NOT_LIKE:
                key = "notlike";
                break;
            // A scope with no case leaves key null, and the joined numbers are then stored under a
            // null key.
            default:
                break;
        }
        // Example: members "A" and "B" with an include scope give {"in": "A,B"}; the trailing
        // comma is removed by deleteCharAt.
        members.forEach(m -> {
            sb.append(m.getString("srcmembnumber")).append(",");
        });
        sb.deleteCharAt(sb.length() - 1);
        result.put(key, sb.toString());
        return result;
    }

    /**
     * 获取当前用户无权限的数据集成方案
     */
    public static List<Long> getCurrentUserNoPermDIScheme(Long modelId, Long userId) {
        // A model administrator gets [0]. Otherwise the list comes from the permission map's NO
        // entry, for the request's current user, and [0] replaces an empty or missing list.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        } else {
            List<Long> ids = PermClassEntityHelper
                    .getPermissionMap("bcm_isscheme", String.valueOf(modelId), RequestContext.get().getUserId())
                    .get(DataTypeEnum.NO.getIndex());
            return CollectionUtils.isEmpty(ids) ? Collections.singletonList(0L) : ids;
        }
    }

    /**
     * 获取当前用户无权限的数据集成方案
     */
    public static List<Long> getCurrentUserNoPermDIScheme(Long modelId) {
        // Same as the overload above, but the administrator check also uses the current request
        // user.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        } else {
            List<Long> ids = PermClassEntityHelper
                    .getPermissionMap("bcm_isscheme", String.valueOf(modelId), RequestContext.get().getUserId())
                    .get(DataTypeEnum.NO.getIndex());
            return CollectionUtils.isEmpty(ids) ? Collections.singletonList(0L) : ids;
        }
    }

    /**
     * 获取当前用户有写权限的数据集成方案
     */
    public static List<Long> getCurrentUserWritePermScheme(Long modelId) {
        // Write-permission schemes of the current user; there is no administrator shortcut, and
        // [0] replaces an empty list.
        List<Long> ids = PermClassEntityHelper
                .getPermissionMap("bcm_isscheme", String.valueOf(modelId), RequestContext.get().getUserId())
                .get(DataTypeEnum.WRITEIN.getIndex());
        return CollectionUtils.isEmpty(ids) ? Collections.singletonList(0L) : ids;
    }

    /*
     *获取当前用户有读权限及无权限以及禁用的数据集成方案
     */
    public static List<Long> getCurrentUserReadAndNoPermAndDisableScheme(Long modelId) {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);

        } else {
            // Read-permission schemes with status "0" are combined with the no-permission list.
            // Because that list is never empty, the combined list always has at least one entry.
            List<Long> ids = getCurrentUserReadPermScheme(modelId);
            QFilter filter = new QFilter("id", QCP.in, ids);
            filter.and("status", QCP.in, "0");
            List<Long> readAndDisablePermScheme = QueryServiceHelper.query("bcm_isscheme", "id", filter.toArray())
                    .stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());

            readAndDisablePermScheme.addAll(getCurrentUserNoPermDIScheme(modelId));

            return CollectionUtils.isEmpty(readAndDisablePermScheme) ? Collections.singletonList(0L) : readAndDisablePermScheme;
        }

    }

    /**
     * 获取当前用户有读权限的数据集成方案
     */
    public static List<Long> getCurrentUserReadPermScheme(Long modelId) {
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return Collections.singletonList(0L);
        } else {
            List<Long> ids = PermClassEntityHelper
                    .getPermissionMap("bcm_isscheme", String.valueOf(modelId), RequestContext.get().getUserId())
                    .get(DataTypeEnum.READ.getIndex());
            return CollectionUtils.isEmpty(ids) ? Collections.singletonList(0L) : ids;
        }
    }

    /**
     * 是否有编辑方案的权限
     */
    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        // 若是没有权限时默认有所有方案的编辑权限
        QFBuilder range = new QFBuilder("entityid", QCP.in, schemeId);
        // A scheme with no permission class entry in this model is editable by everyone, so the
        // user and permission checks run only for classified schemes.
        range.and("model", QCP.equals, modelId);
        if (!QueryServiceHelper.exists("bcm_permclass_entity", range.toArray())) {
            return true;
        }
        // 超级管理员返回true
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (adminUserBol) {
            return true;
        }
        // A non-administrator needs the scheme id in their write-permission list; the [0]
        // placeholder never equals a real scheme id.
        List<Long> writePrem = getCurrentUserWritePermScheme(modelId);
        if (writePrem.contains(schemeId)) {
            return true;
        }
        return false;
    }

    /**
     * 根据实体id得到编码
     *
     * @param id
     * @return
     */
    public static String getBaseEntListNumberById(long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", filter.toArray()).getString("number");
    }

    /**
     * 获取模型下所有的字段
     *
     * @param id 模型
     * @return
     */
    public static List<Map<String, Object>> getFieldsByModel(long id) {
        // Asks the epm/epdm MainModelService for all fields of the model; a null response or a
        // code other than 200 raises a business exception.
        Map<String, Object> params = new HashMap<>();

        params.put("model", id);
        params.put("cols", null);
        params.put("compatible", true);


        EPDMDataResponse<List<Map<String, Object>>> response = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "fields", new Object[]{params});

        if (response == null || response.getCode() != 200) {
            throw new KDBizException(ResManager.loadKDString("模型信息获取失败。", "DISchemeEditPlugin_39", "fi-bcm-formplugin", new Object[0]));
        }

        // 没有主键时自动添加
        addFid(response.getData());
        log.info("getFieldsByModel size is:" + response.getData().size());
        return response.getData();
    }

    /**
     * 部分模型基表 number 会重复，即 field,类型不同，现在数据集成按照number对应来处理，所以要过滤重复的字段。
     */
    @SuppressWarnings("unused")
    private static List<Map<String, Object>> disNumber(List<Map<String, Object>> data) {
        // Keeps the first entry for each "field" value and drops later ones, keeping the order.
        List<Map<String, Object>> res = new ArrayList<>(16);
        // 出现过的number
        Set<String> numberSet = new HashSet<>(16);
        for (Map<String, Object> map : data) {
            if (numberSet.add(map.get("field").toString())) {
                res.add(map);
            }
        }
        return res;
    }

    /**
     * 解决方案没有主键的问题
     *
     * @param data
     */
    private static void addFid(List<Map<String, Object>> data) {
        // Returns as soon as any entry has isprimary true. Otherwise an int "fid" entry marked as
        // primary is appended, so the field list always ends up with a primary key.
        boolean isPrimaryKey = false;
        for (Map<String, Object> vo : data) {
            isPrimaryKey = vo.get("isprimary") == null ? false : (boolean) vo.get("isprimary");
            if (isPrimaryKey) {
                return;
            }
        }
        if (!isPrimaryKey) {
            Map<String, Object> vo = new HashMap<>(16);
            vo.put("field", "fid");
            vo.put("datatype", "int");
            vo.put("isprimary", true);
            vo.put("content", "Primary key");
            data.add(vo);
        }

    }

    /**
     * Lists the scheme's base entity entries; the "$metric$" entry is left out unless needMetric
     * is true.
     */
    public static List<DynamicObject> getBaseEntListBySchemeId(long schemeId, boolean needMetric) {
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        List<DynamicObject> resList = new ArrayList<>(16);
        DynamicObjectCollection number = QueryServiceHelper.query("bcm_isbaseentlist", "id, number,name,scheme,entitynumber,issys,dsorgnumber,dsorgtype", filter.toArray());
        number.forEach(e -> {
            if (!needMetric && "$metric$".equals(e.getString("number"))) {
                return;
            }
            resList.add(e);
        });
        return resList;
    }

    /**
     * Same filtering as getBaseEntListBySchemeId, but selects the entries by id and reads fewer
     * columns.
     */
    public static List<DynamicObject> getBaseEntListByBaseId(Set<Long> idSet, boolean needMetric) {
        List<DynamicObject> resList = new ArrayList<>(16);
        DynamicObjectCollection number = QueryServiceHelper.query("bcm_isbaseentlist", "id, number, name",
                new QFilter[]{new QFilter("id", QCP.in, idSet)});
        number.forEach(e -> {
            if (!needMetric && "$metric$".equals(e.getString("number"))) {
                return;
            }
            resList.add(e);
        });
        return resList;
    }

    public static Set<String> getNumberSet(List<DynamicObject> baseEntList) {
        Set<String> numberSet = new HashSet<>(16);
        baseEntList.forEach(e -> {
            numberSet.add(e.getString("number"));
        });
        return numberSet;
    }

    public static Set<String> getMetricsByScheme(long schemeId) {
        // The scheme's model and number form the pairs that DIMappedBuilder needs to build every
        // mapping of the scheme.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isscheme", "id,number,model.id,model.shownumber", new QFilter[]{new QFilter("id", "=", schemeId)});
        Pair<Long, String> modelPair = Pair.onePair(dy.getLong("model.id"), dy.getString("model.shownumber"));
        Pair<Long, String> schemePair = Pair.onePair(dy.getLong("id"), dy.getString("number"));
        DIMappedBuilder dib = new DIMappedBuilder();
        Map<String, Object> mappingMap = dib.getAllMapping(modelPair, schemePair);
        Set<String> metricSet = new HashSet<>(16);
        // Metrics are taken only from the combination and special combination mapping lists;
        // either one may be missing, which addMetrics treats as nothing to add.
        Map<String, List<DIMappedRow>> allMapping = (Map) mappingMap.get("allMapping");
        List<DIMappedRow> combMapping = allMapping.get("CombMapping");
        List<DIMappedRow> SpecialCombMapping = allMapping.get("SpecialCombMapping");
        addMetrics(metricSet, combMapping);
        addMetrics(metricSet, SpecialCombMapping);
        return metricSet;
    }

    /**
     * For each mapping row, the first "$metric$" source with values supplies its first value, and
     * the loop then moves on to the next row.
     */
    public static void addMetrics(Set<String> metrics, List<DIMappedRow> combMapping) {
        if (combMapping == null) {
            return;
        }
        for (DIMappedRow row : combMapping) {
            List<DIMappedRowSrc> srcMappedRow = row.getSrcMappedRow();
            for (DIMappedRowSrc srcrow : srcMappedRow) {
                if ("$metric$".equals(srcrow.getKey()) && !CollectionUtil.isEmpty(srcrow.getValue())) {
                    metrics.add(srcrow.getValue().get(0));
                    break;
                }
            }
        }
    }

    /**
     * 按简单映射匹配当前行，得到命中的方案集合
     *
     * @param _ctx ctx
     */
    public static Pair<Boolean, Set<Long>> getConbineIdSet(DIIIntegrateContext _ctx, IRow row, String dim) {
        // Returns (false, null) when the context has no index for this dimension, and (true, empty
        // set) when it has no simple mapping index. Otherwise it returns (true, the schemes whose
        // simple mappings match the row).
        Map<Long, String> dimIndex = _ctx.getDimIndexByKey(dim);
        if (dimIndex == null) return Pair.onePair(false, null);

        // 简单映射
        Map<Integer, Object> mappingIndex = _ctx.getSimpleMappingIndexByKey(dim);
        Long key1 = null;
        String value1 = null;
        Integer key2 = null;
        String compValue = null;
        Set<Long> resSet = new HashSet<>();
        if (mappingIndex == null) return Pair.onePair(true, resSet);

        for (Map.Entry<Long, String> dimEntry : dimIndex.entrySet()) {
            key1 = dimEntry.getKey();
            value1 = dimEntry.getValue();
            // A null row value is compared as "*", so it matches wildcard entries and the
            // exact-member entry stored under "*".
            compValue = (row.get(value1) == null) ? "*" : row.get(value1).toString();

            for (Map.Entry<Integer, Object> mappingEntry : mappingIndex.entrySet()) {
                key2 = mappingEntry.getKey();
                // Kind 1 is a direct lookup by member number plus the "*" entry. Example: {"A":
                // [s1], "*": [s2]} with row value "A" gives [s1, s2].
                if (key2 == 1) {
                    Map<Long, Map<String, Set<Long>>> value2 = (Map<Long, Map<String, Set<Long>>>) mappingEntry.getValue();
                    Map<String, Set<Long>> value = value2.get(key1);
                    if (value != null) {
                        Set<Long> addSet = value.get(compValue);
                        Set<Long> addStarSet = value.get("*");

                        if (addSet != null) {
                            resSet.addAll(addSet);
                        }

                        if (addStarSet != null) {
                            resSet.addAll(addStarSet);
                        }
                    }

                } else if (key2 == 5) {
                    // Kind 5 adds a scheme when the row value differs from its key: entry ("A",
                    // s3) adds s3 for row value "B".
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            String notEquelValue = (String) map3.get("key");
                            if (!compValue.equals(notEquelValue)) {
                                resSet.add((Long) map3.get("value"));
                            }
                        }

                    }

                } else if (key2 == 2 || key2 == 6) {
                    // Kinds 2 and 6 use the same between test; 2 adds the scheme when the value is
                    // inside the range, 6 when it is outside.
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            List<String> betweenValue = (List<String>) map3.get("key");
                            if ((key2 == 2 && DICompare.compareBetween(betweenValue, compValue)) || (key2 == 6 && !DICompare.compareBetween(betweenValue, compValue))) {
                                resSet.add((Long) map3.get("value"));
                            }
                        }
                    }

                } else if (key2 == 3 || key2 == 7) {
                    // Kinds 3 and 7 use the same like test; 3 adds on a match, 7 on a non-match.
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            String likeValue = (String) map3.get("key");
                            if ((key2 == 3 && DICompare.compareLike(likeValue, compValue)) || (key2 == 7 && !DICompare.compareLike(likeValue, compValue))) {
                                resSet.add((Long) map3.get("value"));
                            }
                        }
                    }
                } else if (key2 == 8) {
                    // Kind 8 adds the scheme when the row value is not included in the key set;
                    // other kind keys are ignored.
                    Map<Long, List<Map<String, Object>>> value2 = (Map<Long, List<Map<String, Object>>>) mappingEntry.getValue();
                    List<Map<String, Object>> value = value2.get(key1);
                    if (value != null) {
                        for (Map<String, Object> map3 : value) {
                            Set<String> inValue = (Set<String>) map3.get("key");
                            if (!DICompare.compareInclude(inValue, compValue)) {
                                resSet.add((Long) map3.get("value"));
                            }
                        }
                    }
                }
            }
        }
        return Pair.onePair(true, resSet);
    }

    /**
     * 获取数值型
     *
     * @param extendModelId
     * @param modelId
     * @return
     */
    public static Pair<Set<String>, Set<String>> getIsNumericalValue(Long extendModelId, Long modelId) {

        // Returns (numeric fields, date fields) of the extended model, classified by each field's
        // data type.
        ExtendsModel extendsModel = new ExtendsModel(extendModelId);
        Map<String, String> fieldNumber2DataType = new HashMap<>(4);
        extendsModel.getExtFieldEntry().forEach(e -> {
            fieldNumber2DataType.put(e.getExtField().getNumber(), e.getExtField().getDataType());
        });
        // 考虑每个字段是否可能是枚举
        List<String> enumFields = new ArrayList<>(4);
        // Enum fields have no value type of their own, so their type is looked up in the model's
        // extension structure.
        for (Map.Entry<String, String> entry : fieldNumber2DataType.entrySet()) {
            if (entry.getValue().equals(kd.fi.bcm.common.enums.DataTypeEnum.ENUMTP.getOIndex())) {
                enumFields.add(entry.getKey());
            }
        }

        // 从字段结构里查找同名枚举字段的数据类型
        if (!enumFields.isEmpty()) {

            QFilter qf_enumFieldDataType = new QFilter("model", QCP.equals, modelId);
            qf_enumFieldDataType.and("number", QCP.in, enumFields);
            BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", qf_enumFieldDataType.toArray()).values().forEach(e -> {
                DynamicObject enumitem = e.getDynamicObject("enumitem");
                String field = e.getString("number");
                // An enum field with an enum item takes that item's data type; one without an item
                // is treated as text, so it ends up in neither returned set.
                if (enumitem != null) {
                    fieldNumber2DataType.put(field, enumitem.getString("datatype"));
                } else {
                    fieldNumber2DataType.put(field, kd.fi.bcm.common.enums.DataTypeEnum.TXT.getOIndex());
                }
            });
        }

        Set<String> isNumericalValue = new HashSet<>(4);
        Set<String> isDateValue = new HashSet<>(4);
        fieldNumber2DataType.forEach((k, v) -> {
            //获取数值型
            if (v.equals(kd.fi.bcm.common.enums.DataTypeEnum.CURRENCY.getOIndex()) || v.equals(kd.fi.bcm.common.enums.DataTypeEnum.UNCURRENCY.getOIndex())
                    || v.equals(kd.fi.bcm.common.enums.DataTypeEnum.PROPORTION.getOIndex()) || v.equals(kd.fi.bcm.common.enums.DataTypeEnum.DEFAULT.getOIndex())) {
                isNumericalValue.add(k);
            } else if (v.equals(kd.fi.bcm.common.enums.DataTypeEnum.DATETP.getOIndex())) {
                isDateValue.add(k);
            }
        });

        return Pair.onePair(isNumericalValue, isDateValue);
    }

    /**
     * 过滤粒度一致的方案映射
     *
     * @param childSplit
     * @param dyn
     * @return
     */
    public static List<DynamicObject> filterScheme(final String[] childSplit, final List<DynamicObject> dyn) {
        // 是否启用简单映射继承规则
        boolean mapInheritRule = (boolean) ThreadCache.get("MapInheritRule", () -> {
            return ConfigServiceHelper.getGlobalBoolParam("MapInheritRule");
        });
        List<DynamicObject> res = new ArrayList<>(16);
        // A child number without a dimension part gives no matches at all.
        if (childSplit.length < 2) { // 编码中不含维度部分
            return res;
        }
        int size = childSplit[1].split(",").length;
        for (DynamicObject object : dyn) {
            String number = object.getString("number");
            String[] split = number.split("-");
            if (mapInheritRule) { // 启用继承规则：编码须完全一致
                if (Arrays.equals(childSplit, split)) {
                    res.add(object);
                }
            } else { // 不启用 继承规则 粗校：只比较维度个数
                if (split.length < 2)
                    continue;
                String[] split1 = split[1].split(",");
                if (size == split1.length) {
                    res.add(object);
                }
            }
        }
        return res;
    }

    public static Set<String> getSpecialKeyNodata(DIIIntegrateContext _ctx) {
        // Returns null unless the scheme's import mode is a replace import with forceclear set;
        // otherwise it returns a single key of the form "scene,year,period,org,currency,process".
        DynamicObject mode = DIIntegrationUtil.getReplaceImportInfoMode(_ctx.getSchema().p1);
        if (mode == null || !mode.getBoolean("forceclear")) {
            return null;
        }
        Set<String> specialKeys = new HashSet<>(16);
        StringBuilder sb = new StringBuilder(16);
        sb.append(_ctx.getScene().p2).append(",");
        sb.append(_ctx.getFy().p2).append(",");
        sb.append(_ctx.getPeriod().p2).append(",");
        sb.append(_ctx.getOrg().p2).append(",");
        String realCur = _ctx.getCurrency().p2;
        // A currency id of 0 in the context means none is chosen, so the import mode's currency is
        // used.
        if (_ctx.getCurrency().p1 == 0) {
            realCur = mode.getString("currency.number");
        }
        // "EC" and "DC" are replaced by the organisation's own currency number. If that cannot be
        // resolved, null is returned and no key is produced.
        if ("EC".equals(realCur) || "DC".equals(realCur)) {
            Map<Long, Pair<Long, String>> currencyDyna = DimensionServiceHelper.getCurrencyDynaByOrgIds(_ctx.getModel().p1, _ctx.getOrg().p1);
            if (currencyDyna == null) {
                return null;
            }
            Pair<Long, String> curPair = currencyDyna.get(_ctx.getOrg().p1);
            if (curPair == null) {
                return null;
            }
            realCur = curPair.p2;
        }
        sb.append(realCur).append(",");
        // Example: scene S, year F, period P, org O, currency C and process R give "S,F,P,O,C,R".
        sb.append(mode.getString("process.number"));
        specialKeys.add(sb.toString());
        return specialKeys;
    }

    /**
     * 根据方案获取导入模式
     *
     * @param schemeId
     * @return
     */
    private static DynamicObject getReplaceImportInfoMode(Long schemeId) {
        QFilter qf = new QFilter("id", QCP.equals, schemeId);
        Long importModeId = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid", qf.toArray()).getLong("importmodeid");
        QFilter qFilterId = new QFilter("id", QCP.equals, importModeId);
        QFilter qFilterMode = new QFilter("importmode", QCP.equals, ISImpModeEnum.REPLACEIMPORT.getCode());
        // Returns null when the scheme's import mode is not a replace import.
        return QueryServiceHelper.queryOne("di_importmode", "forceclear, process.number, currency.number", new QFilter[]{qFilterId, qFilterMode});
    }

    public static List<DatasouceColumnExt> getDsFieldsFirst(String cateNum, long id) {
        // Columns with a blank number are skipped. Each column is copied into the extended type,
        // with the original number and type saved in the dsOrg fields before the number is
        // normalized.
        List<DatasouceColumn> columns = getDsFieldsIsOrgin(cateNum, id);
        List<DatasouceColumnExt> columnNews = new ArrayList<>(columns.size());
        for (DatasouceColumn col : columns) {
            if (StringUtils.isBlank(col.getNumber())) {
                continue;
            }
            DatasouceColumnExt colNew = new DatasouceColumnExt();
            try {
                BeanUtils.copyProperties(colNew, col);
                colNew.setDsOrgNumber(colNew.getNumber());
                colNew.setDsOrgType(col.getType());
                colNew.setNumber(replaceDsFields(colNew.getNumber()));
                String type = colNew.getType();
                // Every column becomes varchar unless it is a money column, which becomes
                // BigDecimal.
                colNew.setType("varchar");
                if (col.isMoney()) {
                    colNew.setType("BigDecimal");
                }
                columnNews.add(colNew);
            } catch (Exception e) {
                log.error("di_ds getDsFields fail:", e);
                // A failed property copy aborts the whole conversion and returns an empty list,
                // not a partial one.
                return new ArrayList<>(16);
            }
        }
        return columnNews;
    }

    public static List<DatasouceColumn> getDsFieldsIsOrgin(String cateNum, long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_isdatasource", "number", filter.toArray());
        List<DatasouceColumn> columns = new ArrayList<>(16);
        // The data source is looked up by id. A missing data source (a null row) or any failure
        // while reading its columns ends in the same business exception.
        try {
            columns = DatasourceHelper.getColumns(cateNum, dy.getString("number"));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("数据源已经被禁用或者被删除。", "CM-E-154403", "fi-bcm-business", new Object[0]));
        }
        return columns;
    }

    public static List<DatasouceColumnExt> getDsFieldsQueryAndMerge(long schemeid, String cateNum, long id) {
        // The normalized column names are overridden with the names stored in the scheme's base
        // entity list, matched by the original column number. A long name gets a random suffix
        // each time, so the stored number keeps the name consistent with saved entries.
        List<DatasouceColumnExt> colOrgList = getDsFieldsFirst(cateNum, id);
        List<DatasouceColumnExt> columnsDbList = new ArrayList<>(16);
        QFilter baseentListFilter = new QFilter("scheme", QCP.equals, schemeid);

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_isbaseentlist", "number,dsorgnumber,dsorgtype", baseentListFilter.toArray());
        if (dynamicObjectCollection == null) {
            return colOrgList;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DatasouceColumnExt column = new DatasouceColumnExt();
            column.setNumber(dynamicObject.getString("number"));
            column.setDsOrgNumber(dynamicObject.getString("dsorgnumber"));
            column.setDsOrgType(dynamicObject.getString("dsorgtype"));
            columnsDbList.add(column);
        }
        return overrideColumns(colOrgList, columnsDbList);
    }

    public static List<DatasouceColumnExt> overrideColumns(List<DatasouceColumnExt> colOrgList, List<DatasouceColumnExt> columnsDbList) {
        // Columns without an original number are left as they are; for the others, the first
        // stored entry with the same original number replaces the column number. The input list is
        // changed in place and returned.
        for (DatasouceColumnExt orgColumn : colOrgList) {
            if (StringUtils.isNotBlank(orgColumn.getDsOrgNumber())) {
                DatasouceColumnExt columnExt = columnsDbList.stream().filter(q -> q.getDsOrgNumber().equals(orgColumn.getDsOrgNumber())).findFirst().orElse(null);
                if (columnExt != null) {
                    orgColumn.setNumber(columnExt.getNumber());
                }
            }
        }
        return colOrgList;
    }

    public static String replaceDsFields(String number) {
        // Dots become underscores. Only a name that contained a dot and is then longer than 40
        // characters is abbreviated and given "_" plus 5 random digits, so the same long name
        // gives different results on each call.
        int max = 40;
        if (number.contains(".")) {
            number = number.replace('.', '_');
            if (number.length() > max) {
                // 超长时缩写并追加随机后缀
                number = transformString(number);
                number += "_" + RandomStringUtils.randomNumeric(5).toLowerCase(Locale.ENGLISH);
            }
        }
        return number;
    }

    /**
     * Keeps the first character of every underscore-separated part except the last, which is kept
     * whole; empty parts are dropped. Example: "order_line_amount" becomes "o_l_amount".
     */
    public static String transformString(String input) {
        // 使用下划线分割原始字符串
        String[] parts = input.split("_");
        // 创建用于构造新字符串的字符串缓冲区
        StringBuilder result = new StringBuilder();
        // 遍历除最后一个部分以外的所有部分
        for (int i = 0; i < parts.length - 1; i++) {
            // 检查部分长度是否大于 0
            if (parts[i].length() > 0) {
                // 取每个部分的首字母，并添加一个下划线
                result.append(parts[i].charAt(0)).append("_");
            }
        }

        // 处理最后一个部分
        result.append(parts[parts.length - 1]);

        // 返回构造好的新字符串
        return result.toString();
    }
}
