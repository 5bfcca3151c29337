/*
 * Manages the consolidation-scheme rows of bcm_cslscheme for a model. It creates the default set,
 * picks the schemes effective in a year and period, builds permission-filtered trees for tree
 * controls, works out the current user's access level, and deletes schemes together with their
 * member-tree rows and OLAP members. Permission work starts in getCslScheme, which reads rows in
 * level order, passes through getNoPermCslSchemeIds, which gathers hidden ids and spreads them to
 * descendants, and ends in the filterByPerm overloads that the tree and id builders call.
 * Effective-scheme lookup runs queryAllSchemes and then selectVaildeSchemes with a date window
 * from PeriodUtils. The nested QueryOrgParam holds model, year, period, scene and scheme choices
 * and turns them into member-tree filters, either as SQL filters or as an in-memory pass over
 * cached nodes. Many lookups come in two forms: one fixed to the Entity dimension and one taking a
 * dimension id.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.cslscheme.CslSchemeTree;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <h1>组织视图服务助手</h1>
 */
@SdkDeprecated
public class CslSchemeServiceHelper {

    private static final String CslSchemePermType_All = "0";
    private static final String CslSchemePermType_PermClass = "2";
    /**
     * Keys recognised by QueryOrgParam.set and QueryOrgParam.of; each one copies its value into
     * the matching typed field, while any other key is only kept in the params map.
     */
    private static final String year = "year";
    private static final String period = "period";
    private static final String model = "model";
    private static final String cslscheme = "cslscheme";
    private static final String scenario = "scenario";

    /**
     * Acts only for the CM and RPT applications: it creates and saves one bcm_cslscheme row per
     * CslSchemeEnum constant under the model's Entity dimension, each flagged as a legal-org view.
     * Other applications get nothing.
     */
    public static void setDefaultNode(DynamicObject model, ApplicationTypeEnum app) {

        boolean isTrue = true;
        if (app == ApplicationTypeEnum.CM || app == ApplicationTypeEnum.RPT) {
            // Maps each saved scheme number to its new id so later constants can point at their
            // parent; a constant whose parent number is not yet in the map gets a null parent, so
            // the enum must list parents before children.
            Map<String, Long> map = new HashMap<>(CslSchemeEnum.values().length);
            QFilter qf = new QFilter("model", "=", model.getLong("id"));
            qf.and("number", "=", SysDimensionEnum.Entity.getNumber());
            // The model's Entity dimension row; its id becomes the dimension of every created
            // scheme.
            DynamicObject orgDy = QueryServiceHelper.queryOne("bcm_dimension", "id", qf.toArray());
            // One timestamp is shared by all rows, so creation and modification times match across
            // the batch.
            Date now = new Date();
            for (CslSchemeEnum schemeEnum : CslSchemeEnum.values()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
                obj.set("number", schemeEnum.getNumber());
                obj.set("name", ResManager.getLocaleString(schemeEnum.getName(), "CslSchemeEnum_" + schemeEnum.getNumber(), "fi-bcm-business"));
                obj.set("model", model.get("id"));
                obj.set("isleaf", schemeEnum.isLeaf());
                obj.set("isenable", schemeEnum.isIsenable());
                obj.set("nodetype", schemeEnum.getNodetype());
                obj.set("level", schemeEnum.getLevel());
                obj.set("longnumber", schemeEnum.getLongnumber());
                RequestContext tx = RequestContext.get();
                obj.set("creater", tx.getUserId());
                obj.set("modifier", tx.getUserId());
                obj.set("createdate", now);
                obj.set("modifytime", now);
                obj.set("islegalorgview", isTrue);
                obj.set("dimension", orgDy.getLong("id"));
                // Child constants take the saved parent's id and scope "2"; top-level constants
                // get parent 0 and scope "0".
                if (schemeEnum.getParent() != null) {
                    obj.set("parent", map.get(schemeEnum.getParent()));
                    obj.set("scope", "2");
                } else {
                    obj.set("parent", 0);
                    obj.set("scope", "0");

                }
                // Saved one row at a time because the next child needs this row's generated id,
                // read back from the returned array.
                DynamicObject[] parent = SaveServiceHelper.save(new DynamicObject[] {obj});
                map.put(schemeEnum.getNumber(), parent[0].getLong("id"));
            }
        }
    }

    /**
     * 获取指定年、期间下生效的组织视图id
     */
    @Deprecated
    public static Collection<Long> getEffectiveCslSchemeIds(String yearNum, String periodId, Set<String> schemeNum,
        Long modelId) {
        // A null model id throws a KDBizException before any query runs.
        checkArgsNotNull(modelId);
        // 筛选当前日期之内的组织视图
        Pair<Long, Long> dateMilliScope = null;
        // A date window is built only when both year and period are non-empty; otherwise
        // dateMilliScope stays null and every enabled scheme passes the date test.
        if (yearNum != null && isValidePeriodAndYear(yearNum, periodId)) {
            // 先处理时间范围
            yearNum = yearNum.substring(2);
            dateMilliScope = PeriodUtils.getDateMilliScope(yearNum, Long.parseLong(periodId));
        }
        DynamicObjectCollection allSchemeDynCollection = queryAllSchemes(schemeNum, modelId);
        // The returned values are scheme ids, at most one per scheme number.
        Map<String, Long> id2NumberMapping = selectVaildeSchemes(dateMilliScope, allSchemeDynCollection);
        return id2NumberMapping.values();
    }

    /**
     * Both strings must be non-empty; getOrgDynamicObjectCollection also uses this check to decide
     * whether to filter by merge structure.
     */
    private static boolean isValidePeriodAndYear(String yearNum, String periodId) {
        return StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodId);
    }

    /**
     * 根据模型 id 与编码查询出组织维度下所有启用的组织视图，按版本排序
     */
    @Deprecated
    public static DynamicObjectCollection queryAllSchemes(Set<String> schemeNum, Long modelId) {
        boolean isTrue = true;
        // Resolves the model's Entity dimension id so that only organisation-dimension schemes are
        // read.
        Long orgDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");

        // Disabled schemes are never returned, and a null schemeNum means no restriction by
        // number.
        QFilter filter = QFilter.of("model = ? and dimension = ? and isenable = ?", modelId, orgDimId, isTrue);
        if (schemeNum != null) {
            filter.and(new QFilter("number", "in", schemeNum));
        }
        // Rows are ordered by version, with -1 passed as the top argument; selectVaildeSchemes
        // relies on this order to choose one row per number.
        return QueryServiceHelper.query("bcm_cslscheme", "id, number, version, effectivedate, expirationdate",
                filter.toArray(), "version", -1);
    }

    /**
     * 按编码选择组织视图，同编码只取查询结果中的第一条
     *
     * @param dateMilliScope 时间范围，毫秒时间
     * @param allSchemeDynCollection 按版本排序查询到的值
     */
    private static Map<String, Long> selectVaildeSchemes(Pair<Long, Long> dateMilliScope,
        DynamicObjectCollection allSchemeDynCollection) {
        // Keyed by scheme number, with the chosen scheme id as the value.
        Map<String, Long> id2NumberMapping = Maps.newHashMap();
        for (DynamicObject schemeDyn : allSchemeDynCollection) {
            String number = schemeDyn.getString("number");
            // Only the first qualifying row per number is kept, and a row that fails the date test
            // does not block a later row with the same number. Example: versions 1 and 2 of number
            // S, where only version 2 overlaps the period, give S mapped to version 2's id.
            if (id2NumberMapping.containsKey(number)) {
                // 已有同编码的组织视图，不需要再放入
                continue;
            }
            Date effectiveDate = schemeDyn.getDate("effectivedate");
            Date expirationDate = schemeDyn.getDate("expirationdate");
            // Missing dates become Long.MIN_VALUE and Long.MAX_VALUE, so a scheme without dates is
            // open-ended and matches any period.
            Long startMilliSeconds = effectiveDate == null ? Long.MIN_VALUE : effectiveDate.getTime();
            Long endMilliSeconds = expirationDate == null ? Long.MAX_VALUE : expirationDate.getTime();
            // 只有时间范围 与 年、期间 日期交集的存在，才记录
            if (dateMilliScope == null || isDateInScope(startMilliSeconds, endMilliSeconds, dateMilliScope)) {
                id2NumberMapping.put(number, schemeDyn.getLong("id"));
            }
        }
        return id2NumberMapping;
    }

    /**
     * 要把传参内的时间与基准时间范围对比，如果范围的交集存在，则返回 true；否则，返回 false；
     */
    private static boolean isDateInScope(Long startMilliSeconds, Long endMilliSeconds, Pair<Long, Long> dateMilliScope) {
        // Inclusive overlap test of two closed ranges. Example: a scheme valid from day 10 to day
        // 40 and a period from day 31 to day 59 overlap because 10 <= 59 and 40 >= 31; a scheme
        // ending on day 30 fails because 30 < 31.
        Long legalStartMilliSeconds = dateMilliScope.getLeft();
        Long legalEndMilliSeconds = dateMilliScope.getRight();
        return startMilliSeconds <= legalEndMilliSeconds && endMilliSeconds >= legalStartMilliSeconds;
    }

    private static void checkArgsNotNull(Object... args) {
        // With no arguments nothing is checked; otherwise the first null argument throws a
        // KDBizException with a localized message.
        if (args.length <= 0) {
            return;
        }
        for (Object arg : args) {
            if (Objects.isNull(arg)) {
                // 参数不能为空
                throw new KDBizException(ResManager.loadKDString("参数不能为空", "CslSchemeServiceHelper_0", "fi-bcm-business"));
            }
        }
    }

    /**
     * 获取指定年、期间下生效的组织视图id
     */
    @Deprecated
    public static Collection<Long> getAllEffectiveCslSchemeIds(String yearNum, String periodId, Long modelId) {
        // Same lookup with no restriction by scheme number.
        return getEffectiveCslSchemeIds(yearNum, periodId, null, modelId);
    }

    /**
     * 获取模型下所有生效的组织视图id
     */
    @Deprecated
    public static Collection<Long> getAllEffectiveCslSchemeIds(Long modelId) {
        // Without year and period the date test is skipped, so every enabled Entity scheme of the
        // model yields one id per number.
        return getEffectiveCslSchemeIds(null, null, null, modelId);
    }

    /**
     * Thin static entry point that delegates to the parameter object, as do the two following
     * helpers.
     */
    public static QFilter genQueryFilter(QueryOrgParam param) {
        return param.genQueryFilter();
    }

    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
        return param.getOrgDynamicObjectCollection();
    }

    /**
     * Reads member-tree rows through the platform cache and copies them into a
     * DynamicObjectCollection. When at least one row is loaded, the collection is built with that
     * row's DynamicObjectType; an empty result gives an untyped empty collection.
     */
    public static DynamicObjectCollection getOrgCollection(QFilter[] filters, String selectFields, String orderBys) {
        Collection<DynamicObject> values =
            BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", selectFields, filters, orderBys).values();
        DynamicObject first = values.isEmpty() ? null : values.stream().findFirst().get();
        DynamicObjectCollection colls = null;
        if (first == null)
            colls = new DynamicObjectCollection();
        else
            colls = new DynamicObjectCollection(first.getDynamicObjectType(), first);
        colls.addAll(values);
        return colls;
    }

    @SdkDeprecated
    public static Long getRptDefaultSchemeId(long modelId) {
        // The filter, including the Entity dimension lookup, is built on every call, even when the
        // stored value ends up being used.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
        filter.and(new QFilter("number", "=", CslSchemeEnum.Default.getNumber()));
        // The loader queries the DefaultScheme row and yields 0L when there is none; its result is
        // kept under the key "DefaultSchemeId-" followed by the model id.
        return (Long) GlobalCacheServiceHelper.getOrLoadNode("DefaultSchemeId-" + modelId, () -> {
            DynamicObject defaultScheme =
                QueryServiceHelper.queryOne("bcm_cslscheme", "id", filter.toArray());
            if (defaultScheme != null) {
                return defaultScheme.getLong("id");
            }
            return 0L;
        });
    }

    public static DynamicObjectCollection getTreeAllEntityContainShare(Collection<Long> selectedOrgIds) {
        // Expands the selected org ids into those rows plus everything below them in the same
        // model, matched by long number.
        DynamicObjectCollection belongorgs = QueryServiceHelper.query("bcm_entitymembertree",
                "longnumber,model", new QFilter("id", "in", selectedOrgIds).toArray());
        Set<String> longnumbers = belongorgs.stream().map(v -> v.getString("longnumber"))
                .collect(Collectors.toSet());
        // The model is taken from the first row, so all selected ids are expected to share one
        // model; with no rows it stays 0.
        long modelId = 0L;
        if (belongorgs != null && !belongorgs.isEmpty()) {
            modelId = belongorgs.get(0).getLong("model");
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        QFBuilder qFilter = new QFBuilder();
        // Each long number matches itself or anything below it, with '!' as the level separator.
        // Example: 'A!B' matches 'A!B' and 'A!B!C' but not 'A!BC'.
        for (String longnumber : longnumbers) {
            qFilter.or("longnumber", "=", longnumber);
            qFilter.or("longnumber", "like", longnumber + '!' + "%");
        }
        // The per-number conditions are OR-ed together and then AND-ed with the model filter.
        qfBuilder.and(qFilter);
        //加载所有成员
        belongorgs = QueryServiceHelper
                .query("bcm_entitymembertree",
                "id, number, name, isleaf, cslscheme, member, model, longnumber",
                        qfBuilder.toArray());
        return belongorgs;
    }

    public static DynamicObjectCollection filterOrgSetting(Object modelId, Object scenarioId, Object yearId, Object periodId, DynamicObjectCollection adShareGlobalSettings) {
        // Collects the settings that do not apply to the given scenario, year and period; the
        // input collection is left unchanged.
        DynamicObjectCollection toDeleteDoc = new DynamicObjectCollection();
        for (DynamicObject setting : adShareGlobalSettings) {
            Map<MembItem, Set<Long>> rItem2MembIds = new HashMap<>(16);
            // Each of the scenario, year and period fields holds text in which the JSON array of
            // member ranges follows the first '#'; a field without '#' makes index 1 out of range.
            JSONArray scenes = JSON.parseArray(setting.getString("scenario").split("#")[1]);
            JSONArray years = JSON.parseArray(setting.getString("year").split("#")[1]);
            JSONArray periods = JSON.parseArray(setting.getString("period").split("#")[1]);
            // All three dimensions write into one map. Ranges from the same array share a single
            // id set, so every key of one dimension is checked against the union of that
            // dimension's ranges.
            getMembRangeLongs(scenes, String.valueOf(modelId), rItem2MembIds);
            getMembRangeLongs(years, String.valueOf(modelId), rItem2MembIds);
            getMembRangeLongs(periods, String.valueOf(modelId), rItem2MembIds);
            // A setting is added once, and the loop stops at the first dimension whose member ids
            // lack the wanted id. Ids are compared with Set.contains, so the arguments must be
            // Long values to match the stored ids.
            for (Map.Entry<MembItem, Set<Long>> membItemEntry : rItem2MembIds.entrySet()) {
                if ("bcm_scenemembertree".equals(membItemEntry.getKey().getEntity())) {
                    if (!membItemEntry.getValue().contains(scenarioId)) {
                        toDeleteDoc.add(setting);
                        break;
                    }
                }
                if ("bcm_fymembertree".equals(membItemEntry.getKey().getEntity())) {
                    if (!membItemEntry.getValue().contains(yearId)) {
                        toDeleteDoc.add(setting);
                        break;
                    }
                }
                if ("bcm_periodmembertree".equals(membItemEntry.getKey().getEntity())) {
                    if (!membItemEntry.getValue().contains(periodId)) {
                        toDeleteDoc.add(setting);
                        break;
                    }
                }
            }
        }
        return toDeleteDoc;
    }

    /**
     * 根据JSONArray得到对应member range下得成员ID
     */
    public static void getMembRangeLongs(JSONArray array, String modelId, Map<MembItem, Set<Long>> rItem2MembIds) {
        // One set collects the ids of every range in the array, and each MembItem key is mapped to
        // that same growing set.
        Set<Long> allMembIds = new HashSet<>(16);
        for (Object obj : array) {
            JSONObject membObj = (JSONObject)obj;
            long memberid = membObj.getLong("memberid");
            int scope = membObj.getInteger("scope");
            String entity = membObj.getString("entity");
            // queryMemberIdsByRange expands one member and scope into the member ids of that
            // range.
            Set<Long> membIds = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, scope, modelId, DetailTypeEnum.OTHERS);
            allMembIds.addAll(membIds);
            // MembItem does not override equals or hashCode, so each put adds a new entry, even
            // for a repeated entity, member and scope.
            rItem2MembIds.put(new MembItem(entity, memberid, scope), allMembIds);
        }
    }

    public static Map<Long, IDNumberTreeNode> getOrgNodesFromCache(QueryOrgParam queryOrgParam) {
        // The enclosing class may call this private method of its nested class.
        return queryOrgParam.getOrgNodesFromCache();
    }

    /**
     * 根据当前用户权限过滤组织视图
     *
     * @param queryNodes 待过滤的组织视图
     */
    @Deprecated
    public static void filterByPerm(DynamicObjectCollection queryNodes, Long modelId) {
        // Model administrators see everything, so no permission lookup runs for them.
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return;
        }
        // Removes rows in place through the iterator, so the caller's collection changes.
        Set<Long> filterSet = getNoPermCslSchemeIds(modelId);
        Iterator<DynamicObject> it = queryNodes.iterator();
        while (it.hasNext()) {
            DynamicObject next = it.next();
            long id = next.getLong("id");
            if (filterSet.contains(id)) {
                it.remove();
            }
        }
    }

    private static DynamicObjectCollection getCslScheme(Long modelId, Long dimId) {
        // Reads every scheme of one model and dimension, enabled or not, ordered by level so that
        // parents come before children; getNoPermCslSchemeIds depends on this order.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.add("dimension", "=", dimId);
        return QueryServiceHelper.query("bcm_cslscheme",
            "id, number, name, longnumber, parent, nodetype, scope, creater", qf.toArray(), "level asc");
    }

    /**
     * 获取当前用户有权数据的组织视图。
     * <p>
     * 如果传入isIncludeRateScheme为false，那么返回的组织视图集合里，会去掉汇率类组织视图。<br>
     * 如果为true，则保留原样。
     * </p>
     *
     * @param modelId 模型id
     * @return 有权限的组织视图
     */
    @Deprecated
    public static Set<Long> getCurrUserHavePermCslSchemeIdNotRateScheme(String modelId, boolean isIncludeRateScheme) {
        // The model id arrives as a string and is converted with LongUtil.toLong.
        Long mId = LongUtil.toLong(modelId);
        QFilter qFilter = new QFilter("model", "=", mId);
        qFilter.and("dimension", "=", MemberReader.getDimensionIdByNum(mId, SysDimensionEnum.Entity.getNumber()));
        if (!isIncludeRateScheme) {
            qFilter.and("number", "!=", "DefaultRateScheme");
        }
        // Only enabled rows of nodetype "1" are kept, so category rows (nodetype "0", as used in
        // getCslSchemeTree) never appear.
        qFilter.and(QFilter.of("isenable = ? and nodetype = ?", true, "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
        // Users with root permission on the model skip the per-scheme permission filter.
        boolean isModelPerm = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (!isModelPerm) {
            filterByPerm(doc, mId);
        }
        // Id 0, and the root scheme when one is found, are always in the result, whatever the
        // user's permissions.
        Set<Long> cslSchemeIdSet = new HashSet<>(16);
        // 加上未指定的组织视图
        cslSchemeIdSet.add(0L);
        // 加上根节点
        QFilter rootSchemeFilter = new QFilter("model", "=", mId);
        // The root lookup filters by model and the long number 'root' only, not by dimension.
        rootSchemeFilter.and("longnumber", "=", "root");
        DynamicObject rootScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", rootSchemeFilter.toArray());
        if (rootScheme != null) {
            cslSchemeIdSet.add(rootScheme.getLong("id"));
        }
        cslSchemeIdSet
            .addAll(doc.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        return cslSchemeIdSet;
    }

    public static Set<Long> getCurrUserHavePermCslSchemeIdWithScene(Long modelId, Long sceneId, boolean isIncludeRateScheme) {
        // A scene id of 0 falls back to the model-wide lookup, which then always includes the rate
        // scheme regardless of isIncludeRateScheme.
        if (sceneId == 0L) {
            return getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(modelId), true);
        }
        Set<Long> cslSchemeIdSet = new HashSet<>(16);
        // For a real scene, the permitted ids come from
        // DimensionServiceHelper.buildCslschemeFilter.
        List<Long> havePermIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceneId);
        cslSchemeIdSet.addAll(havePermIds);
        if (isIncludeRateScheme) {
            //加上汇率组织视图
            QFilter qFilter = new QFilter("model", "=", modelId);
            // The rate scheme is found by number and added without any permission check.
            qFilter.and("number", "=", "DefaultRateScheme");
            DynamicObject rateOrgScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
            if (null != rateOrgScheme) {
                cslSchemeIdSet.add(rateOrgScheme.getLong("id"));
            }
        }
        // 加上未指定的组织视图
        cslSchemeIdSet.add(0L);
        // 加上根节点
        QFilter rootSchemeFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        rootSchemeFilter.and("longnumber", "=", "root");
        DynamicObject rootScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", rootSchemeFilter.toArray());
        if (rootScheme != null) {
            cslSchemeIdSet.add(rootScheme.getLong("id"));
        }
        return cslSchemeIdSet;
    }

    /**
     * 获取当前用户无权数据的组织视图
     *
     * @param modelId 模型id
     * @return 无权限的组织视图
     */
    @Deprecated
    public static Set<Long> getNoPermCslSchemeIds(Long modelId) {
        // Returns the ids hidden from the current user: own-scope schemes created by someone else,
        // schemes whose permission value is 3, and every descendant of these.
        Long orgId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        DynamicObjectCollection queryNodes = getCslScheme(modelId, orgId);
        Map<Long, Integer> permMap = MemberPermHelper
                .getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        HashSet<Long> filterSet = new HashSet<>();
        // Child lists by parent id, built in the same pass, drive the spread to descendants below.
        Map<Long, List<Long>> parentChildIds = new HashMap<>(16);
        for (DynamicObject node : queryNodes) {
            long parent = node.getLong("parent");
            if (parent != 0) {
                List<Long> child = parentChildIds.computeIfAbsent(parent, x -> new ArrayList<>());
                child.add(node.getLong("id"));
            }
            Long useId = LongUtil.toLong(RequestContext.get().getUserId());
            Integer perm = permMap.get(node.getLong("id"));
            // The condition groups as (own-scope and not the creator) or (permission value 3).
            if (CslSchemeScopeEnum.isOneSelfScope((node.getString("scope")))
                && useId.compareTo(node.getLong("creater")) != 0 || (perm != null && perm.compareTo(3) == 0)) {
                filterSet.add(node.getLong("id"));
            }
        }
        // Rows arrive in level order, so a hidden node's children are added before they are
        // visited, and the spread reaches all descendants. Example: if G is hidden, S sits under G
        // and T under S, visiting G adds S, and visiting S then adds T.
        queryNodes.forEach(next -> {
            long id = next.getLong("id");
            long parent = next.getLong("parent");
            if (filterSet.contains(id) || filterSet.contains(parent)) {
                if (parentChildIds.get(id) != null) {
                    filterSet.addAll(parentChildIds.get(id));
                }
            }
        });
        return filterSet;
    }

    @Deprecated
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, boolean noRate) {
        // Starts from the top of the Entity scheme tree by passing parent id 0.
        return getCslSchemeTree(modelId, isScheme, 0L, noRate);

    }

    /**
     * 获取组织视图树，包括组织视图分类与组织视图
     *
     * @param modelId 模型id
     * @param isScheme 是否包括组织视图，true 表示包括组织视图，false 表示只需要组织视图分类
     * @return CslSchemeTree 组织视图树
     */
    @Deprecated
    public static CslSchemeTree getCslSchemeTree(Long modelId, boolean isScheme, Long parentId, boolean noRateScheme) {
        QFilter filters = QFilter.of("model = ?", modelId);
        Long orgId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        filters.and("dimension", "=", orgId);
        // When the model has no Entity schemes, the tree is bootstrapped. Existing legacy
        // org-level rows block this with an upgrade message; otherwise a root and a DefaultScheme
        // row are created and saved.
        if (!QueryServiceHelper.exists("bcm_cslscheme", filters.toArray())) {
            //如果数据没有，先查询组织层级是否有数据，如果有，则提示先进行组织视图升级
            DynamicObject[] orgs = UpgradeServiceHelper.getOrgLevel2List(modelId);
            if (orgs.length != 0) {
                throw new KDBizException(ResManager.loadKDString("请先进入【应用体系列表】升级组织视图。", "CslSchemeServiceHelper_1", "fi-bcm-business"));
            }
            // parentId is replaced by the new root's id, so the subtree filter below is built from
            // that root.
            parentId = UpgradeServiceHelper.createRoot(modelId);
            Long id = DBServiceHelper.genGlobalLongId();
            DynamicObject temp = UpgradeServiceHelper.buildSingleScheme(modelId, parentId, id, "DefaultScheme");
            SaveServiceHelper.save(new DynamicObject[] {temp});
        }
        // Without isScheme, only category rows (nodetype "0") are read.
        if (!isScheme) {
            filters.and(QFilter.of("nodetype = ?", "0"));
        }
        // A non-zero parent narrows the read to rows whose long number starts with the parent's
        // plus '.', which leaves out the parent itself; an unknown parent id adds no restriction.
        if (parentId != null && parentId.longValue() != 0L) {
            QFilter qf = new QFilter("id", "=", parentId);
            DynamicObject parentNode = QueryServiceHelper.queryOne("bcm_cslscheme", "id, number, longnumber",
                    qf.toArray());
            if (parentNode != null) {
                filters.and(new QFilter("longnumber", "like", parentNode.getString("longnumber") + ".%"));
            }
        }
        filters.and(QFilter.of("isenable = ?", true));
        if (noRateScheme) {
            filters.and("number", "!=", "DefaultRateScheme");
        }
        DynamicObjectCollection queryNodes =
            QueryServiceHelper.query("bcm_cslscheme", "id, number, name, parent", filters.toArray(), "level, id");
        // The rate scheme is moved last before permission filtering removes any rows.
        reOrderScheme(queryNodes);
        // 过滤掉没权数据
        filterByPerm(queryNodes, modelId);

        // If nothing survives, a placeholder tree with id "0" and a localized category label is
        // returned instead of null.
        if (queryNodes.size() <= 0) {
            return new CslSchemeTree("0",
                    // 组织视图分类。
                    ResManager.loadKDString("组织视图分类。", "CslSchemeServiceHelper_2", "fi-bcm-business"));
        }
        // The first surviving row is the root; if permission filtering removed the real root, the
        // next row takes its place.
        DynamicObject rootNode = queryNodes.get(0);
        // nodes is a table of tree nodes keyed by parent id and child id, and id2TreeMapping finds
        // each row's own node.
        Table<Long, Long, CslSchemeTree> nodes = HashBasedTable.create();
        Map<Long, CslSchemeTree> id2TreeMapping = Maps.newHashMap();
        // root is a separate CslSchemeTree from the node stored for the same row, so its
        // first-level children are attached here in the first pass.
        CslSchemeTree root = new CslSchemeTree(rootNode.getString("id"), rootNode.getString("name"));
        queryNodes.forEach(v -> {
            CslSchemeTree node = new CslSchemeTree(v.getString("id"), v.getString("name"));
            // 父子节点映射
            nodes.put(v.getLong("parent"), v.getLong("id"), node);
            // id 映射树节点
            id2TreeMapping.put(v.getLong("id"), node);
            if (v.getLong("parent") == rootNode.getLong("id")) {
                // 第一级作为 root 的节点儿
                root.addChild(node);
            }
        });
        // In the second pass every parent found in id2TreeMapping receives its children, which
        // links the deeper levels; rows whose parent was filtered out stay unattached.
        nodes.rowMap().forEach((k, v) -> {
            CslSchemeTree parentNode = id2TreeMapping.get(k);
            if (parentNode != null) {
                v.values().forEach(vl -> parentNode.addChild(vl));
            }
        });
        return root;
    }

    /**
     * 把汇率 置到最后一条
     *
     * @param queryNodes 组织视图
     */
    private static void reOrderScheme(DynamicObjectCollection queryNodes) {
        // Moves the first row numbered DefaultRateScheme, ignoring case, to the end; the break
        // stops the loop from meeting the moved row again. Example: [root, A, rate, B] becomes
        // [root, A, B, rate].
        for (int i = 0; i < queryNodes.size(); i++) {
            if ("DefaultRateScheme".equalsIgnoreCase(queryNodes.get(i).getString("number"))) {
                DynamicObject rateScheme = queryNodes.get(i);
                queryNodes.remove(rateScheme);
                queryNodes.add(rateScheme);
                break;
            }
        }
    }

    /**
     * 是否存在组织视图，根据传入的id可以是组织视图id或组织视图分类id
     */

    public static boolean existScheme(Long schemeCatalogId) {
        // Checks whether any scheme row (nodetype "1") of the same model lies below the given row,
        // matched by long number plus '.'. The given row itself is not counted, and an unknown id
        // returns false. Example: 'root.G1' finds 'root.G1.S1'.
        DynamicObject schemeCatalog = QueryServiceHelper.queryOne("bcm_cslscheme",
            "id, longnumber, model", QFilter.of("id = ?", schemeCatalogId).toArray());
        if (schemeCatalog != null) {
            String number = schemeCatalog.getString("longnumber");
            Long modelId = schemeCatalog.getLong("model");
            return QueryServiceHelper.exists("bcm_cslscheme", QFilter
                .of("model = ? and nodetype = ?", modelId, "1")
                .and(new QFilter("longnumber", "like", number + ".%")).toArray());
        }
        return false;
    }

    /**
     * 向树控件添加组织视图树节点
     */
    @Deprecated
    public static TreeNode addTreeNode2TreeView(long modelId, boolean hasScheme, TreeView treeView) {
        // A null tree control returns null before any query.
        if (treeView == null) {
            return null;
        }
        // Existing nodes are cleared before the rebuilt tree is added.
        treeView.deleteAllNodes();
        Long orgId = MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.Entity.getNumber());
        // Uses the dimension-aware tree builder for the model's Entity dimension and keeps the
        // rate scheme.
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, orgId, hasScheme, 0L, false);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        // Each node reached by iterate is marked opened and expanded, so the tree shows unfolded.
        root.iterate(1, node -> {
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }

    @Deprecated
    public static TreeNode addTreeNode(long modelId, boolean hasScheme, TreeView treeView, boolean noRate) {
        if (treeView == null) {
            return null;
        }
        treeView.deleteAllNodes();
        // Builds through the Entity-only builder, which may create a root and a DefaultScheme when
        // the model has none.
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, noRate);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        root.iterate(1, node -> {
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }

    @Deprecated
    public static TreeNode addTreeNode2TreeView(long modelId, boolean hasScheme, TreeView treeView, boolean flag) {
        // With flag true, the Entity tree is built without the rate scheme through the Entity-only
        // builder; with flag false, the call delegates to the three-argument version, which keeps
        // the rate scheme.
        if (flag) {
            if (treeView == null) {
                return null;
            }
            treeView.deleteAllNodes();
            CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, hasScheme, true);
            TreeNode root = cslSchemeTree.trans2TreeNode();
            root.iterate(1, node -> {
                node.setIsOpened(true);
                node.setExpend(true);
            });
            treeView.addNode(root);
            return root;
        }
        return addTreeNode2TreeView(modelId, hasScheme, treeView);
    }

    public static void forceDeleteScheme(List<Long> cslIds) {
        //根据成员组织信息，删除所有成员数据
        DynamicObjectCollection schemes =
                QueryServiceHelper.query("bcm_cslscheme", "id, model.number, model.id",
                        new QFilter("id", "in", cslIds).toArray());
        // Collects pairs of parent number to (member number, aggoprt) for stored entity members,
        // used by the OLAP aggregation cleanup below.
        Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap = ArrayListMultimap.create();
        List<String> allEntityMembers = CslSchemeServiceHelper.getAllEntityMembers(cslIds, multimap);
        // Entries containing '_' are parent_child combinations from getAllEntityMembers; only the
        // plain numbers are used to find MyCompany and InternalCompany members with the same
        // number.
        List<String> entityWithOutMergeNode = allEntityMembers.stream().filter(v -> !v.contains("_")).collect(Collectors.toList());
        // Model id and number come from the first scheme row, so all ids are taken to share one
        // model, and an empty list, or ids with no scheme rows, fail at get(0).
        long modelId = schemes.get(0).getLong("model.id");
        boolean existsMyCompany = DimensionServiceHelper.existsMyCompanyDim(modelId);
        String modelNumber = schemes.get(0).getString("model.number");
        Set<Long> memberIds = Sets.newLinkedHashSet();
        // Fills memberIds with the shared-member row ids of these schemes before the transaction,
        // while the rows about to be deleted can still be read.
        CslSchemeServiceHelper.getAllShareId(cslIds, memberIds);
        // All deletes and OLAP drops below run inside one call to PlatUtil.executeWithTXNew.
        PlatUtil.executeWithTXNew(txHandle -> {
            //1、删除申报实体视图成员树
            DeleteServiceHelper.delete(SysDimensionEnum.Entity.getMemberTreefrom(),
                new QFilter("cslscheme", "in", cslIds).toArray());
            //1.1、删除member成员
            if (memberIds.size() > 0) {
                DeleteServiceHelper.delete(SysDimensionEnum.Entity.getMemberMemberModel(),
                        new QFilter("id", "in", memberIds).toArray());
            }
            //2、删除mycompany
            QFilter[] deleteFilters =
                QFilter.of("model = ?", modelId).and(new QFilter("number", "in", entityWithOutMergeNode)).toArray();
            // Stays null when the model has no MyCompany dimension; the later null check handles
            // that case.
            Set<String> deleteMCNumbers = null;
            Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimapMC = ArrayListMultimap.create();
            if (existsMyCompany) {
                // Numbers and parent pairs are read before the delete, because the delete removes
                // the rows they come from; the member ids read here then delete the member
                // records.
                DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.MyCompany.getMemberTreefrom(),
                        "member, number, parent.number, aggoprt", deleteFilters);
                deleteMCNumbers = query.stream()
                        .map(v -> v.getString("number")).collect(Collectors.toSet());
                query.forEach(e -> multimapMC.put(e.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(e.getString("number"), e.getInt("aggoprt"))));
                DeleteServiceHelper.delete(SysDimensionEnum.MyCompany.getMemberTreefrom(), deleteFilters);
                DeleteServiceHelper.delete(SysDimensionEnum.MyCompany.getMemberMemberModel(), new QFilter("id", "in", query.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).toArray());
            }
            //3、删除internalcompany
            DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.InternalCompany.getMemberTreefrom(),
                    "member, number, parent.number, aggoprt", deleteFilters);
            // InternalCompany is cleaned for every model, with the same read-then-delete order.
            Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimapIC = ArrayListMultimap.create();
            Set<String> deleteICNumbers = query.stream()
                    .map(v -> v.getString("number")).collect(Collectors.toSet());
            query.forEach(e -> multimapIC.put(e.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(e.getString("number"), e.getInt("aggoprt"))));
            DeleteServiceHelper.delete(SysDimensionEnum.InternalCompany.getMemberTreefrom(), deleteFilters);
            DeleteServiceHelper.delete(SysDimensionEnum.InternalCompany.getMemberMemberModel(),
                new QFilter("id", "in", query.stream().map(v -> v.getLong("member")).collect(Collectors.toSet())).toArray());
            //4、删除保存在cslscheme上的信息
            DeleteServiceHelper.delete("bcm_cslscheme", new QFilter("id", "in", cslIds).toArray());

            //5、删除场景里面的组织视图信息
            deleteSceneCsls(modelId, cslIds);
            // OLAP cleanup comes last. For each dimension, aggregation factors are dropped from
            // their parents before the members themselves, and only when there is something to
            // drop.
            if (allEntityMembers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.ENTITY.getNumber(), multimap);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.ENTITY.getNumber(), allEntityMembers);
            }
            if (deleteMCNumbers != null && deleteMCNumbers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.MYCOMPANY.getNumber(), multimapMC);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.MYCOMPANY.getNumber(),
                        deleteMCNumbers);
            }
            if (deleteICNumbers != null && deleteICNumbers.size() > 0) {
                OlapServiceHelper.batchDropAggFactor(modelNumber, DimEntityNumEnum.INTERCOMPANY.getNumber(), multimapIC);
                OlapServiceHelper.batchDropDimensionMembersForce(modelNumber, DimEntityNumEnum.INTERCOMPANY.getNumber(),
                        deleteICNumbers);
            }
        });

    }

    /**
     * 删除场景的组织视图信息
     */
    private static void deleteSceneCsls(long modelId, List<Long> cslIds) {
        // Loads the model's scene members at level 2 and removes from each scenecslscheme
        // collection every entry whose fbasedataid_id is in cslIds.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("level", "=", 2);
        DynamicObject[] sceneDys = BusinessDataServiceHelper.load("bcm_scenemembertree", "scenecslscheme", qf.toArray());
        for (DynamicObject sceneDy : sceneDys) {
            DynamicObjectCollection scClsDys = sceneDy.getDynamicObjectCollection("scenecslscheme");
            if (!CollectionUtils.isEmpty(scClsDys)) {
                List<DynamicObject> newScCslDys = scClsDys.stream().filter(x -> {
                    return !cslIds.contains(x.getLong("fbasedataid_id"));
                }).collect(Collectors.toList());
                // Clearing and refilling keeps the same collection object on the scene row rather
                // than replacing it.
                scClsDys.clear();
                scClsDys.addAll(newScCslDys);
            }
        }
        // Every loaded scene is saved, whether or not its list changed.
        SaveServiceHelper.save(sceneDys);
    }

    public static Set<Long> getAllShareId(List<Long> schemeIds, Set<Long> memberIds) {
        // First collects the member ids of the schemes' rows with storagetype "2", then replaces
        // them with the ids of storagetype "3" rows that point at those members.
        DynamicObjectCollection entityScheme = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(),
                "id, number, member, parent.number, isleaf", new QFilter("cslscheme_id", "in", schemeIds)
                        .and(QFilter.of("storagetype = ?", "2")).toArray());
        entityScheme.forEach(en -> {
            memberIds.add(en.getLong("member"));
        });
        DynamicObjectCollection result = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(),
                "id, number, parent.number, status", QFilter.of("storagetype = ?", "3")
                        .and(new QFilter("member", "in", memberIds)).toArray());
        // The caller's set is both scratch space and result: anything it held before the call also
        // took part in the second query, and it is cleared here before being refilled and
        // returned.
        memberIds.clear();
        result.forEach(r -> {
            memberIds.add(r.getLong("id"));
        });
        return memberIds;

    }

    /**
     * 检测组织视图下的成员是否存在多维数据
     */
    public static boolean checkExistMDData(List<Long> schemeIds) {
        // The model number comes from the first scheme row, so all ids must share one model and at
        // least one must exist.
        DynamicObjectCollection schemeDyns = QueryServiceHelper.query("bcm_cslscheme",
                "id, model.id, model.number", new QFilter("id", "in", schemeIds).toArray());
        List<String> members = getAllEntityMembers(schemeIds, null);
        // With no active members no data can exist, so OLAP is not queried.
        if (members.size() <= 0) {
            return false;
        }
        SQLBuilder sqlBuilder = new SQLBuilder(schemeDyns.get(0).getString("model.number"));
        String dimensionNum = DimEntityNumEnum.ENTITY.getNumber();
        // Filters the Entity dimension by every collected name, including the parent_child forms,
        // and reads the money measure.
        sqlBuilder.addFilter(dimensionNum, members.toArray(new String[0]));
        sqlBuilder.addSelectField(dimensionNum);
        sqlBuilder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        // At most two rows and no null values are fetched, since one non-null row is enough to
        // return true.
        sqlBuilder.setTop(2);
        sqlBuilder.setIncludeNull(false);
        MDResultSet queryData = OlapServiceHelper.queryData(sqlBuilder);
        return queryData.next();
    }

    /**
     * 获取所有颗粒度的成员
     * @param multimap ： key : 当前成员的parentNumber,pair: (成员number，成员的aggoprt)
     */
    private static List<String> getAllEntityMembers(List<Long> schemeIds, Multimap<String, kd.fi.bcm.common.Pair<String, Integer>> multimap) {
        // Rows in removed, disabled or temp-saved status are skipped.
        DynamicObjectCollection entityScheme = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreefrom(),
            "id, number, model, member, parent.number,parent.storagetype, isleaf, storagetype, aggoprt",
                new QFilter("cslscheme", "in", schemeIds).and(
                        new QFilter("status", "not in",
                        new String[]{OrgStoreStatusEnum.REMOVE.getValue(), OrgStoreStatusEnum.DISABLE.getValue(), OrgStoreStatusEnum.TEMPSAVE.getValue()}))
                        .toArray());
        List<String> allEntities = Lists.newLinkedList();
        entityScheme.forEach(en -> {
            String number = en.getString("number");
            // Stored members add their own number and, when a multimap is given, an entry from
            // parent number to (number, aggoprt).
            if (StorageTypeEnum.STORAGE.index.equals(en.getString("storagetype"))) {
                if (multimap != null) {
                    multimap.put(en.getString("parent.number"), kd.fi.bcm.common.Pair.onePair(number, en.getInt("aggoprt")));
                }
               allEntities.add(number);
            }
            String storageType = en.getString("parent.storagetype");
            // Any member whose parent has a known storage type other than SHARE also adds
            // parentNumber_number. Example: stored member C under stored parent P yields 'C' and
            // 'P_C'.
            if (storageType != null && !StorageTypeEnum.SHARE.index.equals(storageType)) {
               allEntities.add(en.getString("parent.number") + "_"
                       + number);
            }
        });
        return allEntities;
    }

    /**
     * 查询根据模型id查询组织的id
     *
     * @param modelId 模型id
     * @return 只包含组织id的DynamicObject
     */

    public static DynamicObject getEntityOrgId(long modelId) {
        // Loads the model's member-tree row numbered 'Entity' through the cache, reading only its
        // id.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", "Entity");
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id",
            qf.toArray());
    }

    public static boolean checkOrgIsRateOrgById(long modelId, long orgId) {
        // True only when the org row exists in this model and its scheme number equals
        // 'DefaultRateScheme', compared case-sensitively.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("id", "=", orgId);
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id,number,cslscheme.number", qf.toArray());
        if (null != org) {
            return "DefaultRateScheme"
                .equals(org.getString("cslscheme.number"));
        }
        return false;
    }

    /**
     * 用于封装组织视图结构查询入参的类
     */
    public static class QueryOrgParam {
        /**
         * Year number and period id, as strings; when both are non-empty they decide which schemes
         * are effective and switch on merge-structure filtering.
         */
        private String yearNum = "";

        private String periodId = "";

        /**
         * The scene id is used only for merge-structure filtering in
         * getOrgDynamicObjectCollection.
         */
        private String sceneId = "";

        /**
         * An empty model id makes queries match nothing; a non-numeric value fails in
         * Long.parseLong.
         */
        private String modelId = "";

        /**
         * When set, its left id is the only effective scheme, and cslSchemeSet and the dates are
         * ignored.
         */
        private Pair<Long, String> cslScheme;// 只生效一个组织视图

        private Set<Long> cslSchemeSet;// cslScheme 为空时使用

        /**
         * Every value passed to set is stored here, including values for keys that have no typed
         * field.
         */
        private Map<String, Object> params = new HashMap<>(16);

        /**
         * Extra caller filters; null means getBuilder returns an always-true filter.
         */
        private QFBuilder builder;

        /**
         * Extra test applied only to cached nodes in getOrgNodesFromCache; by default it accepts
         * every node.
         */
        private Predicate<IDNumberTreeNode> filterCondition = (node) -> true;

        /**
         * When false, only the model filter applies and every org node of the model is returned.
         */
        private boolean needSchemeFilter = true;// 是否需要按组织视图过滤

        /**
         * When false, the effective set becomes just id 0, overriding cslScheme, cslSchemeSet and
         * the dates.
         */
        private boolean needSchemeModelFilter = true;// 是否需要按生效组织视图过滤，否则只筛选未指定组织视图的组织

        /**
         * Adds exchange-rate rows to the SQL filter and, when no scheme is effective, drops the
         * scheme restriction.
         */
        private boolean isShowExchangeRate = false;

        private boolean includeExchangeRateMembers = false;//默认不含汇率成员

        /**
         * Default field list for getOrgDynamicObjectCollection; setSelectFields rejects null.
         */
        private String selectFields = "id,name,number,parent,isleaf,storagetype,orgcode,currency,model,longnumber,copyfrom.id";

        /**
         * Private, so instances are created only through the static of factory.
         */
        private QueryOrgParam() {
        }

        public void setCslSchemeSet(Set<Long> cslSchemeSet) {
            this.cslSchemeSet = cslSchemeSet;
        }

        public Set<Long> getCslSchemeSet() {
            return cslSchemeSet;
        }

        public String getYearNum() {
            return yearNum;
        }

        public String getPeriodId() {
            return periodId;
        }

        public String getModelId() {
            return modelId;
        }

        public String getSceneId() {
            return sceneId;
        }

        public void setSceneId(String sceneId) {
            this.sceneId = sceneId;
        }

        public void set(String key, Object value) {
            // A cslscheme value must be a Pair with a Long id on the left. Null values set the
            // string fields to null rather than empty, which isValidePeriodAndYear and
            // StringUtils.isEmpty treat as empty.
            params.put(key, value);
            switch (key) {
                case CslSchemeServiceHelper.cslscheme:
                    this.cslScheme = (Pair<Long, String>) value;
                    break;
                case CslSchemeServiceHelper.model:
                    this.modelId = value == null ? null : String.valueOf(value);
                    break;
                case CslSchemeServiceHelper.year:
                    this.yearNum = value == null ? null : String.valueOf(value);
                    break;
                case CslSchemeServiceHelper.period:
                    this.periodId = value == null ? null : String.valueOf(value);
                    break;
                case CslSchemeServiceHelper.scenario:
                    this.sceneId = value == null ? null : String.valueOf(value);
                    break;
                default:
                    break;
            }
        }

        public QFilter[] getBuilder() {
            // Never returns an empty array: without a builder it returns a single always-true
            // filter, which getOrgDynamicObjectCollection then extends.
            if (this.builder != null) {
                return builder.toArray();
            }
            return QFilter.of("1 = 1", new Object[] {}).toArray();
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }

        public static QueryOrgParam of(String key, Object value) {
            // Creates a parameter object with one key set; further keys go through set.
            QueryOrgParam param = new QueryOrgParam();
            param.set(key, value);
            return param;
        }

        public boolean isNeedSchemeFilter() {
            return needSchemeFilter;
        }

        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public boolean isNeedSchemeModelFilter() {
            return needSchemeModelFilter;
        }

        public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
            this.needSchemeModelFilter = needSchemeModelFilter;
        }

        public boolean isShowExchangeRate() {
            return isShowExchangeRate;
        }

        public void setShowExchangeRate(boolean showExchangeRate) {
            isShowExchangeRate = showExchangeRate;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public void setSelectFields(String selectFields) {
            // A null field list throws the same KDBizException as the static argument check.
            checkArgsNotNull(selectFields);
            this.selectFields = selectFields;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }

        public Predicate<IDNumberTreeNode> getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(Predicate<IDNumberTreeNode> filterCondition) {
            this.filterCondition = filterCondition;
        }

        /**
         * 是否包含汇率成员
         *
         * @param includeExchangeRateMembers 是否包含汇率成员
         */
        public void setIncludeExchangeRateMembers(boolean includeExchangeRateMembers) {
            this.includeExchangeRateMembers = includeExchangeRateMembers;
        }

        public boolean isIncludeExchangeRateMembers() {
            return includeExchangeRateMembers;
        }

        public QFilter genQueryFilter() {
            // An empty model id returns an always-false filter, so no member rows match.
            if (StringUtils.isEmpty(modelId)) {
                return QFilter.of("1 != 1");
            }
            long realTypeModelId = -1;
            realTypeModelId = Long.parseLong(this.modelId);
            QFilter filterModel = new QFilter("model", "=", realTypeModelId);
            // 不需要进行组织视图的过滤
            if (!this.needSchemeFilter) {
                return filterModel;
            }
            Collection<Long> effectiveCslSchemeIds;
            // Schemes are chosen by precedence: the single cslScheme, then a non-empty
            // cslSchemeSet, then the schemes effective for yearNum and periodId (all enabled ones
            // when either is empty).
            if (cslScheme != null) {
                effectiveCslSchemeIds = Sets.newHashSet(cslScheme.getLeft());
            } else if (CollectionUtils.isNotEmpty(cslSchemeSet)) {
                effectiveCslSchemeIds = cslSchemeSet;
            } else {
                effectiveCslSchemeIds =
                    CslSchemeServiceHelper.getAllEffectiveCslSchemeIds(this.yearNum, this.periodId, realTypeModelId);
            }
            // Turning off the scheme-model filter replaces the choice above with the unassigned id
            // 0.
            if (!this.needSchemeModelFilter) {
                effectiveCslSchemeIds = Sets.newHashSet(0L);
            }
            // With exchange-rate display and no effective scheme, only the model filter is
            // returned; otherwise exchange-rate rows are OR-ed in next to the scheme ids and the
            // 'Entity' root.
            if (isShowExchangeRate) {
                if(effectiveCslSchemeIds.size() == 0) {
                    return filterModel;
                }
                filterModel = filterModel.and(new QFilter("cslscheme", "in", effectiveCslSchemeIds)
                    .or(QFilter.of("number = ?", "Entity").or("isexchangerate", "=", "1")));
            } else {
                // The 'Entity' root row always passes, so trees keep their top node. Example: ids
                // {5} give model = m and (cslscheme in (5) or number = 'Entity').
                filterModel = filterModel
                    .and(new QFilter("cslscheme", "in", effectiveCslSchemeIds).or(QFilter.of("number = ?", "Entity")));
            }
            return filterModel;
        }

        private Map<Long, IDNumberTreeNode> getOrgNodesFromCache() {
            // Applies the same scheme choice as genQueryFilter, but in memory over all cached
            // member-tree nodes of the model, and returns a new map. needSchemeModelFilter is
            // checked first here, which gives the same result as the later override in
            // genQueryFilter.
            if (StringUtils.isEmpty(modelId)) {
                return new HashMap<>();
            }
            long realTypeModelId = Long.parseLong(this.modelId);
            Map<Long, IDNumberTreeNode> allOrgNodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", realTypeModelId);
            // 不需要进行组织视图的过滤
            if (!this.needSchemeFilter) {
                return new HashMap<>(allOrgNodes);
            }
            Collection<Long> effectiveCslSchemeIds;
            if (!this.needSchemeModelFilter) {
                // 不需要生效组织视图的筛选，则筛选未指定组织视图即可
                effectiveCslSchemeIds = Sets.newHashSet(0L);
            } else if (cslScheme != null) {
                effectiveCslSchemeIds = Sets.newHashSet(cslScheme.getLeft());
            } else if (CollectionUtils.isNotEmpty(cslSchemeSet)) {
                effectiveCslSchemeIds = cslSchemeSet;
            } else {
                effectiveCslSchemeIds =
                    CslSchemeServiceHelper.getAllEffectiveCslSchemeIds(this.yearNum, this.periodId, realTypeModelId);
            }
            Map<Long, IDNumberTreeNode> filterOrgNodes = new HashMap<>();
            // With exchange-rate display and no effective scheme, nodes are kept on
            // filterCondition and the exchange-rate rule alone.
            if(isShowExchangeRate && effectiveCslSchemeIds.size() == 0) {
                allOrgNodes.forEach((id, Node) -> {
                    if (filterCondition.test(Node) && dealExchangeRateMembers(Node)){
                        filterOrgNodes.put(id, Node);
                    }
                });
                return filterOrgNodes;
            }
            // Otherwise a node must also be the 'Entity' root or carry a cslscheme.id from the
            // effective set.
            allOrgNodes.forEach((id, Node) -> {
                if (filterCondition.test(Node) && ("Entity"
                                .equals(Node.getNumber())
                            || effectiveCslSchemeIds.contains((Long) Node.getProperty("cslscheme.id")))
                        && dealExchangeRateMembers(Node)){
                    filterOrgNodes.put(id, Node);
                }
            });
            return filterOrgNodes;
        }

        private boolean dealExchangeRateMembers(IDNumberTreeNode Node){
            // Keeps a node when exchange-rate members are included or its isexchangerate property
            // is false; the property is unboxed, so it must be present.
            return includeExchangeRateMembers || !(Boolean) Node.getProperty("isexchangerate");
        }

        public DynamicObjectCollection getOrgDynamicObjectCollection() {
            // Combines the caller's filters with the model and scheme filter, loads matching
            // member-tree rows ordered by dseq, then narrows them by merge structure when both
            // year and period are set.
            QFilter filterModel = genQueryFilter();
            // The model filter passes through ExchageRateServiceHelper.delExchangeRatePlanFilter
            // before it is appended.
            ExchageRateServiceHelper.delExchangeRatePlanFilter(filterModel, "bcm_entitymembertree");
            QFilter[] customFilter = getBuilder();
            // The filter array grows by one slot and the model filter goes last.
            customFilter = Arrays.copyOf(customFilter, customFilter.length + 1);
            customFilter[customFilter.length - 1] = filterModel;
            DynamicObjectCollection doc = getOrgCollection(customFilter, selectFields, "dseq");
            // 组织版本视图根据场景中使用的组织版本进行过滤
            if (isValidePeriodAndYear(yearNum, periodId)) {
                // Model, scene and period ids are converted with LongUtil.toLong, and
                // filterOrgsByMergeStruct works on doc, which is then returned.
                FilterOrgStructParam param = new FilterOrgStructParam(LongUtil.toLong(modelId), LongUtil.toLong(sceneId), yearNum, LongUtil.toLong(periodId));
                EntityVersioningUtil.filterOrgsByMergeStruct(param, doc);
            }
            return doc;
        }

    }

    public static boolean existsScheme(Long modelId, Long schemeId) {
        // True only when the scheme id exists in that model.
        return QueryServiceHelper.exists("bcm_cslscheme",
            QFilter.of("id = ? and model = ?", schemeId, modelId).toArray());
    }

    public static class MembItem {
        /**
         * Key of filterOrgSetting's range map: member entity name, member id and range scope.
         * Without equals or hashCode, two items with equal values are still different keys.
         */
        private String entity;

        private long memberId;

        private int scope;

        public String getEntity() {
            return this.entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public long getMemberId() {
            return this.memberId;
        }

        public void setMemberId(long memberId) {
            this.memberId = memberId;
        }

        public int getScope() {
            return this.scope;
        }

        public void setScope(int scope) {
            this.scope = scope;
        }

        public MembItem(String entity, long memberId, int scope) {
            this.entity = entity;
            this.memberId = memberId;
            this.scope = scope;
        }

    }

    public static DynamicObject getRateCslScheme(Long modelId) {
        // Finds the rate scheme by number within the model, with no dimension filter; returns null
        // when there is none.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        qf.and("number", "=", "DefaultRateScheme");
        return QueryServiceHelper.queryOne("bcm_cslscheme",
            "id, number, name, parent, scope, creater", qf.toArray());
    }

    /**
     * 向树控件添加树节点
     *
     * @param modelId 模型id
     * @param treeView 树控件对象
     * @return TreeNode TreeNode对象
     */
    public static TreeNode addTreeNode2TreeView(long modelId, long dimId, boolean hasScheme, TreeView treeView) {
        // Same flow as the Entity-only version, but for any dimension id and with the rate scheme
        // kept.
        if (treeView == null) {
            return null;
        }
        treeView.deleteAllNodes();
        CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, dimId, hasScheme, 0L, false);
        TreeNode root = cslSchemeTree.trans2TreeNode();
        root.iterate(1, node -> {
            node.setIsOpened(true);
            node.setExpend(true);
        });
        treeView.addNode(root);
        return root;
    }

    public static TreeNode addTreeNode2TreeView(long modelId, long dimId, boolean hasScheme, TreeView treeView, boolean flag) {
        // With flag true the rate scheme is left out (only Entity trees have one); with flag false
        // the call delegates to the four-argument version.
        if (flag) {
            if (treeView == null) {
                return null;
            }
            treeView.deleteAllNodes();
            CslSchemeTree cslSchemeTree = getCslSchemeTree(modelId, dimId, hasScheme, 0L, true);
            TreeNode root = cslSchemeTree.trans2TreeNode();
            root.iterate(1, node -> {
                node.setIsOpened(true);
                node.setExpend(true);
            });
            treeView.addNode(root);
            return root;
        }
        return addTreeNode2TreeView(modelId, dimId, hasScheme, treeView);

    }

    public static CslSchemeTree getCslSchemeTree(Long modelId, Long dimId, boolean isScheme, Long parentId, boolean noRateScheme) {
        // Unlike the Entity-only builder, this one never creates missing schemes; when no rows are
        // read it returns the placeholder tree.
        DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
        String dimNum = dimDy.getString("number");
        // Rate-scheme exclusion and reordering apply only when the dimension number equals ENTITY,
        // ignoring case.
        boolean isOrg = DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(dimNum);
        QFilter filters = QFilter.of("model = ?", modelId);
        filters.and("dimension", "=", dimId);
        if (!isScheme) {
            filters.and(QFilter.of("nodetype = ?", "0"));
        }
        // 查询子节点
        if (parentId != null && parentId != 0L) {
            // Restricts the read to rows under the parent's long number plus '.'; an unknown
            // parent adds no restriction.
            QFilter qf = new QFilter("id", "=", parentId);
            DynamicObject parentNode = QueryServiceHelper.queryOne("bcm_cslscheme", "id, number, longnumber", qf.toArray());
            if (parentNode != null) {
                filters.and(new QFilter("longnumber", "like", parentNode.getString("longnumber") + ".%"));
            }
        }
        filters.and(QFilter.of("isenable = ?", true));
        if (isOrg && noRateScheme) {
            // 剔除汇率组织视图
            filters.and("number", "!=", "DefaultRateScheme");
        }
        // 默认加上 createdate ,新增组织视图可以展示到末位
        DynamicObjectCollection queryNodes = QueryServiceHelper.query("bcm_cslscheme",
            "id, number, name, parent", filters.toArray(), "level,dseq,createdate");

        if (isOrg) {
            // 把汇率 置到最后一条
            reOrderScheme(queryNodes);
        }

        // 过滤掉没权数据
        filterByPerm(queryNodes, modelId, dimId);

        if (queryNodes.size() <= 0) {
            // The placeholder label is a localized '%s' template filled with the dimension's name.
            return new CslSchemeTree("0", ResManager.loadKDString("%s视图分类。", "CslSchemeServiceHelper_3", "fi-bcm-business", dimDy.getString("name")));
        }
        // The first row left after reordering and permission filtering becomes the root, and
        // children are linked in the same two passes as in the Entity-only builder.
        DynamicObject rootNode = queryNodes.get(0);
        Table<Long, Long, CslSchemeTree> nodes = HashBasedTable.create();
        Map<Long, CslSchemeTree> id2TreeMapping = Maps.newHashMap();
        CslSchemeTree root = new CslSchemeTree(rootNode.getString("id"), rootNode.getString("name"));
        queryNodes.forEach(v -> {
            CslSchemeTree node = new CslSchemeTree(v.getString("id"), v.getString("name"));
            // 父子节点映射
            nodes.put(v.getLong("parent"), v.getLong("id"), node);
            // id 映射树节点
            id2TreeMapping.put(v.getLong("id"), node);
            if (v.getLong("parent") == rootNode.getLong("id")) {
                // 第一级作为 root 的节点儿
                root.addChild(node);
            }
        });
        nodes.rowMap().forEach((k, v) -> {
            CslSchemeTree parentNode = id2TreeMapping.get(k);
            if (parentNode != null) {
                v.values().forEach(vl -> parentNode.addChild(vl));
            }
        });
        return root;
    }

    public static void filterByPerm(DynamicObjectCollection queryNodes, Long modelId, Long dimId) {
        // Same in-place removal as the Entity version, but using the hidden set of the given
        // dimension.
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return;
        }
        Set<Long> filterSet = getNoPermCslSchemeIds(modelId, dimId);
        Iterator<DynamicObject> it = queryNodes.iterator();
        while (it.hasNext()) {
            DynamicObject next = it.next();
            long id = next.getLong("id");
            if (filterSet.contains(id)) {
                it.remove();
            }
        }
    }

    public static Set<Long> getNoPermCslSchemeIds(Long modelId, Long dimId) {
        // Applies the Entity version's rules to any dimension: own-scope rows made by others and
        // rows with permission value 3 are hidden, and hiding then spreads to descendants in level
        // order.
        DynamicObjectCollection queryNodes = getCslScheme(modelId, dimId);
        Map<Long, Integer> permMap = MemberPermHelper
            .getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        HashSet<Long> filterSet = new HashSet<>();
        Map<Long, List<Long>> parentChildIds = new HashMap<>(16);
        for (DynamicObject node : queryNodes) {
            long parent = node.getLong("parent");
            if (parent != 0) {
                List<Long> child = parentChildIds.computeIfAbsent(parent, x -> new ArrayList<>());
                child.add(node.getLong("id"));
            }

            Long useId = LongUtil.toLong(RequestContext.get().getUserId());
            Integer perm = permMap.get(node.getLong("id"));
            if ((CslSchemeScopeEnum.isOneSelfScope((node.getString("scope")))
                && useId.compareTo(node.getLong("creater")) != 0) || (perm != null && perm.compareTo(3) == 0)) {
                filterSet.add(node.getLong("id"));
            }
        }
        queryNodes.forEach(next -> {
            long id = next.getLong("id");
            long parent = next.getLong("parent");
            if (filterSet.contains(id) || filterSet.contains(parent)) {
                if (parentChildIds.get(id) != null) {
                    filterSet.addAll(parentChildIds.get(id));
                }
            }
        });
        return filterSet;
    }

    public static int getCslPerm(long modelId, long dimId, long cslId) {
        // A null map from getCslsPerm, which comes from bad input or no matching scheme, reads as
        // no permission (0).
        Map<Long, Integer> cslsPerm = getCslsPerm(modelId, dimId, Collections.singleton(cslId));
        if (cslsPerm == null) {
            return 0;
        }
        return cslsPerm.get(cslId);
    }

    /**
     * 0：无权 1：查看 2:编辑
     */
    public static Map<Long, Integer> getCslsPerm(long modelId, long dimId, Set<Long> cslIds) {
        // Returns null, not an empty map, for a zero model or dimension id, an empty id set, a
        // dimension with no schemes, or ids none of which belong to that dimension.
        if (modelId == 0 || dimId == 0 || CollectionUtils.isEmpty(cslIds)) {
            return null;
        }
        DynamicObjectCollection queryNodes = getCslScheme(modelId, dimId);
        if (CollectionUtils.isEmpty(queryNodes)) {
            return null;
        }
        // Only requested ids that exist among the dimension's schemes get an entry in the result.
        Set<DynamicObject> cslDys = queryNodes.stream().filter(x -> {
            return cslIds.contains(x.getLong("id"));
        }).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(cslDys)) {
            return null;
        }
        Map<Long, Integer> permMap = MemberPermHelper
            .getCslSchemePermission("bcm_cslscheme", modelId, queryNodes);
        Map<Long, Integer> map = new HashMap<>(cslIds.size());
        // 模型管理员，返回直接编辑权限
        if (MemberPermHelper.isModelAdmin(modelId)) {
            // Model administrators get edit (2) on each found scheme without any ancestor checks.
            for (DynamicObject cslDy : cslDys) {
                map.put(cslDy.getLong("id"), 2);
            }
            return map;
        }
        for (DynamicObject cslDy : cslDys) {
            // Other users get the value worked out by getRealPermOfCsl from ancestors, scope and
            // the scheme's own permission.
            getRealPermOfCsl(cslDy, queryNodes, permMap, map);
        }
        return map;
    }

    /**
     * 获取当前组织视图实际权限
     *
     * @param cslDy 当前组织视图
     * @param queryNodes 所有组织视图
     */
    private static void getRealPermOfCsl(DynamicObject cslDy, DynamicObjectCollection queryNodes, Map<Long, Integer> permMap, Map<Long, Integer> map) {
        String number = cslDy.getString("number");
        // Ancestors are found by text: the scheme's own number is removed from its long number,
        // and any other row whose long number occurs in the rest counts as an ancestor. Example:
        // number S1 with long number root.G1.S1 leaves root.G1., which contains root and root.G1.
        String longnumber = cslDy.getString("longnumber").replace(number, "");
        long id = cslDy.getLong("id");
        Set<DynamicObject> pCslDys = queryNodes.stream().filter(x -> {
            return x.getLong("id") != id && longnumber.contains(x.getString("longnumber"));
        }).collect(Collectors.toSet());
        // 按照祖先中最严格的数据权限为准，0：无权，1：查看，2:编辑
        int parPerm = getParCslPerm(pCslDys, permMap);
        // Checks run in order: an ancestor with no access gives 0; an own-scope scheme made by
        // someone else gives 0; a view-only ancestor caps the result at 1; then the scheme's own
        // permission class decides; otherwise the result is edit (2).
        if (parPerm == 0) {
            // 无权
            map.put(cslDy.getLong("id"), 0);
            return;
        }
        Long useId = RequestContext.get().getCurrUserId();
        String scope = cslDy.getString("scope");
        // The Long user id is unboxed and compared numerically with the creator id.
        if (CslSchemeScopeEnum.ONESELF.getValue().equals(scope) && useId != cslDy.getLong("creater")) {
            map.put(cslDy.getLong("id"), 0);
            return;
        }
        // 经过以上判断，可以保证父级不为 0
        if (parPerm == 1) {
            map.put(cslDy.getLong("id"), 1);
            return;
        }
        // 按照自身权限为准，0：无权，1：查看，2:编辑
        if (CslSchemeScopeEnum.PERMCLASS.getValue().equals(scope) && permMap.get(id) != null) {
            // 根据自身权限来判断
            if (permMap.get(id) == 1) {
                // 编辑权限
                map.put(cslDy.getLong("id"), 2);
            } else if (permMap.get(id) == 2) {
                // Stored own values map in reverse: 1 becomes edit (2) above, 2 becomes view (1)
                // here, and 3 becomes none (0) below.
                map.put(cslDy.getLong("id"), 1);
            } else if (permMap.get(id) == 3) {
                map.put(cslDy.getLong("id"), 0);

            }
            // A scheme with its own permission-class entry stops here, so the default edit below
            // does not apply.
            return;
        }
        map.put(cslDy.getLong("id"), 2);
    }

    private static int getParCslPerm(Set<DynamicObject> parCsls, Map<Long, Integer> permMap) {
        // Two passes make 'none' win over 'view' whatever the set's order. The first returns 0 for
        // an own-scope ancestor made by another user or a permission-class ancestor with value 3;
        // the second returns 1 for a permission-class ancestor with value 2; otherwise the result
        // is 2.
        String oneself = CslSchemeScopeEnum.ONESELF.getValue();
        String permclass = CslSchemeScopeEnum.PERMCLASS.getValue();
        Long useId = RequestContext.get().getCurrUserId();
        for (DynamicObject parCsl : parCsls) {
            if (oneself.equals(parCsl.getString("scope")) && useId != parCsl.getLong("creater")) {
                return 0;
            }
            if (permclass.equals(parCsl.getString("scope")) && permMap.get(parCsl.getLong("id")) != null && permMap.get(parCsl.getLong("id")) == 3) {
                return 0;
            }
        }
        for (DynamicObject parCsl : parCsls) {
            if (permclass.equals(parCsl.getString("scope")) && permMap.get(parCsl.getLong("id")) != null && permMap.get(parCsl.getLong("id")) == 2) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * 是否展示树形视图
     */
    public static boolean isDisplayCslOfHir(IFormView formView, long dimId) {
        // Only the text 'false', in any case, in the isShowHieCsl custom parameter turns the view
        // off; a missing parameter falls through to the dimension check.
        String isShowHieCsl = (String)formView.getFormShowParameter().getCustomParam("isShowHieCsl");
        if (Boolean.FALSE.toString().equalsIgnoreCase(isShowHieCsl)) {
            return Boolean.FALSE;
        }
        // Dimension id 0 never shows the tree view; otherwise DimensionUtils.isOpenDimView
        // decides.
        if (dimId == 0L) {
            return Boolean.FALSE;
        }
        return DimensionUtils.isOpenDimView(dimId);
    }

    public static void filterByPerm(Collection<Long> cslIds, Long modelId, Long dimId) {
        // Removes hidden ids from the caller's collection in place, so the collection needs an
        // iterator that supports remove.
        if (MemberPermHelper.isModelAdmin(modelId)) {
            return;
        }
        Set<Long> filterSet = getNoPermCslSchemeIds(modelId, dimId);
        Iterator<Long> it = cslIds.iterator();
        while (it.hasNext()) {
            Long id = it.next();
            if (filterSet.contains(id)) {
                it.remove();
            }
        }
    }

    public static Set<Long> getCurrUserHavePermCslSchemeId(String modelId, long dimId, boolean isIncludeRateScheme) {
        Long mId = LongUtil.toLong(modelId);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        // The rate-scheme exclusion below applies only when the dimension is Entity.
        boolean isOrgDim = SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum);
        QFilter qFilter = new QFilter("model", "=", mId);
        qFilter.and("dimension", "=", dimId);
        if (isOrgDim && !isIncludeRateScheme) {
            qFilter.and("number", "!=", "DefaultRateScheme");
        }
        qFilter.and(QFilter.of("isenable = ? and nodetype = ?", true, "1"));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
        boolean isModelPerm = MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(), modelId);
        if (!isModelPerm) {
            filterByPerm(doc, mId);
        }
        Set<Long> cslSchemeIdSet = new HashSet<>(16);
        // 加上未指定的组织视图
        cslSchemeIdSet.add(0L);
        // 加上根节点
        QFilter rootSchemeFilter = new QFilter("model", "=", mId);
        // The root's long number is 'root' for Entity and 'root' followed by the dimension number
        // otherwise; for example, a dimension numbered Account looks for rootAccount.
        String longnumber = isOrgDim ? "root" : "root" + dimNum;
        rootSchemeFilter.and("longnumber", "=", longnumber);
        DynamicObject rootScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", rootSchemeFilter.toArray());
        if (rootScheme != null) {
            cslSchemeIdSet.add(rootScheme.getLong("id"));
        }
        cslSchemeIdSet.addAll(doc.stream().map(r -> r.getLong("id")).collect(Collectors.toSet()));
        return cslSchemeIdSet;
    }

    /**
     * 获取指定年、期间下生效的组织视图id
     */
    public static Collection<Long> getEffectiveCslSchemeIds(String yearNum, String periodId, Set<String> schemeNum,
                                                            Long modelId, Long dimId) {
        // Same effective-scheme selection as the Entity version, but reading the schemes of the
        // given dimension.
        checkArgsNotNull(modelId);
        // 筛选当前日期之内的组织视图
        Pair<Long, Long> dateMilliScope = null;
        if (yearNum != null && isValidePeriodAndYear(yearNum, periodId)) {
            // 先处理时间范围
            yearNum = yearNum.substring(2);
            dateMilliScope = PeriodUtils.getDateMilliScope(yearNum, Long.parseLong(periodId));
        }
        DynamicObjectCollection allSchemeDynCollection = queryAllSchemes(schemeNum, modelId, dimId);
        Map<String, Long> id2NumberMapping = selectVaildeSchemes(dateMilliScope, allSchemeDynCollection);
        return id2NumberMapping.values();
    }

    /**
     * 根据模型 id、维度 id 与编码查询出所有启用的组织视图，按版本排序
     */
    @Deprecated
    public static DynamicObjectCollection queryAllSchemes(Set<String> schemeNum, Long modelId, Long dimId) {
        boolean isTrue = true;

        // Unlike the two-argument form, the dimension id is used as given rather than resolved
        // from the Entity dimension.
        QFilter filter = QFilter.of("model = ? and dimension = ? and isenable = ?", modelId, dimId, isTrue);
        if (schemeNum != null) {
            filter.and(new QFilter("number", "in", schemeNum));
        }
        return QueryServiceHelper.query("bcm_cslscheme", "id, number, version, effectivedate, expirationdate",
                        filter.toArray(), "version", -1);
    }

    public static DynamicObject getCslSchemeDynamicObjectById(long schemeId) {
        // Loads the scheme row by id through BusinessDataServiceHelper.loadSingle rather than a
        // field-limited query.
        QFBuilder qf = new QFBuilder("id", "=", schemeId);
        return BusinessDataServiceHelper.loadSingle("bcm_cslscheme", qf.toArray());
    }
}
