/*
 * Static helpers for the integration scheme feature. They read single-value maps
 * (bcm_issinglemap), combined maps (bcm_isgroupmap) and dimension maps (bcm_isdimmap), copy a
 * scheme with its child records, narrow candidate scheme ids by scenario, date and dimension
 * mapping, and check data locks, member permissions and flow status. Lookups merge a scheme's own
 * rows with public mapping-set rows tied by pubmappingid, and the scheme's own row wins on the
 * same member number. Copying gathers clones into a Guava table keyed by entity name and old id,
 * so later steps can resolve references to rows cloned earlier before one transaction saves them.
 * Remote reads post JSON to another model's URL with a token built from its stored credentials.
 */
package kd.fi.bcm.business.integrationnew.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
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
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.DataLockHelper;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockScope;
import kd.fi.bcm.business.dimension.datalock.MultiDimLockService;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.regularreport.enums.StatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Holds only static constants and static methods, so it shares no mutable state between calls;
 * per-run caches live in the IIntegrateContext custom params that callers pass in.
 */
public class IntegrationUtil {

    private static final Log log = LogFactory.getLog(IntegrationUtil.class);
    /**
     * Target member number that marks a source member to be skipped; filterSingleMapMems and
     * filterIdSingleMapMems add it to their query lists, and getSrcOrgProfitCenter throws when the
     * chosen organization maps to it.
     */
    private static final  String IGNORE = "IGNORE";
    /**
     * Wildcard member number: a single-value map row with "*" matches any member, so filters add
     * it next to the real member numbers they look for.
     */
    private static final  String ALL = "*";
    /**
     * Separator joining the four parts of the key built by getMappedKey.
     */
    private static final  String SPLIT = "@";
    /**
     * Placeholder text that getSrcMember returns for a missing or empty source member, so
     * getMappedKey never joins a Java null.
     */
    private static final  String NULL = "null";
    /**
     * Map keys under which getSrcOrgProfitCenter returns the source company id and number; the
     * method throws unless both keys end up set.
     */
    private static final  String ORGID = "orgid";
    private static final  String ORGNUMBER = "orgnumber";
    /**
     * Fallback batch size for the IN lists in buildReverseIndex, used when the queryParamSize
     * parameter is empty or not a valid integer.
     */
    private static final int defaultParamSize = 5000;
    private static final int HTTP_CONN_TIMEOUT = 30000;// 30秒
    private static final int HTTP_READ_TIMEOUT = 10 * 60 * 1000;// 10分钟

    public static final  String NEED_ALL_DIMS = "needAllDims";
    public static final  String DIMENSION = "dimension";
    public static final  String DATA = "data";
    public static final  String DEFAULT_MODEL = "930UnitTest12";


    /**
     * Columns loaded for each exchange-rate organization that addExchangeRateOrg appends to the
     * caller's collection.
     */
    private static final String selectFields = "id,name,number,parent,isleaf,storagetype,orgcode,currency,model,longnumber,copyfrom.id";

    /**
     * Returns the combined-map rows of the scheme as a DataSet, with the source entry columns and
     * without the expression columns (getSelectField(false)); doQueryCombine first checks that the
     * organization is assigned to the scheme and throws otherwise. The caller must close the
     * DataSet.
     */
    public static DataSet queryCombineDimension(Long schemeId, Long orgId) {
        boolean isFalse = false;
        // The lambda receives the scheme id back from doQueryCombine and only runs once the
        // organization check has passed.
        return doQueryCombine(schemeId, orgId, (Long v) -> {
            QFilter schemeFilter = QFilter.of("schemeid = ?", v);
            String selectFields = getSelectField(isFalse);
            return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                    "bcm_isgroupmap",
                    selectFields,
                    schemeFilter.toArray(),
                    null);
        });
    }

    /**
     * Same organization check as queryCombineDimension, then delegates to the one-argument
     * overload that selects only the expression entry columns.
     */
    public static DataSet queryCombineFomular(Long schemeId, Long orgId) {
        return doQueryCombine(schemeId, orgId, IntegrationUtil::queryCombineFomular);
    }

    /**
     * Reads combined-map rows of the scheme with getSelectField(true): base columns, target
     * entries, the source priority and the expression entries, without any source member columns.
     */
    public static DataSet queryCombineFomular(Long schemeId) {
        boolean isTrue = true;
        QFilter schemeFilter = QFilter.of("schemeid = ?", schemeId);
        String selectFields = getSelectField(isTrue);
        return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                "bcm_isgroupmap",
                selectFields,
                schemeFilter.toArray(),
                null);
    }

    /**
     * Loads full combined-map objects ordered by source priority, after the organization check in
     * doQueryCombine. When templateIds is non-empty, only rows bound to templates whose range
     * covers periodId, or rows with no template, are kept. An empty templateIds set applies no
     * template filter.
     */
    public static DynamicObjectCollection queryCombine(Long schemeId, Long orgId, Set<Long> templateIds, Long periodId) {
        String templateStr = "templateid";
        DynamicObjectCollection collection = new DynamicObjectCollection();
        return doQueryCombine(schemeId, orgId, (Long v) -> {

            QFilter schemeFilter = QFilter.of("schemeid = ?", v);

            // Works on a copy so the caller's template set stays unchanged by removeIf below.
            Set<Long> newTemplateIds = new HashSet<>(templateIds);
            if (templateIds.size() > 0) {
                // Each isInner call loads a template and checks its period range, so this pass
                // costs one load per given template.
                newTemplateIds.removeIf(newTemplateId -> !isInner(periodId, newTemplateId));
                // When no given template covers the period, the empty collection comes back at
                // once and no rows are loaded.
                if (newTemplateIds.size() == 0) {
                    return collection;
                } else {
                    // The query filter uses the caller's full templateIds set; the loop below then
                    // screens each loaded row by its template's period range.
                    schemeFilter.and(new QFilter(templateStr, "in", templateIds));
                }
            }

            String selectFields = getSelectField(null);
            // The priority sort means collection keeps the order of highest source priority first.
            DynamicObject[] loads = BusinessDataServiceHelper.load("bcm_isgroupmap",
                    selectFields,
                    schemeFilter.toArray(), "isgroupsrcmapentry.priority desc");

            Map<Long, Boolean> innerMap = new HashMap<>();
            for (DynamicObject load : loads) {
                // A row without a template applies to every period, so it is kept without a range
                // check.
                if (load.get(templateStr) == null) {
                    collection.add(load);
                    continue;
                }
                long templateId = ((DynamicObject) load.get(templateStr)).getLong("id");
                boolean isInner;
                // Caches the range result per template id so each template is loaded at most once
                // in this loop, even when many rows share it.
                if (innerMap.get(templateId) == null) {
                    isInner = isInner(periodId, templateId);
                    innerMap.put(templateId, isInner);
                } else {
                    isInner = innerMap.get(templateId);
                }
                if (isInner) {
                    collection.add(load);
                }
            }
            return collection;
        });
    }

    /**
     * Loads the template, turns it into a TemplateModel and asks TemplateRangeService whether
     * periodId falls inside the template's period-member range.
     */
    private static boolean isInner(Long periodId, long templateId) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        TemplateModel tm = new TemplateModel();
        tm.loadDynaObj2Model(template);
        return TemplateRangeService.isInnerRange("bcm_periodmembertree", tm, periodId);
    }

    /**
     * Collects the scheme of every combined-map row in the model bound to one of the templates;
     * one id is added per matching row, so an id can repeat.
     */
    public static List<Long> querySchemeIdsByTemplateIds(Long model, Set<Long> templateIds) {
        List<Long> result = new ArrayList<>();
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.util.IntegrationUtil.querySchemeIdsByTemplateIds(Set<Long>)",
                "bcm_isgroupmap",
                "schemeid",
                QFilter.of("schemeid.model = ?", model).and(new QFilter("templateid", "in", templateIds)).toArray(),
                null)) {
            // The DataSet is closed by try-with-resources after all rows are copied into the list.
            queryDataSet.forEach(row -> result.add(row.getLong("schemeid")));
        }
        return result;
    }
    /**
     * Returns the ids of enabled schemes (status "1") in the model whose target product number is
     * "NG".
     */
    public static List<Long> querySchemeIdsByEAS2NG(Long model) {
        List<Long> result = new ArrayList<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", QCP.equals, model);
        qf.add("istarg.number", QCP.equals, "NG");
        qf.add("status", QCP.equals, "1");
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.integrationnew.util.IntegrationUtil.querySchemeIdsByEAS2NG(Long)",
                "bcm_isscheme",
                "id",
                qf.toArray(),
                null)) {
            queryDataSet.forEach(row -> result.add(row.getLong("id")));
        }
        return result;
    }

    /**
     * Gate shared by the queryCombine methods. It reads the organization's number, walks the
     * scheme's assignment rows, expands each into a member range and applies function to schemeId
     * as soon as any range contains that number. With no matching assignment it throws a
     * RuntimeException, so callers never see results for an unassigned organization.
     */
    private static <T> T doQueryCombine(Long schemeId, Long orgId, Function<Long, T> function) {

        // Membership is tested by number, because the member range callback below exposes each
        // candidate's number.
        String orgNumber = BusinessDataServiceHelper.loadSingleFromCache(orgId,
                "bcm_entitymembertree", "number").getString("number");

        String selectProperties = "model,entity,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity",
                selectProperties,
                QFilter.of("scheme = ?", schemeId).toArray());
        // A one-element array lets the lambda passed to matchItems set the flag, since a captured
        // local must be effectively final.
        boolean[] flag = {false};
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");

            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;

            // An assignment without an entity is a custom property assignment: the range starts
            // from the property value member and is marked custom.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }

            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(schemeAssign.getInt("range")),
                    isCustom,
                    schemeAssign.getDynamicObject("model").getLong("id"));
            // matchItems runs the callback for the members covered by the range; the flag stays
            // set once any of them has the organization's number.
            rangItem.matchItems(c -> {
                if (StringUtils.equals(orgNumber, c.number)) {
                    flag[0] = true;
                }
            });
            // Stops at the first assignment that covers the organization; later assignments cannot
            // change the result.
            if (flag[0]) {
                break;
            }
        }

        if (flag[0]) {
            return function.apply(schemeId);
        } else {
            throw new RuntimeException(ResManager.loadKDString("当前组织没有该方案的使用权", "IntegrationUtil_0", "fi-bcm-business"));
        }
    }

    /**
     * Builds the select list for bcm_isgroupmap. null selects the source member entries plus the
     * expression entries, true selects only the expression entries, and false selects the source
     * member entries (with srcmembname) and no expressions. Base columns, target entries and
     * source priority are always included.
     */
    public static String getSelectField(Boolean isFomular) {
        List<String> fields = new ArrayList<>(30);
        fields.add("id");
        fields.add("dseq");
        fields.add("group");
        fields.add("computeoprt");
        fields.add("isdyna");
        fields.add("dimmapid");
        fields.add("templateid");
        fields.add("srctype");
        fields.add("order");
        fields.add("level");
        fields.add("weight");

        fields.add("isgrouptargmapentry.tarmember");
        fields.add("isgrouptargmapentry.id");
        fields.add("isgrouptargmapentry.tardimension");
        fields.add("isgrouptargmapentry.tarmembnumber");
        fields.add("isgrouptargmapentry.tarmembname");
        fields.add("isgrouptargmapentry.seq");

        // Priority is selected in every mode because queryCombine sorts by it.
        fields.add("isgroupsrcmapentry.priority");
        if (isFomular == null) {
            fields.add("isgroupsrcmapentry.srcmember");
            fields.add("isgroupsrcmapentry.id");
            fields.add("isgroupsrcmapentry.srcdimension");
            fields.add("isgroupsrcmapentry.srcmembnumber");
            fields.add("isgroupsrcmapentry.isdynadim");
            fields.add("isgroupsrcmapentry.scope");
            fields.add("isgroupsrcmapentry.seq");
            fields.add("isgroupsrcmapentry.istext");
            fields.add("isgroupsrcmapentry.srcpropertyid");//自定义属性使用

            fields.add("isgroupsrcexprentry.expressions");
            fields.add("isgroupsrcexprentry.id");

        } else if (isFomular) {
            // Formula mode needs only the expression text, so no source member columns are read.
            fields.add("isgroupsrcexprentry.expressions");
            fields.add("isgroupsrcexprentry.id");
        } else {
            // This mode adds srcmembname, which the null mode leaves out, and omits the expression
            // entries.
            fields.add("isgroupsrcmapentry.srcmember");
            fields.add("isgroupsrcmapentry.id");
            fields.add("isgroupsrcmapentry.srcdimension");
            fields.add("isgroupsrcmapentry.srcmembnumber");
            fields.add("isgroupsrcmapentry.srcmembname");
            fields.add("isgroupsrcmapentry.isdynadim");
            fields.add("isgroupsrcmapentry.scope");
            fields.add("isgroupsrcmapentry.istext");
            fields.add("isgroupsrcmapentry.srcpropertyid");
            fields.add("isgroupsrcmapentry.seq");
        }

        // Joined with commas, the form the query helpers take for a select string.
        return fields.stream().collect(Collectors.joining(","));
    }

    /**
     * Lists the base-data entities of a scheme (id, entity number, number); the caller owns and
     * must close the returned DataSet.
     */
    public static DataSet queryISBaseDataList(long schemeId) {
        return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                "bcm_isbaseentlist",
                "id,entitynumber,number",
                new QFilter[]{new QFilter("scheme", QCP.equals, schemeId)},
                null);
    }

    /**
     * Lists the dimensions of a model with their member model; the caller must close the DataSet.
     */
    public static DataSet queryDimensionList(long modelId) {
        return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                "bcm_dimension",
                "id,membermodel,number",
                new QFilter[]{new QFilter("model", QCP.equals, modelId)},
                null);
    }

    /**
     * Loads every dimension map of the scheme with its source and target settings, default values,
     * inheritance scheme and filter fields.
     */
    public static DynamicObject[] queryDefaultAndMemMapping(long schemeId) {
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id,sequence, mappedtype, tagbyfrom, tagdimension, tagdimtype, tagmemb, tagmemname, targetmemnum, srcbyfrom, srcdimension, srcdimtype, srcmemb, srcmemname, soucememnum, inheritancescheme, filtervalue, datafiltercondition, reservedfield, number",
                QFilter.of("scheme = ?", schemeId).toArray());
    }

    public static void main(String[] args) {
        queryDefaultAndMemMapping(726499519277318144L);
    }

    /**
     * Delegates to the class of the same name in the older integration package so callers of this
     * class get the same SQL debug output.
     */
    public static void debugSql(WatchLogger log, String accountBalance, QFBuilder builder, List<String> selectors) {
        kd.fi.bcm.business.integration.util.IntegrationUtil.debugSql(log, accountBalance, builder, selectors);
    }

    /**
     * Maps each target member id among the four common dimensions (organization, currency, fiscal
     * year, period) to the source member numbers that map to it. When a dimension has no explicit
     * row but the scheme maps it with "*" to an unset target, the context's own number is used.
     * Example: no row targets currency 12 but a "*" row belongs to a Currency dimension map, so 12
     * maps to {currency.p2}.
     */
    public static Map<Long, Set<String>> queryCommonMemMapping(Long schemeId, Pair<Long, String> org,
                                                               Pair<Long, String> currency,
                                                               Pair<Long, String> fy,
                                                               Pair<Long, String> period) {

        Map<Long, Set<String>> idNumberMap = new HashMap<>();

        // 公共维度  公共辅助维度  组织不是必须的 存在单值映射里面，但是没有映射到具体的值。
        QFilter filter = QFilter.of("schemeid = ?", schemeId)
                .and(new QFilter("targmembid", QCP.in, Lists.newArrayList(
                        org.p1,
                        currency.p1,
                        fy.p1,
                        period.p1
                )));

        // First pass: explicit single-value rows whose target is one of the four ids, grouped by
        // target id.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                "bcm_issinglemap",
                "id,dimmapid,srcmembnumber, targmembid",
                filter.toArray(),
                null)) {
            for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext(); ) {
                Row next = iterator.next();
                Long targetId = next.getLong("targmembid");
                Set<String> numbers = idNumberMap.get(targetId);
                if (numbers == null) {
                    numbers = new HashSet<>();
                    idNumberMap.put(targetId, numbers);
                }
                numbers.add(next.getString("srcmembnumber"));
            }
        }

        // With all four ids found there is nothing to fill; fewer than four means some dimension
        // may rely on a wildcard row.
        if (idNumberMap.size() < 4) {
            // Rows with target id 0 are the ones mapped without a concrete target member, which is
            // how "*" rows are stored here.
            filter = QFilter.of("schemeid = ?", schemeId)
                    .and(new QFilter("targmembid", QCP.in, Lists.newArrayList(0L)));

            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(),
                    "bcm_issinglemap",
                    "id,dimmapid,srcmembnumber, targmembid",
                    filter.toArray(),
                    null)) {
                for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext(); ) {
                    Row next = iterator.next();
                    String srcmembnumber = next.getString("srcmembnumber");
                    // Only wildcard rows are used; other unset-target rows are ignored.
                    if (ALL.equals(srcmembnumber)) {
                        DynamicObject dimMap = BusinessDataServiceHelper.loadSingle(next.getLong("dimmapid"),
                                "bcm_isdimmap");
                        // The first target entry of the dimension map decides which common
                        // dimension the wildcard row belongs to.
                        DynamicObjectCollection isdimmaptargentry = dimMap.getDynamicObjectCollection("isdimmaptargentry");
                        if (isdimmaptargentry.size() > 0) {
                            DynamicObject bcm_dimension = isdimmaptargentry.get(0).getDynamicObject("tagdimension");

                            if (DimTypesEnum.ENTITY.getNumber().equals(bcm_dimension.getString("number"))) {
                                if (!idNumberMap.containsKey(org.p1)) {
                                    // 维度映射字典表用单值映射方式 * => *
                                    setNumbers(idNumberMap, org.p1, org.p2);
                                }
                            } else if (DimTypesEnum.CURRENCY.getNumber().equals(bcm_dimension.getString("number"))) {
                                if (!idNumberMap.containsKey(currency.p1)) {
                                    // 维度映射字典表用单值映射方式 * => *
                                    setNumbers(idNumberMap, currency.p1, currency.p2);
                                }
                            } else if (DimTypesEnum.YEAR.getNumber().equals(bcm_dimension.getString("number"))) {
                                if (!idNumberMap.containsKey(fy.p1)) {
                                    // 维度映射字典表用单值映射方式 * => *
                                    setNumbers(idNumberMap, fy.p1, fy.p2);
                                }
                            } else if (DimTypesEnum.PERIOD.getNumber().equals(bcm_dimension.getString("number"))) {
                                if (!idNumberMap.containsKey(period.p1)) {
                                    // 维度映射字典表用单值映射方式 * => *
                                    setNumbers(idNumberMap, period.p1, period.p2);
                                }
                            }
                        }
                    }
                }
            }
        }
        return idNumberMap;
    }

    /**
     * Adds one number to the set kept for targetId, creating the set on first use.
     */
    private static void setNumbers(Map<Long, Set<String>> idNumberMap, Long targetId, String srcmembnumber) {
        Set<String> numbers = idNumberMap.get(targetId);
        if (numbers == null) {
            numbers = new HashSet<>();
            idNumberMap.put(targetId, numbers);
        }
        numbers.add(srcmembnumber);
    }


    /**
     * Single-value map rows ordered by dseq, with a default selector of target number, target id
     * and the entry's source member number; the caller must close the DataSet.
     */
    public static DataSet queryMemberMapped(QFBuilder qf, String selector) {
        return QueryServiceHelper.queryDataSet(IntegrationUtil.class.getName(), "bcm_issinglemap",
                selector == null ? "targmembnumber,targmembid,issinglemapentry.srcmemnumber" : selector,
                qf.toArray(), "dseq");
    }

    /**
     * 单值映射查询
     *
     * @param qf
     * @param selector
     * @return
     */
    public static DynamicObjectCollection queryMemberMappedObj(QFBuilder qf, String selector) {
        // The default selector includes pubmappingid, which getNumberSet and addPubMapping need to
        // tell a scheme's own rows from public mapping-set rows.
        return QueryServiceHelper.query("bcm_issinglemap",
                selector == null ? "pubmappingid, targmembnumber,srcmembnumber,targmembid,issinglemapentry.srcmemnumber" : selector,
                qf.toArray(), "dseq");
    }

    /**
     * 查询，还需要查询公共映射的内容，两方面查询都按照优先级 （过滤）
     *
     * @param dimMappedId
     * @param selector
     * @return
     */
    public static List<DynamicObject> queryExMemberMapped(Long dimMappedId, String selector,
                                                          Map<Long, Map<String, Object>> attrMap,
                                                          String dimNum) {
        // The base filter is the dimension map itself; the public mapping set may be OR-ed in
        // below.
        QFBuilder qf = new QFBuilder();
        qf.add("dimmapid", QCP.equals, dimMappedId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_isdimmap","pubmappingid, scheme.model.id",
                new QFilter[]{new QFilter("id", QCP.equals, dimMappedId)});
        // Public rows are merged only when the dimension map exists and its model has an enabled
        // mapping set.
        boolean isMappingSetEnable = dynamicObject != null && checkMappingSetEnable(0L,dynamicObject.getLong("scheme.model.id"));

        // 查询公共映射
        if (isMappingSetEnable && dynamicObject!=null && dynamicObject.getLong("pubmappingid")!= 0 ){
            // OR-ing the public mapping id makes one query return both the scheme's rows and the
            // shared public rows; they are split again by pubmappingid.
            qf.or("pubmappingid", "=", dynamicObject.getLong("pubmappingid"));
        }

        DynamicObjectCollection ds = queryMemberMappedObj(qf, selector);
        // Entity, Year, Period and Currency are keyed by target number, other dimensions by source
        // number, when deciding whether a public row duplicates a scheme row.
        boolean isUniqTar = checkIs4Dim(dimNum);
        Pair<List<DynamicObject>, Set<String>> numberPair = getNumberSet(ds, isUniqTar);
        addPubMapping(ds, numberPair, isUniqTar);
        // 如果只有公共映射那也只显示公共映射内容
        if (numberPair.p1.size() > 0) {
            return numberPair.p1;
        }

        // Without attribute settings there is no inheritance scheme to try, so the empty list is
        // returned.
        if (attrMap == null || attrMap.size() == 0) {
            return numberPair.p1;
        }

        // attrMap must hold an entry for dimMappedId here; its inheritancescheme and number locate
        // the same dimension map in the inherited scheme.
        Map<String, Object> map = attrMap.get(dimMappedId);
        Long id = (Long) map.get("inheritancescheme");
        // No inheritance scheme means the raw query result is returned as is.
        if (id == null || id.longValue() == 0L) {
            return ds;
        }

        // Looks up the dimension map with the same number in the inherited scheme; its rows
        // replace this map's rows when present.
        qf.clear();
        qf.add("scheme", QCP.equals, id);
        qf.add("number", QCP.equals, map.get("number"));
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_isdimmap", "id", qf.toArray());
        if (load == null || load.size() == 0) {
            return ds;
        }
        qf.clear();
        qf.add("dimmapid", QCP.equals, load.get(0).getLong("id"));

        return queryMemberMappedObj(qf, selector);
    }

    /**
     * Tells whether the model has an enabled mapping set (bcm_bdmapping with status "1"). When
     * modelId is 0 the model is read from the scheme; if that scheme is missing, modelId stays 0
     * and the check runs for model 0.
     */
    public static boolean checkMappingSetEnable(long schemeId,long modelId){
        if (modelId == 0L) {
            DynamicObject obj = QueryServiceHelper.queryOne("bcm_isscheme", "model.id", new QFilter("id", "=", schemeId).toArray());
            if (obj != null) {
                modelId = obj.getLong("model.id");
            }
        }

        QFilter filters = new QFilter("model", QCP.equals, modelId);
        filters.and(new QFilter("status", QCP.equals, "1"));
        return QueryServiceHelper.exists("bcm_bdmapping", filters.toArray());
    }

    /**
     * 添加公共映射的内容，优先级低
     *
     * @param cos
     * @param numberPair
     */
    private static void addPubMapping(DynamicObjectCollection cos,
                                      Pair<List<DynamicObject>, Set<String>> numberPair, boolean isUniqTar) {

        // Appends public rows whose key number is not already taken by a scheme row; the key is
        // the target number for the four common dimensions and the source number otherwise.
        // Example: the scheme maps source "A" and a public row also maps "A", so the public row is
        // dropped.
        for (DynamicObject obj : cos) {
            if (obj.getLong("pubmappingid") > 0) {
                if (isUniqTar && !(numberPair.p2.contains(obj.getString("targmembnumber")))) {
                    numberPair.p1.add(obj);
                } else if (!isUniqTar && !(numberPair.p2.contains(obj.getString("srcmembnumber")))) {
                    numberPair.p1.add(obj);
                }
            }
        }
    }

    /**
     * Splits out the scheme's own rows (pubmappingid 0) and collects their key numbers, target
     * numbers when isUniqTar is true, source numbers otherwise, for addPubMapping to test against.
     */
    private static Pair<List<DynamicObject>, Set<String>> getNumberSet(DynamicObjectCollection cos, boolean isUniqTar) {
        List<DynamicObject> resObj = new ArrayList<>(16);
        Set<String> uniqSet = new HashSet<>(16);

        for (DynamicObject obj : cos) {
            if (obj.getLong("pubmappingid") == 0) {
                resObj.add(obj);
                if (isUniqTar) {
                    uniqSet.add(obj.getString("targmembnumber"));
                } else {
                    uniqSet.add(obj.getString("srcmembnumber"));
                }
            }
        }
        return Pair.onePair(resObj, uniqSet);
    }


    /**
     * Copies a scheme and all its child records under new ids, number, name and description, then
     * saves everything in one new transaction and returns the new scheme id. The copy gets the
     * current user as creator and modifier, version 1, and status DRAFT for bcm_regrscheme_web or
     * DISABLE otherwise.
     */
    public static Long copy(Object primaryKeyValue, Object number,
                            Object name, String description, String entityName) {
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(primaryKeyValue, entityName);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // The new id is fixed up front because the child handlers write it into their clones
        // before anything is saved.
        long schemeId = GlobalIdUtil.genGlobalLongId();
        long oldId = schemDyn.getLong("id");
        schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
        schemDyn.set("id", schemeId);
        schemDyn.set("number", number);
        schemDyn.set("name", name);
        schemDyn.set("description", description);
        schemDyn.set("modifier", RequestContext.get().getUserId());
        schemDyn.set("creator", RequestContext.get().getUserId());
        schemDyn.set("modifytime", TimeServiceHelper.now());
        schemDyn.set("createtime", TimeServiceHelper.now());
        schemDyn.set("effectivedate", schemDyn.getDate("effectivedate"));
        schemDyn.set("expiringdate", schemDyn.getDate("expiringdate"));
        schemDyn.set("versionnumber", new BigDecimal(1));
        schemDyn.set("status", "bcm_regrscheme_web".equals(entityName)?StatusEnum.DRAFT.getValue():StatusEnum.DISABLE.getValue());
        // The table maps (entity name, old id) to the clone. Later handlers look up earlier clones
        // here by old id, so base data must be handled before dimension maps, and dimension maps
        // before single, combined and sheet maps.
        result.put("bcm_isscheme", oldId, schemDyn);

        // 获取并保存基础资料,和ISBaseEntList 对应
        handleBasedata(result, schemeId, oldId);
        // 获取并保存维度映射
        List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
        // 获取并保存单值映射
        handleSingle(result, schemeId, oldId);
        // 获取并保存组合映射
        handleComb(result, schemeId, oldId);
        // 获取并保存表映射
        handleSheet(result, dimIds);
        // 获取并保存表映射规则，单元格映射
        Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
        // Page selections and sheet mappings are cloned with fresh ids under the new scheme.
        handlePageSelect(result, schemeId, oldId);
        // idMap from handleSheetMapping turns each cell mapping's old sheet mapping id into the
        // new one, so this step must follow handleSheetMapping.
        handleCellMapping(result, schemeId, oldId, idMap);
        // 方案分配组织
        handleAssignEntity(oldId, schemeId);
        // 初始化规则
        handleIni(oldId, schemeId);
        //  数据转换方案
        handRule(result, oldId, schemeId);

        // Only the table rows and the import mode are written in this transaction;
        // handleAssignEntity and handleIni above save their copies on their own before it opens.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The import mode is copied inside the transaction so a failure in it also rolls back
            // the table saves.
            handleImportMode(oldId, schemDyn);
            // 保存 所有数据
            result.rowMap().forEach((k, v) -> {
                Collection<DynamicObject> values = v.values();
                if (values.size() > 0) {
                    SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
                }
            });
        } catch (Exception e) {
            // Any failure rolls back the whole batch and is rethrown as a business exception
            // carrying only the message.
            txHandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            txHandle.close();
        }
        return schemeId;
    }

    /**
     * 数据转换方案
     *
     * @param result
     * @param oldSchemeId
     * @param schemeId
     */
    private static void handRule(Table<String, Long, DynamicObject> result, long oldSchemeId, long schemeId) {
        // Clones the data conversion rules (di_deriverule) of the old scheme into the table,
        // pointing them at the new scheme; no rows are loaded when the old scheme has none.
        QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("di_deriverule",
                filters.toArray(),
                null, -1);
        DynamicObject[] singlemapDyns = null;
        if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0) {
            singlemapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                    MetadataServiceHelper.getDataEntityType("di_deriverule"));
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        if (singlemapDyns != null && singlemapDyns.length > 0) {
            for (int i = 0; i < singlemapDyns.length; i++) {
                DynamicObject temp = singlemapDyns[i];
                long oldId = temp.getLong("id");
                temp = (DynamicObject) cloneUtils.clone(temp);
                // The reference is set through scheme_id, the id part of the scheme field, so no
                // scheme object needs loading.
                temp.set("scheme_id", schemeId);
                // A null id, both on the rule and on its entries below, makes the save assign new
                // ids instead of overwriting the old rows.
                temp.set("id", null);
                result.put("di_deriverule", oldId, temp);

                DynamicObjectCollection singleEntitys = temp.getDynamicObjectCollection("entryentity");
                if (singleEntitys != null && singleEntitys.size() > 0) {
                    for (DynamicObject singleentry : singleEntitys) {
                        singleentry.set("id", null);
                    }
                }
            }
        }
    }

    /**
     * 初始化规则
     *
     * @param oldSchemeId
     * @param newSchemeId
     */
    private static void handleIni(long oldSchemeId, long newSchemeId) {
        // Copies the initialization rules of the old scheme as new rows and saves them
        // immediately, outside the copy transaction.
        QFilter filter = new QFilter("scheme", QCP.equals, oldSchemeId);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "type,scheme,value,ordernum";
        DynamicObjectCollection inis = QueryServiceHelper.query("bcm_iniruledata", selectFields, filters);
        List<DynamicObject> Copys = new ArrayList<>(inis.size());
        long userId = LongUtil.toLong(RequestContext.get().getUserId());
        Date date = new Date();
        for (DynamicObject ini : inis) {
            // New objects are built field by field rather than cloned, so they get fresh ids and
            // the current user and time as audit values.
            DynamicObject copyItem = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
            copyItem.set("scheme", newSchemeId);
            copyItem.set("type", ini.getString("type"));
            copyItem.set("value", ini.getString("value"));
            copyItem.set("ordernum", ini.getInt("ordernum"));
            copyItem.set("creater", userId);
            copyItem.set("createdate", date);
            copyItem.set("modifier", userId);
            copyItem.set("modifydate", date);
            Copys.add(copyItem);
        }
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_iniruledata"), Copys.toArray());
    }

    /**
     * 保存方案分配组织
     *
     * @param oldSchemeId
     * @param newSchemeId
     */
    private static void handleAssignEntity(long oldSchemeId, long newSchemeId) {

        // Copies the organization assignments of the old scheme to the new one and saves them at
        // once; newVersion uses handleSchemeDistribution instead.
        QFilter filter = new QFilter("scheme", QCP.equals, oldSchemeId);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "entity,scheme,textname,property,range,propertyvalue,model,applytype";
        DynamicObjectCollection assignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", selectFields, filters);
        List<DynamicObject> Copys = new ArrayList<>(assignEntitys.size());
        for (DynamicObject item : assignEntitys) {
            DynamicObject copyItem = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
            copyItem.set("model", item.get("model"));
            copyItem.set("entity", item.get("entity"));
            copyItem.set("scheme", newSchemeId);
            copyItem.set("textname", item.get("textname"));
            copyItem.set("property", item.get("property"));
            copyItem.set("range", item.get("range"));
            copyItem.set("propertyvalue", item.get("propertyvalue"));
            copyItem.set("applytype", item.get("applytype"));

            Copys.add(copyItem);
        }
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_isschemeassignentity"), Copys.toArray());
    }


    /**
     * 保存页面维度选择
     *
     * @param result
     * @param schemeId
     * @param oldId
     */
    private static void handlePageSelect(Table<String, Long, DynamicObject> result, long schemeId, long oldId) {
        QFilter filters = QFilter.of("scheme = ?", oldId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isspagedimselect",
                filters.toArray(),
                null, -1);
        DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isspagedimselect"));
        // One new global id per loaded row, assigned by position in the loop.
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (int i = 0; i < dimmapDyns.length; i++) {

            DynamicObject temp = dimmapDyns[i];
            // The parameter oldId is reused as the row's own old id, which becomes the table
            // column key.
            oldId = temp.getLong("id");
            temp = (DynamicObject) cloneUtils.clone(temp);
            temp.set("scheme_id", schemeId);
            temp.set("scheme", schemeId);
            temp.set("id", genGlobalLongIds[i]);
            result.put("bcm_isspagedimselect", oldId, temp);

        }
    }


    /**
     * 保存单元格映射
     *
     * @param result
     * @param schemeId
     * @param oldId
     */
    private static void handleCellMapping(Table<String, Long, DynamicObject> result,
                                          long schemeId, long oldId, Map<Long, Long> idMap) {
        // Clones the cell mappings under the new scheme; each clone's sheetmappingid is replaced
        // through idMap, and an id missing from idMap becomes null.
        QFilter filters = QFilter.of("scheme = ?", oldId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_iscellmappingdata",
                filters.toArray(),
                null, -1);
        DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_iscellmappingdata"));
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (int i = 0; i < dimmapDyns.length; i++) {

            DynamicObject temp = dimmapDyns[i];
            oldId = temp.getLong("id");
            temp = (DynamicObject) cloneUtils.clone(temp);
            temp.set("scheme_id", schemeId);
            temp.set("scheme", schemeId);
            temp.set("id", genGlobalLongIds[i]);
            temp.set("sheetmappingid", idMap.get(temp.getLong("sheetmappingid")));
            result.put("bcm_iscellmappingdata", oldId, temp);

        }
    }

    /**
     * 保存表映射定义
     *
     * @param result
     * @param schemeId
     * @param oldId
     */
    private static Map<Long, Long> handleSheetMapping(Table<String, Long, DynamicObject> result,
                                                      long schemeId, long oldId) {
        // Clones the sheet mapping definitions under new ids and returns old id to new id, the map
        // handleCellMapping needs.
        QFilter filters = QFilter.of("scheme = ?", oldId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issheetmapping",
                filters.toArray(),
                null, -1);
        DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_issheetmapping"));
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        Map<Long, Long> idMap = new HashMap<>(dimmapDyns.length);
        for (int i = 0; i < dimmapDyns.length; i++) {

            DynamicObject temp = dimmapDyns[i];
            oldId = temp.getLong("id");
            temp = (DynamicObject) cloneUtils.clone(temp);
            temp.set("scheme_id", schemeId);
            temp.set("scheme", schemeId);
            temp.set("id", genGlobalLongIds[i]);
            result.put("bcm_issheetmapping", oldId, temp);
            idMap.put(oldId, genGlobalLongIds[i]);
        }
        return idMap;
    }


    /**
     * 复制导入模式到新方案
     *
     * @param oldId
     * @param schemDyn
     */
    private static void handleImportMode(Long oldId, DynamicObject schemDyn) {
        // Delegates to ISImportModeUtil, which receives the old scheme id and the new scheme
        // object.
        ISImportModeUtil.copyImportModeToNewScheme(oldId, schemDyn);

    }

    /**
     * 保存基础数据表
     *
     * @param result
     * @param schemeId    方案id
     * @param oldSchemeId
     */
    private static void handleBasedata(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
        // Clones the scheme's base-data entities under new ids. They must be in the table before
        // handleDim, handleSingle and handleComb, which replace old base-data references with
        // these clones.
        QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isbaseentlist",
                filters.toArray(),
                null, -1);
        DynamicObject[] basedataDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isbaseentlist"));
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(basedataDyns.length);
        String meta = "bcm_isbaseentlist";
        CloneUtils cloneUtils = new CloneUtils(true, true);
        for (int i = 0; i < basedataDyns.length; i++) {

            DynamicObject temp = basedataDyns[i];
            long oldId = temp.getLong("id");

            temp = (DynamicObject) cloneUtils.clone(temp);

            temp.set("id", genGlobalLongIds[i]);
            temp.set("scheme_id", schemeId);

            result.put(meta, oldId, temp);

        }
    }

    /**
     * 保存维度映射表
     *
     * @param result
     * @param schemDyn
     * @param schemeId
     * @param oldSchemeId
     * @return
     */
    private static List<Object> handleDim(Table<String, Long, DynamicObject> result,
                                          DynamicObject schemDyn, long schemeId, long oldSchemeId) {
        // Clones the scheme's dimension maps under new ids and returns the old ids, which
        // handleSheet uses to find the sheet JSON rows that hang off them.
        QFilter filters = QFilter.of("scheme = ?", oldSchemeId);
        CloneUtils cloneUtils = new CloneUtils(true, true);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isdimmap",
                filters.toArray(),
                null, -1);
        // A copy of the old ids is kept because the table only holds them as column keys.
        List<Object> dimIds = new ArrayList<>(queryPrimaryKeys);
        DynamicObject[] dimmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isdimmap"));
        // Whether the source side is NG decides which entry side points at the scheme's base-data
        // list and so must be remapped.
        MappingContext context = new MappingContext(schemDyn);
        boolean isSrcNg = context.isSrcNg();
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dimmapDyns.length);
        String meta = "bcm_isdimmap";
        for (int i = 0; i < dimmapDyns.length; i++) {

            DynamicObject temp = dimmapDyns[i];
            long oldId = temp.getLong("id");
            temp = (DynamicObject) cloneUtils.clone(temp);
            temp.set("scheme_id", schemeId);
            temp.set("id", genGlobalLongIds[i]);
            result.put(meta, oldId, temp);

            DynamicObjectCollection srcDims = temp.getDynamicObjectCollection("isdimmapsrcentry");
            if (srcDims != null && srcDims.size() > 0) {
                for (DynamicObject srcDim : srcDims) {
                    // Entry and default-value ids are cleared so the save creates new child rows
                    // under the new map.
                    srcDim.set("id", null);
                    DynamicObjectCollection srcdefval = srcDim.getDynamicObjectCollection("isdimmapsrcdefval");
                    if (srcdefval != null && srcdefval.size() > 0) {
                        for (DynamicObject defval : srcdefval) {
                            defval.set("id", null);
                        }
                    }

                    // For an NG source, the source dimension is not a scheme base-data row and
                    // keeps its reference.
                    if (isSrcNg) {
                        continue;
                    }
                    // Replaces the old base-data reference with its clone looked up by old id; the
                    // lookup needs handleBasedata to have run.
                    srcDim.set("srcdimension", result.get("bcm_isbaseentlist", srcDim.<DynamicObject>getDynamicObject("srcdimension").getLong("id")));
                }
            }

            DynamicObjectCollection tarDims = temp.getDynamicObjectCollection("isdimmaptargentry");
            if (tarDims != null && tarDims.size() > 0) {
                for (DynamicObject tarDim : tarDims) {
                    tarDim.set("id", null);
                    DynamicObjectCollection tardefval = tarDim.getDynamicObjectCollection("isdimmaptargdefval");
                    if (tardefval != null && tardefval.size() > 0) {
                        for (DynamicObject defval : tardefval) {
                            defval.set("id", null);
                        }
                    }
                    if (isSrcNg) {
                        // For an NG source, the target side refers to the scheme's base data and
                        // is remapped to the clone instead.
                        tarDim.set("tagdimension", result.get("bcm_isbaseentlist", tarDim.<DynamicObject>getDynamicObject("tagdimension").getLong("id")));
                    }
                }
            }
        }
        return dimIds;
    }


    /**
     * 保存单值映射
     *
     * @param result
     * @param schemeId
     * @param oldSchemeId
     */
    private static void handleSingle(Table<String, Long, DynamicObject> result,
                                     long schemeId, long oldSchemeId) {

        // Clones the scheme's single-value maps, each pointing at the new dimension map and at the
        // new base-data id in each entry.
        QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_issinglemap",
                filters.toArray(),
                null, -1);
        DynamicObject[] singlemapDyns = null;
        // When the old scheme has no rows nothing is loaded and the loop below is skipped.
        if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0) {
            singlemapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_issinglemap"));
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        if (singlemapDyns != null && singlemapDyns.length > 0) {
            String meta = "bcm_issinglemap";
            for (int i = 0; i < singlemapDyns.length; i++) {

                DynamicObject temp = singlemapDyns[i];
                long oldId = temp.getLong("id");
                temp = (DynamicObject) cloneUtils.clone(temp);
                // schemeid_id sets the scheme reference by id only.
                temp.set("schemeid_id", schemeId);
                temp.set("id", null);
                // The table holds the dimension map clone under its old id, so its id is already
                // the new one.
                DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
                temp.set("dimmapid", dimmap.getLong("id"));
                result.put(meta, oldId, temp);

                DynamicObjectCollection singleEntitys = temp.getDynamicObjectCollection("issinglemapentry");
                if (singleEntitys != null && singleEntitys.size() > 0) {
                    for (DynamicObject singleentry : singleEntitys) {
                        singleentry.set("id", null);
                        // The entry's srcdim is a plain id, so it is replaced with the id of the
                        // base-data clone found under the old id.
                        singleentry.set("srcdim", result.get("bcm_isbaseentlist", singleentry.getLong("srcdim")).getLong("id"));
                    }
                }
            }
        }
    }

    /**
     * 保存组合映射
     *
     * @param result
     * @param schemeId
     * @param oldSchemeId
     */
    private static void handleComb(Table<String, Long, DynamicObject> result,
                                   long schemeId, long oldSchemeId) {

        // Clones the scheme's combined maps, remapping the dimension map and the dimension ids of
        // source and target entries to the new clones.
        QFilter filters = QFilter.of("schemeid = ?", oldSchemeId);
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_isgroupmap",
                filters.toArray(),
                null, -1);
        DynamicObject[] groupmapDyns = null;
        if (queryPrimaryKeys.size() > 0) {
            groupmapDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_isgroupmap"));
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        if (groupmapDyns != null && groupmapDyns.length > 0) {
            String meta = "bcm_isgroupmap";
            for (int i = 0; i < groupmapDyns.length; i++) {
                DynamicObject temp = groupmapDyns[i];
                long oldId = temp.getLong("id");
                temp = (DynamicObject) cloneUtils.clone(temp);
                temp.set("schemeid_id", schemeId);
                temp.set("id", null);
                // As in handleSingle, the dimension map clone looked up by old id already carries
                // the new id.
                DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
                temp.set("dimmapid", dimmap.getLong("id"));
                result.put(meta, oldId, temp);

                DynamicObjectCollection isgrouptargmapentry = temp.getDynamicObjectCollection("isgrouptargmapentry");
                if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
                    for (DynamicObject entry : isgrouptargmapentry) {
                        entry.set("id", null);
                        DynamicObject dimId = result.get("bcm_isbaseentlist", entry.getLong("tardimension"));
                        // A target dimension that is not in the scheme's base-data list keeps its
                        // old id.
                        if (dimId != null) {
                            entry.set("tardimension", dimId.getLong("id"));
                        }
                    }
                }

                isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcmapentry");
                if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
                    for (DynamicObject entry : isgrouptargmapentry) {
                        entry.set("id", null);

                        // Source entries get the same remapping; an id not found in the base-data
                        // clones is left unchanged.
                        DynamicObject dimId = result.get("bcm_isbaseentlist", entry.getLong("srcdimension"));
                        if (dimId != null) {
                            entry.set("srcdimension", dimId.getLong("id"));
                        }

                    }
                }

                isgrouptargmapentry = temp.getDynamicObjectCollection("isgroupsrcexprentry");
                if (isgrouptargmapentry != null && isgrouptargmapentry.size() > 0) {
                    for (DynamicObject entry : isgrouptargmapentry) {
                        // Expression entries have no dimension reference, so only their ids are
                        // cleared.
                        entry.set("id", null);

                    }
                }
            }
        }
    }


    /**
     * 保存表映射表映射，转换为字段对应
     *
     * @param result
     * @param dimIds
     */
    private static void handleSheet(Table<String, Long, DynamicObject> result, List<Object> dimIds) {
        // Clones the sheet JSON rows attached to the old dimension maps and repoints them at the
        // new maps.
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_ismapjson",
                new QFilter("dimmapid", "in", dimIds).toArray(),
                null, -1);
        DynamicObject[] mapJSONDyns = null;
        if (queryPrimaryKeys != null && queryPrimaryKeys.size() > 0) {
            mapJSONDyns = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_ismapjson"));
        }
        CloneUtils cloneUtils = new CloneUtils(true, true);
        if (mapJSONDyns != null) {
            String meta = "bcm_ismapjson";
            for (int i = 0; i < mapJSONDyns.length; i++) {
                DynamicObject temp = mapJSONDyns[i];
                long oldId = temp.getLong("id");
                temp = (DynamicObject) cloneUtils.clone(temp);
                // The table clone keyed by the old dimmapid carries the new id.
                DynamicObject dimmap = result.get("bcm_isdimmap", temp.getLong("dimmapid"));
                temp.set("dimmapid", dimmap.getLong("id"));
                temp.set("id", null);
                result.put(meta, oldId, temp);
                // The spread layout and data payload are cleared on the copy.
                temp.set("spreadjson", null);
                temp.set("data", null);

            }
        }
    }


    /**
     * 返回映射后的维度成员id和编码
     *
     * @param ctx       上下文
     * @param entityNum 实体
     * @param membNumb  成员编码
     */
    public static Pair<Long, String> getCommonSingleMappedMembInfo(IIntegrateContext ctx,
                                                                   String entityNum, String membNumb) {
        // Resolves membNumb of dimension entityNum through the context's single-value mapping: if
        // entityNum is on the source (row) side the mapped target is returned, if it is on the
        // target (column) side the mapped source is returned. It throws when the dimension has no
        // mapping or the member has no mapped row.
        Recorder<Pair<Boolean, Long>> dimMapId = new Recorder<>(null);
        String entityNumb = null;

        // The record holds (entityNum is the row side, dimension map id); when several cells
        // match, the last one visited wins.
        for (Table.Cell<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> c : ctx.getMappedRelation().getSingleMappedRelationPair().cellSet()) {
            if (c.getColumnKey().getEntityNumb().equals(entityNum) || c.getRowKey().getEntityNumb().equals(entityNum)) {
                dimMapId.setRecord(Pair.onePair(c.getRowKey().getEntityNumb().equals(entityNum), c.getValue().getDimMappedId()));
                entityNumb = c.getRowKey().getEntityNumb();
            }
        }
        // No cell involves the dimension, so there is no map to query.
        if (dimMapId.getRecord() == null) {
            throw new KDBizException(String.format("not fount dimension[%s] mapped!", entityNum));
        }

        QFBuilder qf = new QFBuilder();
        qf.add("dimmapid", QCP.equals, dimMapId.getRecord().p2);

        // The filter column is the side entityNum lives on: source number for the row side, target
        // number for the column side.
        qf.add(!dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber", QCP.equals, membNumb);
        Pair<Long, String> info = null;
        // The selected columns are the opposite side, whose id and number are returned.
        try (DataSet ds = queryMemberMapped(qf, dimMapId.getRecord().p1 ? "targmembnumber,targmembid" : "issinglemapentry.srcmemnumber,issinglemapentry.srcmembid")) {
            if (ds.hasNext()) {
                Row row = ds.next();
                info = Pair.onePair(row.getLong(dimMapId.getRecord().p1 ? "targmembid" : "issinglemapentry.srcmembid"),
                        row.getString(dimMapId.getRecord().p1 ? "targmembnumber" : "issinglemapentry.srcmemnumber"));
            }
        }
        // Only the first row is read; no row means the member is not mapped.
        if (info == null) {
            throw new KDBizException("queryMemberMapped is null:" + dimMapId.getRecord().p2 + ":" + membNumb);
        }
        // 单值映射到单个维度成员，且该维度成员是公共可以继承的，字典表维度应用单值映射，有*的时候 也需要去继承对应 的单值
        return fillInfo(info, entityNumb, dimMapId.getRecord().p1, ctx.getSchema().p1);
    }

    /**
     * 方案继承，公共字典表靠继承，需要把继承的方案对应的维度成员ID也同步 保存到上下文中
     */
    private static Pair<Long, String> fillInfo(Pair<Long, String> info, String entityNumb,
                                               Boolean record, Long id) {
        // Applies only when a source member was looked up (record false) and the found id is 0,
        // which happens for members stored without an id, such as wildcard mappings.
        if (record != null
                && !record
                && info != null
                && info.p1 == 0L) {
            // The id is looked up by number in the entity of the row-side dimension, restricted to
            // the scheme referenced by the isscheme field (ssid); without a match info keeps id 0.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme",
                    "id,isscheme");
            Long ssid = scheme.getDynamicObject("isscheme").getLong("id");
            DynamicObject[] load = BusinessDataServiceHelper.load(entityNumb, "id,number",
                    new QFilter[]{new QFilter("number", QCP.equals, info.p2), new QFilter("ssid", QCP.equals, ssid)});
            if (load != null && load.length > 0)
                info = Pair.onePair(load[0].getLong("id"), info.p2);

        }
        return info;
    }

    /**
     * 复制方案
     *
     * @param oldschemeid
     */
    public static Long newVersion(Long oldschemeid, IDataModel model) {
        // Like copy, but number, name, dates, version and description come from the form model,
        // status becomes "0", assignments are cloned into the table by handleSchemeDistribution,
        // and data conversion rules are not copied.
        Table<String, Long, DynamicObject> result = HashBasedTable.create();
        DynamicObject schemDyn = BusinessDataServiceHelper.loadSingle(oldschemeid, "bcm_isscheme");
        CloneUtils cloneUtils = new CloneUtils(true, true);
        long schemeId = GlobalIdUtil.genGlobalLongId();
        long oldId = schemDyn.getLong("id");
        schemDyn = (DynamicObject) cloneUtils.clone(schemDyn);
        schemDyn.set("id", schemeId);
        schemDyn.set("number", model.getValue("number"));
        schemDyn.set("name", model.getValue("name"));
        schemDyn.set("modifier", RequestContext.get().getUserId());
        schemDyn.set("creator", RequestContext.get().getUserId());
        schemDyn.set("modifytime", TimeServiceHelper.now());
        schemDyn.set("createtime", TimeServiceHelper.now());
        schemDyn.set("effectivedate", model.getValue("effectivedate"));
        schemDyn.set("expiringdate", model.getValue("expiringdate"));
        schemDyn.set("versionnumber", model.getValue("versionnumber"));
        schemDyn.set("description", model.getValue("description"));
        schemDyn.set("status", "0");
        result.put("bcm_isscheme", oldId, schemDyn);

        // 获取并保存基础资料,和ISBaseEntList 对应
        handleBasedata(result, schemeId, oldId);
        // 获取并保存维度映射
        List<Object> dimIds = handleDim(result, schemDyn, schemeId, oldId);
        // 获取并保存单值映射
        handleSingle(result, schemeId, oldId);
        // 获取并保存组合映射
        handleComb(result, schemeId, oldId);
        // 获取并保存表映射
        handleSheet(result, dimIds);
        // Assignments go into the table here, so unlike copy they are saved inside the
        // transaction.
        handleSchemeDistribution(result, schemeId, oldId);
        // 获取并保存表映射规则，单元格映射
        Map<Long, Long> idMap = handleSheetMapping(result, schemeId, oldId);
        handlePageSelect(result, schemeId, oldId);
        handleCellMapping(result, schemeId, oldId, idMap);
        // 初始化规则
        handleIni(oldId, schemeId);
        // handleIni has already saved its rows before this transaction starts.
        TXHandle txHandle = TX.requiresNew();
        try {
            handleImportMode(oldId, schemDyn);
            // 保存 所有数据
            result.rowMap().forEach((k, v) -> {
                Collection<DynamicObject> values = v.values();
                if (values.size() > 0) {
                    SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
                }
            });
        } catch (Exception e) {
            txHandle.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            txHandle.close();
        }
        return schemeId;
    }

    /**
     * Clones the assignment rows under new global ids into the table, pointing them at the new
     * scheme.
     */
    private static void handleSchemeDistribution(Table<String, Long, DynamicObject> result, long schemeId, long oldSchemeId) {
        QFBuilder qf = new QFBuilder("scheme", QCP.equals, oldSchemeId);
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isschemeassignentity", "id, model, entity, scheme, textname, property, propertyvalue, range,applytype", qf.toArray());
        long[] genGlobalLongIds = GlobalIdUtil.genGlobalLongIds(dyns.length);
        for (int i = 0; i < dyns.length; i++) {
            // A full clone keeps every loaded field; only id and scheme are reset below.
            DynamicObject newDy = (DynamicObject) OrmUtils.clone(dyns[i], true, true);
            long oldid = dyns[i].getLong("id");
            newDy.set("id", genGlobalLongIds[i]);
            newDy.set("scheme", schemeId);
            newDy.set("scheme_id", schemeId);
            result.put("bcm_isschemeassignentity", oldid, newDy);
        }
    }


    /**
     * 计算当前可用的集成方案
     *
     * @param modelid
     * @param scenarioNum
     * @param schemeIds
     */
    public static void filterSchemeByScenarioAndDate(long modelid, String scenarioNum,
                                                     String periodNum, String yearNum,
                                                     List<Long> schemeIds) {
        // The scenario filter runs first; its result set is then narrowed in place by date.
        Set<Long> scenarioSchemeIds = filterSchemeByScenario(modelid, scenarioNum, schemeIds);
        filterSchemeByDate(modelid, periodNum, yearNum, scenarioSchemeIds);

        // The caller's list is replaced with the surviving ids, so it is both input and output.
        schemeIds.clear();
        schemeIds.addAll(scenarioSchemeIds);
    }

    /**
     * 计算当前可用的集成方案
     *
     * @param modelid
     * @param periodNum
     * @param yearNum
     * @param schemeIds
     */
    public static void filterSchemeByDate(long modelid,
                                          String periodNum, String yearNum,
                                          Set<Long> schemeIds) {

        // Finds the period member by number in the model and derives the first and last day the
        // period covers in the given year.
        QFBuilder qfbPeriod = new QFBuilder();
        qfbPeriod.add("model", QCP.equals, modelid);
        qfbPeriod.add("number", QCP.equals, periodNum);
        DynamicObject periodDate = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree", "id, number,effmonth, effday, expmonth, expday,dseq", qfbPeriod.toArray());
        Date effDate = EntityVersioningUtil.getFilterDayNew(true, modelid, yearNum, periodDate);
        Date expDate = EntityVersioningUtil.getFilterDayNew(false, modelid, yearNum, periodDate);
        // If either date cannot be derived, only an error is logged and schemeIds is left
        // unchanged.
        if (effDate != null && expDate != null) {
            List<Long> effectiveSchemeIds = Lists.newArrayList();

            // 1、开始时间<=要集成的期间期面的最后一天 ，2、结束时间为空 或者 结束时间 >= 要集成的期间期面的第一天
            QFBuilder qFBuilder = new QFBuilder();
            qFBuilder.add("id", QCP.in, schemeIds);
            qFBuilder.add("status", QCP.equals, "1");
            // Sorting by number then by version descending puts the newest version of each scheme
            // number first.
            DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, effectivedate, expiringdate, versionnumber",
                    qFBuilder.toArray(), "number asc, versionnumber desc");

            Set<String> numberExist = Sets.newHashSet();
            for (DynamicObject dynamic : dynamics) {
                // A scheme is valid when it starts on or before the period's last day and has no
                // end or ends on or after its first day. Example: period from 1 March to 31 March,
                // scheme from 1 January to 15 March, so it is kept.
                if (!dynamic.getDate("effectivedate").after(expDate) &&
                        (dynamic.getDate("expiringdate") == null || !dynamic.getDate("expiringdate").before(effDate))) {
                    String number = dynamic.getString("number");
                    // Only the first valid row per number is taken, which is its highest valid
                    // version; older valid versions of the same number are dropped.
                    if (numberExist.add(number)) {
                        effectiveSchemeIds.add(dynamic.getLong("id"));
                    }
                }
            }

            // The caller's set is overwritten, so ids that are not enabled or not valid disappear.
            schemeIds.clear();
            schemeIds.addAll(effectiveSchemeIds);
        } else {
            log.error("Failed to parse period date: period={}, year={}", periodNum, yearNum);
        }
    }

    /**
     * 过滤方案ID
     *
     * @param modelid
     * @param scenarioNum
     * @param schemeIds
     */
    public static Set<Long> filterSchemeByScenario(long modelid, String scenarioNum, List<Long> schemeIds) {
        // Keeps the schemes whose period mapping reaches a period of the scenario, either
        // directly, through a public mapping set or through an inherited scheme's period mapping.
        // The result is a new set.
        Set<Long> scenarioSchemeIds = new HashSet<>(16);
        // 组织有效性控制逻辑
        Map<String, List<String>> sceneperiods = DimensionServiceHelper.getScenePeriodMap(modelid);
        // A model with no scenario-period setup makes no scheme valid: the input list is cleared
        // and an empty set is returned.
        if (sceneperiods.size() == 0) {
            schemeIds.clear();
            return scenarioSchemeIds;
        }
        // The period dimension id selects the period dimension maps of the schemes.
        Long periodId = MemberReader.getDimensionIdByNum(modelid, DimTypesEnum.PERIOD.getNumber());
        // 是否存在单值映射  ，查询维度映射

        Pair<Set<Long>, Map<Long, Long>> dimAndSetPair = getDimAndSetPair(schemeIds, periodId);

        // Unknown scenario: empty result, and the input list is left as is.
        List<String> periods = sceneperiods.get(scenarioNum);
        if (periods == null) {
            return scenarioSchemeIds;
        }
        // The wildcard is appended to the list held by the scenario map, so "*" rows also count as
        // covering a period.
        periods.add(ALL);
        // Matches single-value rows in the schemes' period maps whose target is one of the
        // scenario's periods or the wildcard.
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimAndSetPair.p1);
        qfb.add("targmembnumber", QCP.in, periods);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issinglemap", "schemeid, srcmembnumber,targmembnumber",
                qfb.toArray());

        List<DynamicObject> loadAll = new ArrayList<>(16);
        loadAll.addAll(dyns);
        // Adds public rows for the schemes whose period maps use a mapping set, unless the scheme
        // already has a row for the same number.
        addPubMapping(loadAll, dimAndSetPair.p2, periods, DimTypesEnum.PERIOD.getNumber());

        for (DynamicObject dyn : loadAll) {
            scenarioSchemeIds.add(dyn.getLong("schemeid"));
        }

        // Schemes with no row of their own can still qualify through a parent scheme they inherit
        // the period map from.
        scenarioSchemeIds.addAll(addPeriodSchemeIdFromParent(schemeIds,periods,
                loadAll, periodId));

        return scenarioSchemeIds;
    }

    /**
     * Returns ids of schemes that have no period row in dyns but whose period dimension map
     * inherits from a scheme that does map one of the periods.
     */
    private static  Set<Long> addPeriodSchemeIdFromParent(List<Long> SchemeIds,List<String> periods,
                                                          List<DynamicObject> dyns,Long dimId) {
        Set<Long> needAddScheme = new HashSet<>(8);

        // Starts from all given ids and removes each scheme that already has a row.
        List<Long> notExistSchemeIds = new ArrayList<>(8);
        for (Long schemeId : SchemeIds) {
            notExistSchemeIds.add(schemeId);
        }
        for (DynamicObject dyn : dyns) {
            if (notExistSchemeIds.contains(dyn.getLong("schemeid")))
                notExistSchemeIds.remove(Long.valueOf(dyn.getLong("schemeid")));
        }

        // Reads the period dimension maps of the unmatched schemes to find the inheritance scheme
        // each one names; 0 means none.
        QFilter filter = new QFilter("scheme", QCP.in, notExistSchemeIds)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap",
                "id,inheritancescheme,scheme", filter.toArray());
        Map<Long, Long> scheme2inherMap = new HashMap<>(8);
        Set<Long> inherSchemeIds = new HashSet<>();
        schemes.forEach(scheme -> {
            if (scheme.getLong("inheritancescheme") != 0) {
                inherSchemeIds.add(scheme.getLong("inheritancescheme"));
                scheme2inherMap.put(scheme.getLong("scheme"), scheme.getLong("inheritancescheme"));
            }
        });
        // The parent's own period dimension maps restrict the parent rows to the period dimension.
        QFilter filterinher = new QFilter("scheme", QCP.in, inherSchemeIds)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId));
        DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
                "id,inheritancescheme,scheme", filterinher.toArray());
        Set<Long> dimmapId = new HashSet<>();
        for (DynamicObject dynamicObject : parentDimmap) {
            dimmapId.add(dynamicObject.getLong("id"));
        }
        Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, inherSchemeIds);
        qfb.add("targmembnumber", QCP.in, periods);
        qfb.and("dimmapid", QCP.in, dimmapId);
        // schemeid is a reference here, so its raw id is read through schemeid_id below.
        DynamicObject[] parentScheme = BusinessDataServiceHelper.load("bcm_issinglemap",
                "schemeid", qfb.toArray());
        for (DynamicObject pScheme : parentScheme) {
            for (Map.Entry<Long, Long> longLongEntry : entrySet) {
                // Every child whose inheritance scheme matches the row's scheme is added.
                if (longLongEntry.getValue().equals(pScheme.getLong("schemeid_id"))) {
                    needAddScheme.add(longLongEntry.getKey());
                }
            }
        }
        return needAddScheme;
    }

    /**
     * For schemes with no matching row, copies matching rows from the scheme each inherits from,
     * relabelled with the child's scheme id, so callers can treat them as the child's own rows.
     */
    private static List<DynamicObject> addSchemeIdFromParent(List<String> tarMembs, Set<Long> absentMappingSchemes, Long dimId) {
        QFilter filter = new QFilter("scheme", QCP.in, absentMappingSchemes)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId));
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isdimmap",
                "id,inheritancescheme,scheme", filter.toArray());
        Map<Long, Long> scheme2inherMap = new HashMap<>(8);
        Set<Long> inherSchemeIds = new HashSet<>();
        schemes.forEach(scheme -> {
            if (scheme.getLong("inheritancescheme") != 0) {
                inherSchemeIds.add(scheme.getLong("inheritancescheme"));
                scheme2inherMap.put(scheme.getLong("scheme"), scheme.getLong("inheritancescheme"));
            }
        });
        QFilter filterinher = new QFilter("scheme", QCP.in, inherSchemeIds)
                .and(new QFilter("isdimmaptargentry.tagdimension", QCP.equals, dimId));
        DynamicObjectCollection parentDimmap = QueryServiceHelper.query("bcm_isdimmap",
                "id,inheritancescheme,scheme", filterinher.toArray());
        Set<Long> dimmapId = new HashSet<>();
        for (DynamicObject dynamicObject : parentDimmap) {
            dimmapId.add(dynamicObject.getLong("id"));
        }
        Set<Map.Entry<Long, Long>> entrySet = scheme2inherMap.entrySet();
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, inherSchemeIds);
        qfb.add("targmembnumber", QCP.in, tarMembs);
        qfb.and("dimmapid", QCP.in, dimmapId);
        DynamicObjectCollection parentScheme = QueryServiceHelper.query("bcm_issinglemap",
                "id,schemeid,srcmembnumber,targmembnumber,targmembid", qfb.toArray());
        List<DynamicObject> needAddScheme = new ArrayList<>(8);
        // Each (child, parent row) match is handled in turn, so one parent row can yield copies
        // for several children.
        if(parentScheme.size()>0){
            for (Map.Entry<Long, Long> longLongEntry : entrySet) {
                for (DynamicObject pScheme : parentScheme) {
                    if (longLongEntry.getValue().equals(pScheme.getLong("schemeid"))) {
                        // The row is queried again by id to get a separate object for each child;
                        // setting schemeid on a shared object would relabel it for every child.
                        QFBuilder qfbCopy = new QFBuilder();
                        qfbCopy.add("id",QCP.in,pScheme.getLong("id"));
                        DynamicObject parentSchemeCopy = QueryServiceHelper.queryOne("bcm_issinglemap",
                                "schemeid,srcmembnumber,targmembnumber,targmembid", qfbCopy.toArray());
                        parentSchemeCopy.set("schemeid",longLongEntry.getKey());
                        needAddScheme.add(parentSchemeCopy);
                    }
                }
            }
        }
        return needAddScheme;

    }

    /**
     * Loads the full scheme object by id.
     */
    private static DynamicObject getScheme(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_isscheme");
    }

    /**
     * 维度不为主体和期间<br>
     * 1、均未映射到该维度，则认为前者不满足当前组织<br>
     * 2、映射到IGNORE，则认为前者不满足条件<br>
     * 3、在映射没有该维度成员，且也没有映射*，则认为前者不满足当前组织<br>
     *
     * @param dimId
     * @param schemeIds
     * @param tarMembs
     * @return
     */
    public static Pair<Map<String, List<Long>>, Map<String, List<Long>>> filterSingleMapMems(Long dimId, Collection<Long> schemeIds, List<String> tarMembs) {

        // Finds the schemes' dimension maps that target dimId, and the public mapping sets
        // attached to them.
        Pair<Set<Long>, Map<Long, Long>> dimPair = getDimAndSetPair(schemeIds, dimId);
        Set<Long> dimmapids = dimPair.p1;
        Map<Long, Long> setSchemeMap = dimPair.p2;

        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimmapids);
        // IGNORE and "*" are appended to the caller's list, so after the call tarMembs contains
        // both markers.
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        qfb.add("targmembnumber", QCP.in, tarMembs);
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid",
                qfb.toArray());
        List<DynamicObject> loadAll = new ArrayList<>(16);
        loadAll.addAll(load);
        String dimNum = MemberReader.getDimensionNumById(dimId);
        // Public rows are added unless the same scheme already has a row for that number, keyed by
        // target number for the four common dimensions and by source number otherwise.
        addPubMapping(loadAll, setSchemeMap, tarMembs, dimNum);
        // Schemes still without any row may inherit the mapping from a parent scheme; the parent's
        // rows are added under the child's id.
        Set<Long> absentMappingSchemes = new HashSet<>(schemeIds);
        loadAll.stream().map(k -> (k.getLong("schemeid"))).collect(Collectors.toList()).forEach(absentMappingSchemes::remove);
        List<DynamicObject> needaddScheme  = addSchemeIdFromParent(tarMembs,absentMappingSchemes,dimId);
        if(needaddScheme.size()> 0 ){
            loadAll.addAll(needaddScheme);
        }
        // Rows are split by target: IGNORE rows list the source members to skip, the others show
        // which target members a scheme reaches.
        List<DynamicObject> ignoreDyns = loadAll.stream().filter(d -> IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());
        List<DynamicObject> otherDyns = loadAll.stream().filter(d -> !IGNORE.equals(d.getString("targmembnumber"))).collect(Collectors.toList());

        Map<String, List<Long>> result = new HashMap<>(tarMembs.size());
        // p1 maps each target number (including "*") to the schemes that reach it. Example:
        // schemes 1 and 2 both map to "1001", so p1 holds "1001" -> [1, 2].
        otherDyns.forEach(l -> {
            List<Long> schemes = result.getOrDefault(l.getString("targmembnumber"), new ArrayList<>());
            schemes.add(l.getLong("schemeid"));
            result.put(l.getString("targmembnumber"), schemes);
        });

        Map<String, List<Long>> resultIgnore = new HashMap<>(tarMembs.size());
        // p2 maps each source number that goes to IGNORE to its schemes, so callers can tell which
        // schemes drop that source member.
        ignoreDyns.forEach(l -> {
            List<Long> schemes = resultIgnore.getOrDefault(l.getString("srcmembnumber"), new ArrayList<>());
            schemes.add(l.getLong("schemeid"));
            resultIgnore.put(l.getString("srcmembnumber"), schemes);
        });

        return Pair.onePair(result, resultIgnore);
    }

    /**
     * Returns the ids of the schemes' dimension maps targeting dimId and, when mapping sets are
     * enabled, a map from public mapping id to the scheme that uses it; if two schemes share a
     * public mapping id, the later row wins.
     */
    public static Pair<Set<Long>, Map<Long, Long>> getDimAndSetPair(Collection<Long> schemeIds, Long dimId) {
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", QCP.in, schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", QCP.equals, dimId);
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap", "id, scheme, pubmappingid", qfb.toArray());
        Set<Long> dimmapids = new HashSet<>(schemeIds.size());
        Map<Long, Long> setSchemeMap = new HashMap<>(schemeIds.size());

        // 判定映射集状态
        boolean enable = false;
        // The mapping-set check uses the model of the first scheme; an empty collection skips it
        // and no public ids are recorded.
        if (schemeIds.size() > 0) {
            enable = checkMappingSetEnable(schemeIds.stream().findFirst().get(), 0L);
        }

        for (DynamicObject d : dimMap) {
            dimmapids.add(d.getLong("id"));
            if (d.getLong("pubmappingid") != 0 && enable) {
                setSchemeMap.put(d.getLong("pubmappingid"), d.getLong("scheme"));
            }
        }

        return Pair.onePair(dimmapids, setSchemeMap);
    }

    /**
     * 找出数据集里面不存在的维度映射成员，作为新增
     *
     * @param loadAll
     */
    public static void addPubMapping(List<DynamicObject> loadAll, Map<Long, Long> setSchemeMap, List<String> tarMembs, String dimNum) {

        // Merges public single-value rows into loadAll for the mapping sets in setSchemeMap,
        // restricted to the given target numbers. Each row is relabelled with the scheme that uses
        // the set and added only if that scheme has no row with the same key.
        if (setSchemeMap.size() == 0) {
            return;
        }

        // Without mapping sets nothing is queried.
        QFBuilder qfb = new QFBuilder();
        qfb.add("pubmappingid", QCP.in, setSchemeMap.keySet());
        qfb.add("targmembnumber", QCP.in, tarMembs);
        DynamicObjectCollection load = QueryServiceHelper.query("bcm_issinglemap",
                "schemeid,pubmappingid,srcmembnumber,targmembnumber,targmembid",
                qfb.toArray());


        // 将公共id替换为数据方案对应的id
        for (DynamicObject obj : load) {
            // Relabelling with the data scheme's id makes the public row look like the scheme's
            // own row for the callers.
            Long pubMapid = obj.getLong("pubmappingid");
            obj.set("schemeid", setSchemeMap.get(pubMapid));
        }
        // Entity, Year, Period and Currency compare target numbers; other dimensions compare
        // source numbers.
        boolean is4Dim = checkIs4Dim(dimNum);
        // Existing keys are taken once before the loop, so two public rows with the same key are
        // both added.
        Pair<Set<String>, Set<String>> existNumPair = getExistNum(loadAll);
        for (DynamicObject obj : load) {
            // Keys concatenate scheme id and number. Example: scheme 7 and target "2024" give
            // "72024".
            String tar = obj.getLong("schemeid") + obj.getString("targmembnumber");
            String src = obj.getLong("schemeid") + obj.getString("srcmembnumber");

            if (is4Dim) {
                if (!existNumPair.p1.contains(tar)) {
                    loadAll.add(obj);
                }
            } else {
                if (!existNumPair.p2.contains(src)) {
                    loadAll.add(obj);
                }
            }
        }
    }

    /**
     * Builds the scheme-id-plus-number keys of every row, by target number in p1 and by source
     * number in p2.
     */
    private static Pair<Set<String>, Set<String>> getExistNum(List<DynamicObject> loadAll) {
        Set<String> tarSet = new HashSet<>(16);
        Set<String> srcSet = new HashSet<>(16);
        for (DynamicObject obj : loadAll) {
            tarSet.add(obj.getLong("schemeid") + obj.getString("targmembnumber"));
            srcSet.add(obj.getLong("schemeid") + obj.getString("srcmembnumber"));
        }

        return Pair.onePair(tarSet, srcSet);
    }

    /**
     * 维度是否是主体、期间、年度、币别
     *
     * @param dimNum
     * @return
     */
    public static boolean checkIs4Dim(String dimNum) {

        return (DimTypesEnum.ENTITY.getNumber().equals(dimNum) //主体
                || DimTypesEnum.YEAR.getNumber().equals(dimNum) //年度
                || DimTypesEnum.PERIOD.getNumber().equals(dimNum) //期间
                || DimTypesEnum.CURRENCY.getNumber().equals(dimNum) // 币别
        );
    }

    /**
     * 维度不为主体和期间<br>
     * 1、均未映射到该维度，则认为前者不满足当前组织<br>
     * 2、映射到IGNORE，则认为前者不满足条件<br>
     * 3、在映射没有该维度成员，且也没有映射*，则认为前者不满足当前组织<br>
     *
     * @param dimId
     * @param schemeIds
     * @param tarMemb
     */
    public static void filterIdSingleMapMems(Long dimId, List<Long> schemeIds, String tarMemb) {

        // Replaces schemeIds with the schemes that have a single-value row in their dimId map
        // targeting tarMemb, IGNORE or "*". Schemes with several such rows appear several times,
        // and schemes with none are removed.
        QFBuilder qfb = new QFBuilder();
        qfb.add("scheme", QCP.in, schemeIds);
        qfb.add("isdimmaptargentry.tagdimension", QCP.equals, dimId);
        DynamicObject[] dimmap = BusinessDataServiceHelper.load("bcm_isdimmap", "id", qfb.toArray());
        Set<Long> dimmapids = new HashSet<>(schemeIds.size());
        Arrays.stream(dimmap).forEach(d -> {
            dimmapids.add(d.getLong("id"));
        });
        qfb.clear();

        qfb.add("schemeid", QCP.in, schemeIds);
        qfb.add("dimmapid", QCP.in, dimmapids);
        // IGNORE rows count here too, so a scheme that maps a member to IGNORE stays in the list.
        List<String> tarMembs = new ArrayList<>();
        tarMembs.add(IGNORE);
        tarMembs.add(ALL);
        tarMembs.add(tarMemb);
        qfb.add("targmembnumber", QCP.in, tarMembs);
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_issinglemap", "schemeid,srcmembnumber,targmembnumber,targmembid",
                qfb.toArray());

        List<Long> ids = new ArrayList<>(10);

        // schemeid is a reference here, so the id is read from the referenced object.
        for (DynamicObject obj : load) {

            ids.add(obj.getDynamicObject("schemeid").getLong("id"));
        }
        schemeIds.clear();
        schemeIds.addAll(ids);
    }

    /**
     * 获取指定组织的流程状态
     * @param orgs
     * @return
     */
    public static Set<Long> getMergeECFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long... orgs) {
        // Returns the organizations among orgs whose flow status for the scenario, year and period
        // is submitted.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgs), scenarioId, yearId, periodId);
        return mcStatusMap.entrySet().stream()
                .filter(e -> e.getValue().getFlow().isSubmit())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * 获取指定组织列表的合并流程状态
     * @param modelId
     * @param scenarioId
     * @param yearId
     * @param periodId
     * @param orgs
     * @return
     */
    public static Set<Long> getMergePCFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long... orgs) {
        // Returns the organizations whose consolidation (pc) flow status is submitted.
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, Arrays.asList(orgs));
        return mcStatusMap.entrySet().stream()
                .filter(e -> e.getValue().getPcFlow().isSubmit())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
    /**
     * 获取指定组织列表的合并流程状态
     * @param pcCurrencyNum
     * @return
     */
    public static Set<Long> getMergePCFlowstatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId,String pcCurrencyNum, Long... orgs) {
        // Same as the previous overload, but the status is read for the given currency number.
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, Arrays.asList(orgs),pcCurrencyNum);
        return mcStatusMap.entrySet().stream()
                .filter(e -> e.getValue().getPcFlow().isSubmit())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public static Set<Long> getMergeECFlowstatusOfOrgsCur(Long modelId, Long scenarioId, Long yearId, Long periodId, String cur, Set<Long> orgs) {
        // Looser than getMergePCFlowstatusOfOrgs: the pc flow may be submitted or approved, for
        // the given currency.
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(modelId, scenarioId, yearId, periodId, orgs, cur);
        return mcStatusMap.entrySet().stream()
                .filter(e -> e.getValue().getPcFlow().isSubmitOrApproval())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public static Set<Long> getMergeECFlowArchiveStatusOfOrgs(Long modelId, Long scenarioId, Long yearId, Long periodId, Long... orgs) {
        // Returns the organizations whose flow status is archived.
        Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(modelId, Arrays.asList(orgs), scenarioId, yearId, periodId);
        return mcStatusMap.entrySet().stream()
                .filter(e -> e.getValue().getFlow().isArchive())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * 获取自定义币别转币映射
     *
     * @param _ctx
     * @return
     */
    public static Long getDefinedToCurrencyMap(IIntegrateContext _ctx) {
        // Returns the id of the dimension map that maps the source Currency dimension to a target
        // dimension other than Currency, or 0 when there is none; with several such maps the last
        // one visited wins.
        Recorder<Long> result = new Recorder<>(0L);
        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
        mapPair.rowMap().forEach((src, map) -> {
            if (src.getNumber().equals("Currency")) {
                map.forEach((target, v) -> {
                    if (!target.getNumber().equals("Currency")) {
                        result.setRecord(v.getDimMappedId());
                    }
                });
            }
        });
        return result.getRecord();
    }

    /**
     * 查询方案维度，p1辅助维度，p2公共辅助维度
     *
     * @param _ctx
     * @return
     */
    public static Pair<Set<String>, Set<String>> getBaseEntity(IIntegrateContext _ctx) {
        // The result is cached in the context under "baseEntity", so the query runs once per
        // context.
        if (_ctx.getCustomParam("baseEntity") == null) {
            QFBuilder builder = new QFBuilder("scheme", QCP.equals, _ctx.getSchema().p1);
            // Fixed common dimensions are excluded, leaving assistant dimensions of the scheme.
            builder.add("number", QCP.not_in,
                    new String[]{"AccountBook", "AccountBookType",
                            "AccountView", "ChangeType", "Currency",
                            "Entity", "Period"});
            DynamicObjectCollection col = QueryServiceHelper.query("bcm_isbaseentlist",
                    "number",
                    builder.toArray()
            );
            Set<String> asstDim = new HashSet<>(16);
            Set<String> commonDim = new HashSet<>(16);
            col.forEach(e -> {
                String number = e.getString("number");
                // comassist1 and comassist2 are the common assistant dimensions (p2); every other
                // remaining number is a plain assistant dimension (p1).
                if (!"comassist1".equals(number) && !"comassist2".equals(number)) {
                    asstDim.add(number);
                } else {
                    commonDim.add(number);
                }
            });
            _ctx.putCustomParam("baseEntity", Pair.onePair(asstDim, commonDim));

        }
        return (Pair<Set<String>, Set<String>>) _ctx.getCustomParam("baseEntity");
    }


    /**
     * 获得单值中的辅助维度
     *
     * @param _ctx
     * @return p1时辅助维度，p2是公共辅助维度
     */
    public static Pair<Set<String>, Set<String>> getAsstInSingle(IIntegrateContext _ctx) {
        //p1时辅助维度，p2是公共辅助维度
        Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);

        Table<MappedDimItem, MappedDimItem, DimMappedRelation.SingleDimRelationPair> mapPair = _ctx.getMappedRelation().getSingleMappedRelationPair();
        Set<MappedDimItem> itemSet = mapPair.rowKeySet();
        Set<String> asstInSingle = new HashSet<>(16);
        Set<String> commonInSingle = new HashSet<>(16);
        // For each source dimension of the single-value mapping, looks at its targets.
        for (MappedDimItem item : itemSet) {
            Recorder<Boolean> isEntity = new Recorder<>(false);
            mapPair.rowMap().get(item).forEach((k1, v1) -> {
                if (DimTypesEnum.ENTITY.getNumber().equals(k1.getNumber())) {
                    isEntity.setRecord(true);
                }
            });
            // A source dimension that maps to Entity is not treated as an assistant dimension even
            // if its number is in the base list.
            if (!isEntity.getRecord()) {
                if (baseEntity.p1.contains(item.getNumber())) {
                    asstInSingle.add(item.getNumber());
                } else if (baseEntity.p2.contains(item.getNumber())) {
                    commonInSingle.add(item.getNumber());
                }
            }
        }
        return Pair.onePair(asstInSingle, commonInSingle);
    }

    /**
     * 从组合映射中获取 辅助维度
     * 单值映射 是 源维度到目标维度的多对一
     * 一个源维度可能在不同映射下映射到不同目标流程。
     * 一个源维度在表页切换的初始规则中只能选择一个流程
     *
     * @param mappedRow
     * @return
     */
    public static Pair<Set<String>, Set<String>> getAsstInCombo(MappedRow mappedRow, IIntegrateContext _ctx) {
        //p1时辅助维度，p2是公共辅助维度
        Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);
        Set<String> asstInCombo = new HashSet<>(16);
        Set<String> commonInCombo = new HashSet<>(16);

        // Each mapped source dimension of the row is sorted into p1 or p2 by the scheme's base
        // list; numbers in neither are ignored.
        mappedRow.srcMappediterator().forEachRemaining(s -> {
            String dimNum = s.getValue().getMappedDim().getNumber();
            if (baseEntity.p1.contains(dimNum)) {
                asstInCombo.add(dimNum);
            } else if (baseEntity.p2.contains(dimNum)) {
                commonInCombo.add(dimNum);
            }
        });

        return Pair.onePair(asstInCombo, commonInCombo);
    }

    /**
     * // 从源缺少维度中获取 辅助维度
     *
     * @param _ctx
     * @return
     */
    public static Pair<Set<String>, Set<String>> getAsstInSrcDef(IIntegrateContext _ctx) {
        Pair<Set<String>, Set<String>> baseEntity = getBaseEntity(_ctx);
        Set<String> asstInSrcDef = new HashSet<>(16);
        Set<String> commonInSrcDef = new HashSet<>(16);
        //源流程缺省值
        Map<Object, DimMappedRelation.DimAndDefValRela> srcDefMap = _ctx.getSourceDefaultValsMap();
        // Source default values name the dimensions the source lacks; those in the base list are
        // reported as assistant dimensions.
        for (DimMappedRelation.DimAndDefValRela valRela : srcDefMap.values()) {
            if (baseEntity.p1.contains(valRela.getDimItem().getNumber())) {
                asstInSrcDef.add(valRela.getDimItem().getNumber());
            } else if (baseEntity.p2.contains(valRela.getDimItem().getNumber())) {
                commonInSrcDef.add(valRela.getDimItem().getNumber());
            }
        }

        return Pair.onePair(asstInSrcDef, commonInSrcDef);
    }

    /**
     * 从中单值，组合，源缺失维度，获取全部的 辅助维度
     *
     * @param inCombo
     * @param inSingle
     * @param inSrcDef
     * @return
     */
    public static Set<String> getAsstInAll(Set<String> inCombo, Set<String> inSingle, Set<String> inSrcDef) {
        // Adds the other two sets into inCombo and returns it, so the caller's inCombo set is
        // changed.
        inCombo.addAll(inSingle);
        inCombo.addAll(inSrcDef);
        return inCombo;
    }


    /**
     * 根据引用方案，
     *
     * @param scheme
     * @return
     */
    public static QFilter getFetchTypeFilter(DynamicObject scheme) {

        // Builds the filter for fetch types: the product is the scheme's source product, and some
        // amount types are excluded for mid-library sources or for schemes without multiple
        // currencies.
        MappingService context = new MappingService(scheme);


        // KGACC is queried under the NGACC product.
        String product = scheme.getString("issrc.number");

        if ("KGACC".equals(product)) {// 云星空的是NGACC
            product = "NGACC";
        }
        QFilter filter = new QFilter("product", QCP.equals, product);
        if (context.isFromMidLib()) {// 非直连，来自中间库的数据不包括分类影响数，分类期间数据
            filter.and("number", QCP.not_in, new String[]{
                    "beginfor", "creditfor", "debitfor", "endfor", "yearcreditfor", "yeardebitfor",
                    "beginall", "creditall", "debitall", "endall", "yearcreditall", "yeardebitall"
            });
        }
        if (!context.isMultiCurrency()) {// 非多币体系，过滤 原币分类期间数据 和 原币分类影响数
            filter.and("number", QCP.not_in, new String[]{
                    "beginall", "creditall", "debitall", "endall", "yearcreditall", "yeardebitall",
                    "FSAll", "LJAll", "SLAll", "SYAll"
            });
        }
        return filter;
    }

    /**
     * 获取拥有汇率映射的组织id根据modelId
     */
    public static List<Long> getRateOrgIdList(Long modelId) {
        // Ids of the model's organizations flagged as exchange-rate organizations (isexchangerate
        // "1").
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "bcm_entitymembertree",
                "id",
                new QFilter("model", QCP.equals, modelId).and("isexchangerate", QCP.equals, "1").toArray());

        List<Long> rateOrgIdList = new ArrayList<>(10);
        dynamicObjects.forEach(dynamicObject -> rateOrgIdList.add(dynamicObject.getLong("id")));

        return rateOrgIdList;
    }

    /**
     * 获取拥有汇率映射的组织id根据modelId
     */
    public static Set<Long> getRateOrgIdSet(Long modelId) {
        // Same query as getRateOrgIdList, returned as a set.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                "bcm_entitymembertree",
                "id",
                new QFilter("model", QCP.equals, modelId).and("isexchangerate", QCP.equals, "1").toArray());

        Set<Long> rateOrgIdSet = new HashSet<>(10);
        dynamicObjects.forEach(dynamicObject -> rateOrgIdSet.add(dynamicObject.getLong("id")));

        return rateOrgIdSet;
    }

    /**
     * Adds the target currencies of the scheme's currency dimension map to the entity, then drops
     * those not used by the organization's data rows. If no map targets the currency dimension,
     * dimMapId stays 0 and the query uses that id.
     */
    public static void saveRateSchemeCurrency2IntEntity(IntegrateEntity intEntity, long schemeId, String orgNum) {
        // 先获取币别映射字典表里面查找出币别维度
        Long dimMapId = 0L;
        DynamicObjectCollection dimmapidDateSet = QueryServiceHelper.query(
                "bcm_isdimmap",
                "id," +
                        "isdimmaptargentry.tagdimension",
                new QFilter("scheme.id", QCP.equals, schemeId).toArray());

        // Takes the first dimension map whose target dimension maps to the currency member entity.
        for (DynamicObject dynamicObject : dimmapidDateSet) {
            long tarDimId = dynamicObject.getLong("isdimmaptargentry.tagdimension");
            if (DimEntityNumEnum.getEntieyNumByNumber(MemberReader.getDimensionNumById(tarDimId)).equals("bcm_currencymembertree")) {
                dimMapId = dynamicObject.getLong("id");
                break;
            }
        }

        // 将币别映射字典表里面的币别保存到上下文
        DynamicObjectCollection currencyDataSet = QueryServiceHelper.query(
                "bcm_issinglemap",
                "targmembid, targmembnumber",
                new QFilter("dimmapid", QCP.equals, dimMapId).toArray());

        // The pairs are added to intEntity, whose getCurrency4Rate list is pruned below.
        currencyDataSet.forEach(curObj ->
                intEntity.addRateOrgSchemeCurrencyPair(curObj.getLong("targmembid"), curObj.getString("targmembnumber")));

        // 过滤掉组织数据中未用到的币别
        DynamicObjectCollection mdDataCurSet = QueryServiceHelper.query(
                "bcm_dsmddata",
                "currency",
                new QFilter("entity", QCP.equals, orgNum).toArray());

        // Currency numbers found in the organization's bcm_dsmddata rows.
        HashSet<String> curSet = new HashSet<>(16);
        mdDataCurSet.forEach(dynamicObject -> curSet.add(dynamicObject.getString("currency")));

        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
        // Walks backward so that removing an element does not shift the elements still to be
        // checked.
        for (int i = currency4Rate.size() - 1; i >= 0; i--) {
            if (!curSet.contains(currency4Rate.get(i).p2)) {
                currency4Rate.remove(currency4Rate.get(i));
            }
        }
    }

    public static void addExchangeRateOrg(
            DynamicObjectCollection doc, Long modelid) {
        // Appends the model's exchange-rate organizations, loaded with the selectFields columns,
        // to the caller's collection.
        QFilter qFilter = new QFilter("model", QCP.equals, modelid)
                .and("isexchangerate", QCP.equals, '1');
        DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_entitymembertree",
                selectFields,
                qFilter.toArray());
        Collections.addAll(doc, objects);
    }

    /**
     * 删除汇率方案管理，这里删除了intEntity中年度值，场景值，期间值，当前组织这四个维度下的所有数据
     *
     * @param intEntity
     */
    public static void deleteRateManagement(IntegrateEntity intEntity, long orgId) {
        // 删除汇率
        QFBuilder qfBuilder = new QFBuilder();
        // Deletes the exchange rates of one organization for the entity's model, scene, period and
        // year.
        qfBuilder.add("model", QCP.equals, intEntity.getModel().p1);
        qfBuilder.add("entity", QCP.equals, orgId);
        qfBuilder.add("scene", QCP.equals, intEntity.getScene().p1);
        qfBuilder.add("period", QCP.equals, intEntity.getPeriod().p1);
        qfBuilder.add("fy", QCP.equals, intEntity.getYear().p1);
        DeleteServiceHelper.delete("bcm_exchagerate", qfBuilder.toArray());
    }

    /**
     * 清理OLAP的模型数据
     *
     * @param modelNumber 模型Number
     * @param dimMembers  <维度number,维度下的所有成员>
     */
    public static void clearOlapData(String modelNumber, Map<String, Set<String>> dimMembers) {
        // Clears OLAP values for the cross product of the given members. One dimension is written
        // member by member and the others become the scope of each write. dimMembers must not be
        // empty when it has no Year entry, since the first entry is taken.
        RunScriptBuilder run = new RunScriptBuilder(modelNumber);
        // 优先使用年度维度
        String selectDim = DimEntityNumEnum.YEAR.getNumber();
        String oneDimNum;
        Set<String> oneDimNumValues;
        // Year is preferred; otherwise the first entry in the map's iteration order is used.
        if (dimMembers.get(selectDim) == null) {
            Map.Entry<String, Set<String>> oneDimMember = dimMembers.entrySet().iterator().next();
            oneDimNum = oneDimMember.getKey();
            oneDimNumValues = oneDimMember.getValue();
        } else {
            oneDimNum = selectDim;
            oneDimNumValues = dimMembers.get(selectDim);
        }
        // Every other dimension becomes a scope with all its members; the chosen one is skipped
        // case-insensitively.
        dimMembers.forEach((dimNum, members) -> {
            if (!dimNum.equalsIgnoreCase(oneDimNum)) {
                run.addDimensionScope(dimNum, members.toArray(new String[0]));
            }
        });
        // 循环清空值
        oneDimNumValues.forEach(memNum -> {
            // Each member of the chosen dimension gets one expression that sets its value to null,
            // with source I1.
            run.appendV(PairList.newWithParam(oneDimNum, memNum));
            run.appendEqualSign();
            run.appendStr(null);
            run.setSourceEnum(OlapSourceEnum.I1);
            run.endRunExpress();
        });
        // The queued expressions are sent in one script run.
        run.runScript();
    }


    /**
     * 检查维度成员的权限
     *
     * @param commonMember 公共维度,<维度Number，维度成员>
     * @param modelId      模型
     */
    public static String checkDimMemberPerm(Map<String, String> commonMember, Long modelId) {
        // Model admins skip the checks. For others, each non-Entity member denied by member or
        // class permission is listed as "dimension|member", comma-joined. Example:
        // "Account|1001,Product|P1". null means nothing is denied.
        boolean modelManage = MemberPermHelper.isModelAdmin(modelId);
        StringBuilder noPremMember = new StringBuilder();
        if (!modelManage) {
            commonMember.forEach((dimNumber, memNumber) -> {
                if (!"Entity".equals(dimNumber)
                        && (PermEnum.NOPERM == getMemePerm(modelId, dimNumber, memNumber)
                        || PermEnum.NOPERM == getMemeClassPerm(modelId, dimNumber, memNumber))) {
                    noPremMember.append(dimNumber).append("|").append(memNumber).append(",");
                }
            });
        }
        // Drops the trailing comma left by the last append.
        if (noPremMember.length() > 0) {
            return noPremMember.substring(0, noPremMember.length() - 1);
        }
        return null;
    }

    public static PermEnum getMemePerm(Long modelId, String dimNumber, String member) {
        // The permission cache is built per model and dimension and asked for the member's control
        // type.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
        MembPermCacheItem permCache = new MembPermCacheItem(modelId, dimId);
        return permCache.getMembPermControlType(modelId, dimNumber, member);
    }

    public static PermEnum getMemeClassPerm(Long modelId, String dimNumber, String member) {
        // Class-level member permission, read from a cache built for the model.
        MemPermClassCacheManager memPermClass = new MemPermClassCacheManager(modelId);
        return memPermClass.getMemPermClassType(dimNumber, member);
    }

    /**
     * 获取源数据的公司和核算组织的id和number
     *
     * @param _ctx
     * @param singleMapModel
     * @return
     */
    public static Map<String, Object> getSrcOrgProfitCenter(IIntegrateContext _ctx, SingleMapModel singleMapModel) {
        // 获取组织对应的核算组织和公司信息
        Map<String, Object> srcOrgMap = new HashMap<>(4);
        // For each mapping into Entity, resolves the source organization and gets either a local
        // company id or a profit center map from the scheme's custom service. The result must end
        // with both orgid and orgnumber set, else it throws. A source member mapped to IGNORE that
        // equals the resolved source number throws as well.
        String tarDimNum = DimTypesEnum.ENTITY.getNumber();
        List<DimMappedRelation.SingleDimRelationPair> entity2Pairs =
                _ctx.getMappedRelation().getTarDim2Pairs().get(tarDimNum);
        for (DimMappedRelation.SingleDimRelationPair pair : entity2Pairs) {
            String srcOrgNum = "";
            String srcDimNum = pair.getSourceDimItem().getDimItem().getNumber();
            // Looks up the source member mapped to the current organization for this source
            // dimension; null means no explicit mapping.
            Pair<Long, String> pairSrc = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, _ctx.getOrg().p2);
            if (pairSrc == null) {
                // 源成员映射为*时，直接使用当前组织编码
                if(singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, ALL) != null){
                    srcOrgNum = _ctx.getOrg().p2;
                }
            } else {
                srcOrgNum = pairSrc.p2;
            }

            // 根据单值映射，获取到了公司
            DynamicObject srcMemDyn = null;
            Map<String, Object> srcProfitCenter = null;
            // An empty number means neither an explicit nor a wildcard mapping, so this pair is
            // skipped below.
            if (kd.bos.util.StringUtils.isNotEmpty(srcOrgNum)) {
                String formId = pair.getSourceDimItem().getDimItem().getEntityNumb();
                if (tarDimNum.equals(srcDimNum)) {
                    // 公司维度无需调用定制服务，直接在本地获取
                    srcMemDyn = BusinessDataServiceHelper.loadSingle(formId,
                            "id",
                            new QFilter[]{new QFilter("number", QCP.equals, srcOrgNum)});
                } else {
                    // 核算组织维度需要调用定制服务获取id
                    DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme",
                            "id, customservice",
                            new QFilter[]{new QFilter("id", QCP.equals, _ctx.getSchema().p1)});
                    DynamicObject service = schemeDyn.getDynamicObject("customservice");
                    // The custom service is read from the scheme; without it the profit center
                    // cannot be resolved.
                    if (service == null) {
                        throw new KDBizException(ResManager.loadKDString("未获取到定制服务，请检查方案设置。", "IntegrationUtil_3", "fi-bcm-business"));
                    }
                    ISCustomServiceConfig serviceConfig = new ISCustomServiceConfig(
                            service.getString("cloudid"),
                            service.getString("appid"),
                            service.getString("number"),
                            service.getString("method"),
                            service.getString("classpath")
                    );
                    Map<String, Object> param = new HashMap<>(4);
                    param.put("formId", formId);
                    param.put("dimNumber", srcDimNum);
                    param.put("memberNumberStr", srcOrgNum);
                    // 定制服务调用
                    try {
                        // With a class path the service is called through it, otherwise through
                        // the cloud, app, service and method names alone.
                        if (kd.bos.util.StringUtils.isNotEmpty(serviceConfig.getClazzPath())) {
                            srcProfitCenter = (Map<String, Object>) MsServiceHelper.invokeBizServiceByGivenClassPath(serviceConfig.getCloudId(),
                                    serviceConfig.getAppId(),
                                    serviceConfig.getClazzPath(),
                                    serviceConfig.getService(),
                                    serviceConfig.getMethod(),
                                    new Object[]{param});
                        } else {
                            srcProfitCenter = (Map<String, Object>) MsServiceHelper.invokeService(serviceConfig.getCloudId(),
                                    serviceConfig.getAppId(),
                                    serviceConfig.getService(),
                                    serviceConfig.getMethod(),
                                    new Object[]{param});
                        }
                    } catch (Exception e) {
                        // A failing service call is only logged; with no local company either, the
                        // pair is then skipped.
                        log.info(String.format(ResManager.loadKDString("未获取到%s对应的核算组织，请检查。", "IntegrationUtil_4", "fi-bcm-business"), srcOrgNum));
                    }
                }
            }
            // 公司和核算组织都获取不到时跳过
            if (srcMemDyn == null && srcProfitCenter == null) {
                // Nothing found for this source dimension, so the next pair is tried.
                continue;
            }

            // 判断是否映射到Ignore
            Pair<Long, String> ignorePair = singleMapModel.getFromMultiSrc(tarDimNum, srcDimNum, IGNORE);
            // Throws when the source member mapped to IGNORE is the resolved source organization
            // itself.
            if (ignorePair != null) {
                String ignoreOrg = ignorePair.p2;
                if (ignoreOrg.equals(srcOrgNum)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("集成选择的组织“%s”映射目标为IGNORE，无需集成。", "GLBalanceDataProvider_6", "fi-bcm-business"),
                            _ctx.getOrg().p2));
                }
            }

            // A same-dimension mapping supplies the company id and number directly.
            if (tarDimNum.equals(srcDimNum)) {
                srcOrgMap.put(ORGID, srcMemDyn.getLong("id"));
                srcOrgMap.put(ORGNUMBER, srcOrgNum);
            } else {
                // Otherwise the keys returned by the custom service are merged, so it has to
                // supply orgid and orgnumber itself.
                srcOrgMap.putAll(srcProfitCenter);
            }
        }
        // 如果公司和核算组织都拿到了，则表示正常可以获取到，否则则认为不满足公共维度的数据源
        if (srcOrgMap.get(ORGID) == null || srcOrgMap.get(ORGNUMBER) == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("集成选择的组织“%s”没有维护在维度成员映射中。", "GLBalanceDataProvider_0", "fi-bcm-business"),
                    _ctx.getOrg().p2));
        }
        return srcOrgMap;
    }


    public static Map<String, Object> getOtherSourceOlapData(DynamicObject ngModel, Map<String, Object> filter,
                                                             Boolean isWithName) {
        // Posts the model number, name and filter as JSON to the other model's olapData endpoint
        // with a login token header and returns the dataList part of the response data.
        String userUrl = ngModel.getString("userurl");
        Map<String, Object> params = new HashMap<>(4);
        params.put("modelShowNumber", ngModel.getString("number"));
        params.put("modelName", ngModel.getString("name"));
        params.put("filter", filter);
        // The name flag is sent only when true; isWithName must not be null.
        if (isWithName) {
            params.put("isWithName", "1");
        }
        try {
            String loginToken = getLoginToken(ngModel);
            Map<String, String> requestHeader = new HashMap<>(2);
            requestHeader.put("accessToken", loginToken);
            String fullUrl = userUrl + "/kapi/app/cm/olapData";
            String paramStr = JSON.toJSONString(params);
            log.info("ModelDataProvider queryOlap fullUrl:" + fullUrl + ", begin:");
            // Uses a 30-second connect timeout and a 10-minute read timeout.
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
            ApiResult res = JSON.parseObject(response, ApiResult.class);
            // An unsuccessful result is turned into an exception and ends up in the catch below.
            if (!res.getSuccess()) {
                throw new Exception(res.getMessage());
            }
            log.info("ModelDataProvider olap fullUrl:" + fullUrl + ", begin:");
            return (Map<String, Object>) ((Map<String, Object>) res.getData()).get("dataList");
        } catch (Exception e) {
            // Every failure, from token, HTTP or parsing, is rethrown as a system-error
            // KDException whose message is built from the first cause.
            throw new KDException(e, BosErrorCode.systemError, ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }


    /**
     * Ng获取扩展维度的数据
     *
     * @param ngModel 跨云模型
     * @param params  请求参数
     */
    public static List<Map<String, Object>> getOtherSourceExDimData(DynamicObject ngModel, Map<String, Object> params) throws IOException {
        // The model number is written into the caller's params map before it is serialized.
        params.put("modelnumber", ngModel.getString("number"));
        String loginToken = getLoginToken(ngModel);
        Map<String, String> requestHeader = new HashMap<>(2);
        requestHeader.put("accessToken", loginToken);
        String userUrl = ngModel.getString("userurl");
        String fullUrl = userUrl + "/kapi/app/cm/extdimensionInfo";
        String paramStr = JSON.toJSONString(params);
        log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
        String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, HTTP_CONN_TIMEOUT, HTTP_READ_TIMEOUT);
        ApiResult res = JSON.parseObject(response, ApiResult.class);
        if (!res.getSuccess()) {
            // A failed result throws; unlike getOtherSourceOlapData, IO errors propagate
            // unchanged.
            throw new KDException(res.getMessage());
        }
        log.info("ModelDataProvider exdimensionInfo fullUrl:" + fullUrl + ", begin:");
        return (List<Map<String, Object>>) res.getData();
    }

    /**
     * 跨云连接获取跨云模型登录TOKEN，密码解密后使用，注意不要打印到日志
     *
     * @param ngModel
     * @return
     */
    public static String getLoginToken(DynamicObject ngModel) {
        String phoneNumber = ngModel.getString("phonenumber");
        String passWord = ngModel.getString("password");

        KAESEncrypter ken = new KAESEncrypter();
        String pw = ken.decode(passWord);

        Long tdpdatacenterId = null;
        // The data center id may come as a loaded object or as a raw Long; any other value leaves
        // it null and the query looks up a null id.
        Object tdpdatacenterObj = ngModel.get("tdpdatacenterid");
        if (tdpdatacenterObj instanceof DynamicObject) {
            tdpdatacenterId = ((DynamicObject) tdpdatacenterObj).getLong("id");
        } else if (tdpdatacenterObj instanceof Long) {
            tdpdatacenterId = (Long) tdpdatacenterObj;
        }

        DynamicObject tdpdatacenter = QueryServiceHelper.queryOne("bcm_tdp_datacenter", "appid, password, address, datasource",
                new QFilter[]{new QFilter("id", QCP.equals, tdpdatacenterId)});
        return DimMappingHelper.getLoginTokenWithPass(phoneNumber, pw, tdpdatacenter);
    }

    /**
     * * 保存编制初始化规则
     *
     * @param returnData
     * @param schemeId
     */
    public static void saveIniRule(Object returnData, Long schemeId) {
        // Replaces the scheme's initialization rules with one row per string in returnData, in
        // list order, inside a new transaction; null returnData leaves the stored rules untouched.
        if (returnData == null) {
            return;
        }
        QFilter qf = new QFilter("scheme", QCP.equals, schemeId);
        // Delete and insert share this transaction, so a failure restores the old rules.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete("bcm_iniruledata", new QFilter[]{qf});
                DynamicObject saveData = null;
                // returnData must be a List of strings; another type fails the cast and triggers
                // the rollback.
                List<String> dataList = (List<String>) returnData;
                DynamicObject[] doArr = new DynamicObject[dataList.size()];
                long userId = Long.parseLong(RequestContext.get().getUserId());
                Date date = new Date();
                for (int i = 0; i < dataList.size(); i++) {
                    saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
                    saveData.set("scheme", schemeId);
                    // 1为ini规则，2为全局事件规则
                    saveData.set("type", "1");
                    saveData.set("value", dataList.get(i));
                    // 序号，用于排序
                    saveData.set("ordernum", i);
                    saveData.set("creater", userId);
                    saveData.set("createdate", date);
                    saveData.set("modifier", userId);
                    saveData.set("modifydate", date);
                    doArr[i] = saveData;
                }
                SaveServiceHelper.save(doArr);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }


    /**
     * 获取维度值对
     */
    public static DynamicObject getDimPair(Long modelId, String dimtype) {
        // Loads the dimension object of the model's dimension with the given number from cache, or
        // returns null when the cache yields nothing.
        long dimId = MemberReader.getDimensionIdByNum(modelId, dimtype);

        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(new Long[]{dimId}, "bcm_dimension");
        // The map comes from a one-id request, so the first non-null value is that dimension.
        for (DynamicObject dynamicObject : dimMap.values()) {
            if (dynamicObject != null) {
                return dynamicObject;
            }
        }
        return null;
    }


    /**
     * Builds a map with getSuccess true and getData holding a JSON string of a list with one
     * balance record.
     */
    public static Map<String, Object> getGLReturn() {
        Map<String, Object> glMap = new HashMap<>();
        glMap.put("getSuccess", true);
        Map<String, Object> data = new HashMap<>();
        data.put("account", "1121");
        data.put("debitlocal", 100);
        data.put("creditlocal", 200);
        data.put("local", 100);
        data.put("for", 100);
        Map<String, Map<String, String>> assgrp = new HashMap<>(16);
        Map<String, String> member = new HashMap<>(16);
        member.put("number", "aaaaa");
        member.put("name", "bbbbb");
        assgrp.put("0005", member);
        data.put("assgrp", assgrp);
        List list = new ArrayList<>();
        list.add(data);
        try {
            glMap.put("getData", JSONUtils.toString(list));
            return glMap;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Parses an embedded JSON literal into a map on each call.
     */
    public static Map<String, Object>  getGLReportReturnData() {
        String glReturnData = "{\"dt\":{\"orgUnit1\":{\"162\":{\"rt\":1,\"dl\":[[{\"E7\":{\"v\":\"123\"},\"D7\":{\"t\":\"检测认证业务收入\"},\"C7\":{\"t\":\"6001.23\"},\"B7\":{\"t\":\"示例甲公司分部\"}},{\"E8\":{\"v\":\"123\"},\"D8\":{\"t\":\"代理业务负债\"},\"C8\":{\"t\":\"2314\"},\"B8\":{\"t\":\"示例乙集团\"}},{\"E9\":{\"v\":\"123\"},\"D9\":{\"t\":\"营业外收入_其他\"},\"C9\":{\"t\":\"6301.99\"},\"B9\":{\"t\":\"示例丙公司\"}},{\"B10\":{\"t\":\"示例甲公司\"},\"D10\":{\"t\":\"检测认证业务收入\"},\"C10\":{\"t\":\"6001.23\"},\"E10\":{\"v\":\"123\"}}]]}}}}";
        Map map1 = JSON.parseObject(glReturnData);
        return map1;
    }

    /**
     * Appends "called interface X, took N ms;" to the context's message map under a key of
     * organization, scheme and currency numbers plus "timeUser". Nothing is recorded without a
     * context or without a servicefailMsg map in it.
     */
    public static void addTimeUse(IIntegrateContext _ctx, Long startTime, String interfaceName) {
        // The end time is taken before the null checks, so the elapsed time covers only the
        // caller's work.
        Long endTime = System.currentTimeMillis();
        if (_ctx == null) {
            return;
        }
        Map<String, String> servicefailMsg = (Map<String, String>) _ctx.getCustomParam("servicefailMsg");
        if (servicefailMsg == null) {
            return;
        }
        String serviceSchemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2;
        String useStr = String.format(ResManager.loadKDString("调用接口:[%1$s],耗时[%2$s]毫秒;",
                "IntegrationNewServiceHelper_18",
                "fi-bcm-business"), interfaceName, endTime - startTime);

        String timeUserKey = serviceSchemeKey + "timeUser";
        // Messages accumulate on the same key. Example: two calls of 120 and 80 ms give two
        // messages joined back to back.
        servicefailMsg.put(timeUserKey, (servicefailMsg.get(timeUserKey) == null ? "" : servicefailMsg.get(timeUserKey)) + useStr);
    }

    /**
     * Builds "bookType@accountTable@orgView@reClass" from the row's source members; a missing
     * member becomes "null" and reClass defaults to "1". Example: book type "01", no account
     * table, view "V1", no reclass gives "01@null@V1@1".
     */
    public static String getMappedKey(MappedRow row) {
        String bookType = getSrcMember(row.getSrcMapped().get("AccountBookType"));
        String accountTable = getSrcMember(row.getSrcMapped().get("AccountTable"));
        String orgView = getSrcMember(row.getSrcMapped().get("OrgView"));
        String reClassParam = getSrcMember(row.getSrcMapped().get("ReClassParam"));
        // reClass is defaulted whether it is empty or the "null" placeholder from getSrcMember.
        if (StringUtils.isEmpty(reClassParam) || NULL.equals(reClassParam)) {
            reClassParam = "1";
        }
        return bookType + SPLIT + accountTable + SPLIT + orgView + SPLIT + reClassParam;
    }

    /**
     * Returns the NULL placeholder for a missing item or an empty number.
     */
    private static String getSrcMember(MappedSourceItem item) {
        if (item == null || kd.fi.bcm.fel.common.StringUtils.isEmpty(item.getNumber())) {
            return NULL;
        }
        return item.getNumber();
    }

    /**
     * @param defVals
     * @param dim
     * @param isSingleScene 是否只有一个场景，只有一个场景时才拿场景的默认值，否则返回全部默认值
     * @param _ctx
     * @return
     */
    public static List<MappedDefaultVal> getDefValue(List<MappedDefaultVal> defVals, String dim, boolean isSingleScene, IIntegrateContext _ctx) {
        // With several scenes every default is returned. With one scene only the first default
        // whose number equals the context's member of that dimension is kept; the list may then be
        // empty.
        if (!isSingleScene) {
            return defVals;
        }
        List<MappedDefaultVal> res = new ArrayList<>(16);
        String dimStr = null;
        // Only Entity, Scenario, Year, Period and Currency have a context member; other dimensions
        // return every default.
        if ("Entity".equals(dim)) {
            dimStr = _ctx.getOrg().p2;
        } else if ("Scenario".equals(dim)) {
            dimStr = _ctx.getScene().p2;
        } else if ("Year".equals(dim)) {
            dimStr = _ctx.getFy().p2;
        } else if ("Period".equals(dim)) {
            dimStr = _ctx.getPeriod().p2;
        } else if ("Currency".equals(dim)) {
            dimStr = _ctx.getCurrency().p2;
        }
        if (dimStr == null) {
            return defVals;
        }
        // break keeps at most one matching default.
        for (MappedDefaultVal defVal : defVals) {
            if (dimStr.equals(defVal.getNumber())) {
                // 只拿defVal与场景相同的 默认值
                res.add(defVal);
                break;
            }
        }
        return res;
    }

    /**
     * 判断方案的来源产品是否在给定产品中
     *
     * @param ctx
     * @param product
     * @return
     */
    public static boolean intSingleScene(IIntegrateContext ctx, String... product) {
        // Returns true when the scheme's source product number is one of the given products; a
        // missing scheme, or no scheme in the context, gives false.
        Pair<Long, String> schema = ctx.getSchema();
        if (schema == null) {
            return false;
        }
        // 根据引用方案，判断是那种产品
        DynamicObject object = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter[]{
                new QFilter("id", QCP.equals, schema.p1)});

        if (object == null) {
            return false;
        }
        for (String pro : product) {
            if (pro.equals(object.getString("issrc.number"))) {
                return true;
            }
        }
        return false;

    }


    /**
     * Position of dim in allDims by equals, or -1 when absent; dim must not be null.
     */
    public static int getIndexDim(String[] allDims, String dim) {

        for (int i = 0; i < allDims.length; i++) {
            if (dim.equals(allDims[i]))
                return i;
        }
        return -1;
    }

    /**
     * 这里应该是只会取一个，维度映射界面配置了多个也无所谓
     *
     * @param modelId 模型
     * @return null或dimNum
     */
    public static String getLockDim(Long modelId) {
        // Number of the model's lock dimension, or null when DataLockHelper reports 0.
        long lockDim = DataLockHelper.getLockDim(modelId);
        if (lockDim == 0) {
            return null;
        }
        return MemberReader.getDimensionNumById(lockDim);
    }


    /**
     * 多维度锁定查询
     * @param modelId  模型
     * @param sceneNum  场景成员编码
     * @param entity  主体成员编码
     * @param year  年度成员编码
     * @param period  期间成员编码
     * @param currency  币种成员编码
     * @param lockDimMems  锁定的维度成员对应
     * @param isExtend  是否扩展维度锁定
     * @return 第一个返回 锁定成功和失败标识，第二个参数返回 锁定信息集合
     */
    public static Pair<Boolean, List<Pair<String,String>>> getLockDim(Long modelId, String sceneNum, String entity, String year, String period, String currency, Map<String, String> lockDimMems, boolean isExtend) {

        // Reads the lock scope for the entity, scenario, year, period and currency numbers and
        // checks the given dimension members. isExtend selects the extended-dimension check; p1
        // tells whether it is locked and p2 carries the messages.
        MultiDimLockScope lockScope = MultiDimLockService.getInstance().queryMultiDimLockScopeByNumber(modelId, entity, sceneNum, year, period, currency);
        if (isExtend){
            return lockScope.isLockedForExtendDim(lockDimMems, null);
        }else {
            return lockScope.isLocked(lockDimMems);
        }


    }


    /**
     * 判断数据锁定
     *
     * @param dims         写入的维度
     * @param dimData      写入的维度数据
     * @param lockDim      锁定维度
     * @param warnRpt      外部警告
     * @param modelId      模型
     * @param sceneNum     场景
     * @param orgNum       主体
     * @param yearNum      年度
     * @param periodNum    期间
     * @param currencyNum  币别
     * @return true锁定不为空
     */
    public static boolean checkLock(String[] dims, String[] dimData, String lockDim,
                                    Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {

        // 获取模型的锁定维度
        List<String> lockDims = DataLockHelper.getLockDimNumbers(modelId);
        if (lockDims == null || lockDims.isEmpty()){
            return false;
        }
        Map<String, Integer> lockDimIndexs = new HashMap<>(16);
        // Keeps only the written dimensions that the model locks on, with their position in dims.
        for (int i = 0; i < dims.length; i++) {
            if (lockDims.contains(dims[i])){
                lockDimIndexs.put(dims[i], i);
            }
        }
        // None of the written dimensions is a lock dimension, so the data cannot be locked.
        if (lockDimIndexs.isEmpty()){
            return false;
        }
        Map<String, String> lockDimMems = new HashMap<>(16);
        for (Map.Entry<String, Integer> entry:lockDimIndexs.entrySet()){
            lockDimMems.put(entry.getKey(),dimData[entry.getValue()]);
        }

        // Each lock dimension takes its value from the same position in dimData, and the extended
        // check is used.
        return checkLock(lockDimMems, warnRpt, modelId, sceneNum, orgNum, yearNum,
                periodNum, currencyNum,true);
    }


    /**
     * 判断数据是否锁定，且获取写入原因
     *
     * @param lockDimMems 锁定的维度成员对应
     * @param warnRpt     外部提示
     * @param modelId     模型
     * @param sceneNum    场景成员编码
     * @param orgNum      主体成员编码
     * @param yearNum     年度成员编码
     * @param periodNum   期间成员编码
     * @param currencyNum 币种成员编码
     * @param isExtend  是否扩展维度锁定
     * @return
     */
    public static boolean checkLock(Map<String, String> lockDimMems,
                                     Map<String, String> warnRpt,
                                    Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum,
                                    boolean isExtend) {
    	
    	 // Queries the lock for the members, recording a warning when locked.
    	 Pair<Boolean, List<Pair<String,String>>> lock = getLockDim(modelId, sceneNum, orgNum, yearNum, periodNum, currencyNum,lockDimMems,isExtend);

        // A lock fills warnRpt through getLockMap before returning true.
        if (lock.p1) {
            getLockMap(warnRpt, lockDimMems, lock.p2);
            return true;
        }

        return false;
    }

    /**
     * 生成warnRpt
     *
     * @param warnRpt     外部提示
     * @param lockDimMems 锁定维度成员对应
     * @param msg         返回信息
     */
    private static void getLockMap(Map<String, String> warnRpt, Map<String, String> lockDimMems,
                            List<Pair<String, String>> msg) {
        // The key joins the member values sorted by dimension number with "_". Example:
        // {Account:1001, Product:P1} gives "1001_P1".
        String key = lockDimMems.entrySet().stream().sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.joining("_"));

        // The first message for a member combination is kept; later ones are skipped.
        if (warnRpt.containsKey(key)) {
            return;
        }
        StringBuilder sb = new StringBuilder(16);
        for (Pair<String, String> pair : msg) {
            sb.append(pair.p1).append(":").append(pair.p2).append(";");
        }
        warnRpt.put(key, sb.toString());
    }

    /**
     * 同上
     */
    public static boolean checkLock(SaveCommandInfo info, List<String> allDims, String[] saveDimNums,
                                    String lockDim, Map<String, String> warnRpt, Long modelId, String sceneNum, String orgNum, String yearNum, String periodNum, String currencyNum) {

        // Same flow as the array overload, but positions come from allDims, the non-extended check
        // is used, and a currency placeholder is resolved first.
        List<String> lockDims = DataLockHelper.getLockDimNumbers(modelId);
        if (lockDims == null || lockDims.isEmpty()){
            return false;
        }
        Map<String, Integer> lockDimIndexs = new HashMap<>(16);
        for (int i = 0; i < allDims.size(); i++) {
            if (lockDims.contains(allDims.get(i))){
                lockDimIndexs.put(allDims.get(i), i);
            }
        }
        if (lockDimIndexs.isEmpty()){
            return false;
        }
        Map<String, String> lockDimMems = new HashMap<>(16);
        for (  Map.Entry<String, Integer> entry:lockDimIndexs.entrySet()){
            lockDimMems.put(entry.getKey(),saveDimNums[entry.getValue()]);
        }

        // DC, EC or an empty currency cannot be checked, so the real currency of the written row
        // is found.
        currencyNum = getCurrncyNum(currencyNum, info, allDims, saveDimNums);

        return checkLock(lockDimMems, warnRpt, modelId, sceneNum, orgNum, yearNum,
                periodNum, currencyNum,false);

    }

    /**
     * 获取目标币别
     *
     * @param currencyNum 币别
     * @param info        save维度数据列表
     * @param allDims     维度列表
     * @param saveDimNums 维度数据列表
     * @return 币别
     */
    private static String getCurrncyNum(String currencyNum, SaveCommandInfo info,
                                        List<String> allDims, String[] saveDimNums) {
        // 由于币别要从输入维度或者锁定维度里面获取，故这里币别起码不能DC、EC、null
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)
                || StringUtils.isEmpty(currencyNum)) {
            // 先在目标维度中找币别
            int index = -1;
            // Looks for the currency among the written dimensions first.
            for (int i = 0; i < allDims.size(); i++) {
                if (DimTypesEnum.CURRENCY.getNumber().equals(allDims.get(i))) {
                    index = i;
                    break;
                }
            }
            // If currency is not a written dimension, the command's fixed dimensions are tried,
            // and the original value is returned if it is not there either.
            if (index == -1) {
                List<FixedDimension> fixedDimensions = info.getFixedDimensions();
                for (FixedDimension fixd : fixedDimensions) {
                    if (DimTypesEnum.CURRENCY.getNumber().equals(fixd.getName())) {
                        return fixd.getValue();
                    }
                }
                return currencyNum;
            }
            // The currency member written at the same position as the Currency dimension.
            return saveDimNums[index];
        }
        return currencyNum;
    }

    public static Map<String, String> getWarnRptFromCtx(IIntegrateContext _ctx) {
        Map<String, Map<String, String>> schemeServicesLockDim = (Map<String, Map<String, String>>) _ctx.getCustomParam("schemeServicesLockDim");
        if (schemeServicesLockDim == null) {
            return null;
        }
        // Looks up the lock warnings under the key of organization, scheme and currency numbers
        // plus "lockDim"; null when the context has no such map.
        String schemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2 + "lockDim";
        return schemeServicesLockDim.get(schemeKey);
    }

    public static Map<String, String> getWarnRptFromDiCtx(DIIIntegrateContext _ctx) {
        Map<String, Map<String, String>> schemeServicesLockDim = (Map<String, Map<String, String>>) _ctx.getCustomParam("schemeServicesLockDim");
        if (schemeServicesLockDim == null) {
            return null;
        }
        // Same key and lookup as getWarnRptFromCtx, for the DI context type.
        String schemeKey = _ctx.getOrg().p2 + _ctx.getSchema().p2 + _ctx.getCurrency().p2 + "lockDim";
        return schemeServicesLockDim.get(schemeKey);
    }

    /**
     * For each entry, stores the ";"-split message parts in a list held in an inner map under the
     * same key. Example: "k" -> "a;b;" gives "k" -> {"k" -> [a, b]}, since split drops trailing
     * empty parts.
     */
    public static Map<String, Map<String, List<String>>> getMsgMap(Map<String, String> map) {
        Map<String, Map<String, List<String>>> resMap = new HashMap<>(16);
        for (Map.Entry<String, String> m : map.entrySet()) {
            String Key = m.getKey();
            String[] splitValue = m.getValue().split(";");
            // 维度设置
            Map<String, List<String>> valueDim = resMap.computeIfAbsent(Key, e -> new HashMap<>(16));
            // 是锁定数据;是提交数据;
            List<String> valueNum = valueDim.computeIfAbsent(Key, e -> new ArrayList<>(16));
            valueNum.addAll(Arrays.asList(splitValue));
        }
        return resMap;
    }

    public static Map<Long, Map<String, Object>> getPubMap(Long schemeId, Long dimmapid) {
        Map<Long, Map<String, Object>> pubMap = new HashMap<>(16);
        // No enabled mapping set for the scheme's model means no public mappings at all.
        boolean enable = IntegrationUtil.checkMappingSetEnable(schemeId, 0L);
        if (!enable) {
            return pubMap;
        }
        QFilter filter = new QFilter("scheme", QCP.equals, schemeId);
        filter.and("mappedtype", QCP.equals, "1");
        // A given dimmapid replaces the whole filter, so the scheme and mappedtype conditions do
        // not apply then.
        if (dimmapid != null) {
            filter = new QFilter("id", QCP.equals, dimmapid);
        }
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "id, scheme, pubmappingid, isdimmaptargentry.tagdimension.number, isdimmapsrcentry.srcdimension", filter.toArray());
        for (DynamicObject obj : query) {
            // Only maps linked to a public mapping set are kept, keyed by that set's id; each
            // entry stores the map id, target dimension number and source dimension id. A later
            // row with the same public id overwrites an earlier one.
            if (obj.getLong("pubmappingid") != 0L) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("dimmapid", obj.getLong("id"));
                map.put("dimNumber", obj.getString("isdimmaptargentry.tagdimension.number"));
                map.put("srcDimId", obj.getLong("isdimmapsrcentry.srcdimension"));
                pubMap.put(obj.getLong("pubmappingid"), map);
            }
        }
        return pubMap;
    }

    /**
     * Builds, per source dimension number, an index from source member number to target member
     * number, using attribute fields named by attribute mapping rows. A source member whose
     * attribute value equals a target member number maps to that member. The result is empty when
     * the isAttrMappingConvert switch is off, pubMap is empty, or no attribute mapping exists.
     */
    public static Map<String, Map<String, String>> buildAttrExpandedMap(
            Map<Long, Map<String, Object>> pubMap, Map<Long, String> baseentMap, String modelNum) {

        // 返回格式: Map<srcDimNumber, Map<源成员编码, 目标成员编码>>
        Map<String, Map<String, String>> attrExpandedMap = new HashMap<>(16);

        // 收口点1：配置开关检查
        boolean isAttrMappingConvert = ConfigServiceHelper.getBoolParam(0L, "isAttrMappingConvert");
        if (!isAttrMappingConvert) {
            return attrExpandedMap;
        }

        if (pubMap.isEmpty()) {
            return attrExpandedMap;
        }

        // 第一步：查询所有引用了属性映射的单值映射条目，获取属性字段名（srcmembnumber）
        Map<Long, List<String>> attrFieldsByEntry = loadAttrFieldsByEntry(pubMap.keySet());
        // No attribute mapping references these public maps, so nothing is indexed.
        if (attrFieldsByEntry.isEmpty()) {
            return attrExpandedMap;
        }

        // 第二步：加载源维度实体类型映射
        Map<Long, String> srcDimEntityMap = loadSrcDimEntityMap(pubMap);

        // 第三步：根据属性字段名去源维度表中查询动态属性值，构建索引
        int queryParamSize = getQueryParamSize();

        for (Map.Entry<Long, List<String>> entry : attrFieldsByEntry.entrySet()) {
            // Rows whose pubattrid is not a key of pubMap are skipped.
            Map<String, Object> pubEntry = pubMap.get(entry.getKey());
            if (pubEntry == null) {
                continue;
            }
            String dimNumber = (String) pubEntry.get("dimNumber");
            Long srcDimId = (Long) pubEntry.get("srcDimId");
            // baseentMap gives the source dimension's number, which is the key of the outer result
            // map.
            String srcDimNumber = baseentMap.get(srcDimId);
            String entityType = srcDimEntityMap.get(srcDimId);

            // Without source dimension number, target dimension or source entity type, the fields
            // cannot be queried.
            if (srcDimNumber == null || dimNumber == null || StringUtils.isEmpty(entityType)) {
                continue;
            }

            // 收口点2：过滤实体上不存在的属性字段
            List<String> validFields = getValidFields(entityType, entry.getValue());
            if (validFields.isEmpty()) {
                continue;
            }

            // 收口点3：批量QFilter查询动态属性
            Map<String, String> reverseIndex = attrExpandedMap.computeIfAbsent(srcDimNumber, k -> new HashMap<>());

            // The index is filled in place; several public maps with the same source dimension
            // share one inner map.
            buildReverseIndex(entityType, dimNumber, modelNum, validFields, queryParamSize, reverseIndex);
        }

        return attrExpandedMap;
    }

    /**
     * 查询引用了指定公共映射的属性映射条目，
     * 仅保留目标为number的条目，返回 pubattrid -> 属性字段名（srcmembnumber）列表。
     */
    private static Map<Long, List<String>> loadAttrFieldsByEntry(Set<Long> pubEntryIds) {
        // The IN filter on pubattrid uses the given public map ids.
        Map<Long, List<String>> result = new HashMap<>(16);
        QFilter filter = new QFilter("pubattrid", "in", pubEntryIds);

        DynamicObject[] mappings = BusinessDataServiceHelper.load("bcm_issinglemap",
                "pubattrid,srcmembnumber,targmembnumber", new QFilter[]{filter});
        if (mappings == null || mappings.length == 0) {
            return result;
        }

        for (DynamicObject mapping : mappings) {
            // 只保留number字段的属性映射，过滤掉其他字段
            if (!"number".equals(mapping.getString("targmembnumber"))) {
                continue;
            }
            result.computeIfAbsent(mapping.getLong("pubattrid"), k -> new ArrayList<>()).add(mapping.getString("srcmembnumber"));
        }

        return result;
    }

    /**
     * 加载源维度实体类型映射：baseentId -> entityNumber
     */
    private static Map<Long, String> loadSrcDimEntityMap(Map<Long, Map<String, Object>> pubMap) {
        // Reads the entity number of each distinct source dimension id in pubMap from the
        // base-data list.
        Map<Long, String> result = new HashMap<>(16);
        Set<Long> srcDimIds = new HashSet<>(16);
        for (Map<String, Object> entry : pubMap.values()) {
            srcDimIds.add((Long) entry.get("srcDimId"));
        }
        if (srcDimIds.isEmpty()) {
            return result;
        }

        DynamicObjectCollection srcDims = QueryServiceHelper.query("bcm_isbaseentlist",
                "id,entitynumber",
                new QFilter[]{new QFilter("id", QCP.in, srcDimIds)});
        for (DynamicObject dim : srcDims) {
            result.put(dim.getLong("id"), dim.getString("entitynumber"));
        }
        return result;
    }

    /**
     * 收口点4：从BOS参数读取批量查询大小，默认5000
     */
    private static int getQueryParamSize() {
        // A blank parameter and an unparsable one both fall back to 5000, the latter with a
        // warning.
        String str = ConfigServiceHelper.getStringParam(0L, "queryParamSize");
        if (StringUtils.isNotEmpty(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                log.warn("QUERYPARAM_SIZE配置值非法: " + str + "，使用默认值" + defaultParamSize, e);
                return defaultParamSize;
            }
        }
        return defaultParamSize;
    }

    /**
     * 收口点2：过滤实体上不存在的属性字段。
     */
    private static List<String> getValidFields(String entityType, List<String> attrFields) {
        List<String> validFields = new ArrayList<>();
        // Keeps the fields that exist as properties on the entity; if the metadata lookup throws,
        // the error is logged and the fields kept so far are returned.
        try {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
            for (String field : attrFields) {
                if (mainEntityType.getProperty(field) != null) {
                    validFields.add(field);
                }
            }
        } catch (Exception e) {
            log.error("获取实体元数据失败: " + entityType, e);
        }
        return validFields;
    }

    /**
     * 收口点3：批量QFilter查询动态属性，构建索引：源成员编码 -> 属性值（目标成员编码）
     */
    private static void buildReverseIndex(String entityType, String dimNumber, String modelNum,
                                          List<String> validFields, int queryParamSize, Map<String, String> reverseIndex) {
        // Loads all members of the target dimension and queries the source entity for rows whose
        // attribute value is one of those member numbers, batch by batch. Example: target member
        // "A01" and a source row "S1" with the field value "A01" give S1 -> A01.
        Collection<IDNumberTreeNode> allNodes = MemberReader.getAllNodeByDimNum(dimNumber, modelNum);
        if (allNodes == null || allNodes.isEmpty()) {
            return;
        }

        // The target member numbers are the values searched for in each attribute field.
        List<String> memberNumbers = new ArrayList<>(allNodes.size());
        for (IDNumberTreeNode node : allNodes) {
            memberNumbers.add(node.getNumber());
        }

        for (String field : validFields) {
            // number字段不应该作为属性字段查询，过滤掉
            if ("number".equals(field)) {
                continue;
            }
            // Splits the numbers into batches of queryParamSize to keep each IN list bounded.
            // Example: 12000 numbers with size 5000 give batches of 5000, 5000 and 2000.
            for (int i = 0; i < memberNumbers.size(); i += queryParamSize) {
                int end = Math.min(i + queryParamSize, memberNumbers.size());
                List<String> batch = memberNumbers.subList(i, end);
                try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("buildReverseIndex", entityType,
                        "number," + field, // 只查询number和当前属性字段
                        new QFilter[]{new QFilter(field, "in", batch)}, null)) {
                    if (queryDataSet != null) {
                        while (queryDataSet.hasNext()) {
                            Row row = queryDataSet.next();
                            String attrValue = row.getString(field);
                            String number = row.getString("number");
                            // Rows with an empty number or attribute value are skipped, so no
                            // index entry has an empty key or value.
                            if (StringUtils.isNotEmpty(attrValue) && StringUtils.isNotEmpty(number)) {
                                // 同一成员编码保留首个属性值（putIfAbsent）
                                reverseIndex.putIfAbsent(number, attrValue);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 尝试通过属性映射找到匹配的目标成员
     *
     * @param attrExpandedMap 属性映射索引: Map<srcDimNumber, Map<源成员编码, 目标成员编码>>
     * @param srcMember       源数据中的成员编码
     * @param srcDim          源维度编码
     * @param targetDim       目标维度编码
     * @param modelNum        模型编码
     * @return 匹配到的目标成员编码，没有匹配返回null
     */
    public static String matchByAttrMapping(Map<String, Map<String, String>> attrExpandedMap,
                                            String srcMember, String srcDim, String targetDim, String modelNum) {
        // Finds the target member for a source member: first from the attribute index of the
        // source dimension, then by a case-insensitive member number lookup in the target
        // dimension. With no index for srcDim it returns null at once, without the fallback
        // lookup.
        Map<String, String> reverseIndex = attrExpandedMap.get(srcDim);
        if (reverseIndex == null || reverseIndex.isEmpty()) {
            return null;
        }

        // 直接返回属性映射结果
        String result = reverseIndex.get(srcMember);
        if (result != null) {
            return result;
        }

        // Fallback: a target member whose number equals srcMember, ignoring case.
        IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(modelNum, targetDim, srcMember);
        if (m != null) {
            return m.getNumber();
        }

        return null;
    }

    /**
     * 添加公共映射，并且替换dimmapid
     *
     * @param col
     */
    public static List<DynamicObject> addPubMapping(DynamicObject[] col, Map<Long, Map<String, Object>> pubMap) {

        // Merges public rows into the scheme's rows. Public rows get the scheme's dimension map id
        // and source dimension and are dropped when a row with the same key already exists. With
        // no public maps the array is returned as a list view.
        if (pubMap.size() == 0) {
            return Arrays.asList(col);
        }

        // 优先级->>1  收集需要新增的 ，过滤出公共数据
        Set<String> srcSet = new HashSet<>(16);
        Set<String> tarSet = new HashSet<>(16);
        List<DynamicObject> resList = new ArrayList<>(16);
        // The scheme's own rows are all kept and their keys recorded first, so they win over
        // public rows.
        for (DynamicObject dot : col) {
            if (dot.getLong("pubmappingid") == 0) {
                Long id = dot.getLong("dimmapid");
                srcSet.add(id + dot.getString("srcmembnumber"));
                tarSet.add(id + dot.getString("targmembnumber"));
                resList.add(dot);
            }
        }


        for (DynamicObject dot : col) {
            if (dot.getLong("pubmappingid") != 0) {
                // Every public row's pubmappingid must be in pubMap, since its entry is read
                // without a null check.
                Map<String, Object> map = pubMap.get(dot.getLong("pubmappingid"));
                String dimNumber = (String) map.get("dimNumber");
                Long dimmapid = (Long) map.get("dimmapid");
                Long srcDimId = (Long) map.get("srcDimId");
                // The public row is rewritten to look like a row of the scheme's dimension map,
                // and its first entry's source dimension is replaced.
                dot.set("dimmapid", dimmapid);
                dot.getDynamicObjectCollection("issinglemapentry").get(0).set("srcdim", srcDimId);

                // The four common dimensions dedupe by target number, others by source number,
                // both prefixed with the dimension map id.
                boolean is4Dim = checkIs4Dim(dimNumber);
                boolean isAdd = false;
                if (is4Dim) {
                    String key = dimmapid + dot.getString("targmembnumber");
                    // Set.add returning true means the key is new; it also records the key, so a
                    // second public row with the same key is dropped.
                    if (tarSet.add(key)) {
                        isAdd = true;
                    }
                } else {
                    String key = dimmapid + dot.getString("srcmembnumber");
                    if (srcSet.add(key)) {
                        isAdd = true;
                    }
                }

                if (isAdd) {
                    resList.add(dot);
                }
            }
        }

        return resList;
    }

    /**
     * 删除已不在映射集中的公共单值映射
     */
    public static void deleteSingMappingByAll() {

        // Removes public single-value rows (schemeid 0, pubmappingid > 0) whose public id is no
        // longer an entry of any mapping set. Nothing is deleted when no mapping set entries
        // exist.
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_bdmapping", "entryentity.id", null);
        Set<Long> ids = new HashSet<>(16);
        if (query == null || query.size() == 0) {
            return;
        }

        query.forEach(e -> {
            ids.add(e.getLong("entryentity.id"));
        });

        if (ids.size() > 0) {
            // All three filters must hold, so scheme-owned rows and rows of existing entries are
            // kept.
            QFilter qf1 = new QFilter("pubmappingid", QCP.large_than, 0L);
            QFilter qf2 = new QFilter("pubmappingid", QCP.not_in, ids);
            QFilter qf3 = new QFilter("schemeid", QCP.equals, 0L);
            DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{qf1, qf2, qf3});
        }
    }

    /**
     * 获取实体下所有的属性
     * @param entityNumber
     * @return
     */
    public static Map<String, String> getAttrMapByEntityNumber(String entityNumber) {
        // 从实体中获取所有字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Reads the runtime form metadata of the entity and maps each field control's key to its
        // localized name.
        String idByNumber = MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form);
        FormMetadata taskMeta = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = taskMeta.getItems();
        Map<String, String> attrMap = new HashMap<>(16);
        // Only field controls are taken; containers and other controls are skipped.
        for (ControlAp<?> controlAp : items) {
            if (controlAp instanceof FieldAp) {
                FieldAp fieldAp = (FieldAp) controlAp;
                attrMap.put(fieldAp.getKey(), fieldAp.getName().getLocaleValue());
            }
        }
        return attrMap;
    }

    /**
     * 获取组织在源期间的期末币别
     *
     * @param org
     * @param year
     * @param period
     * @return
     */
    public static Pair<Long, String> getRealCurrency(Long org, Long year, Long period, Long modelId) {

        QFilter modelQFilter = new QFilter("model", "=", modelId);
        // Reads the organization's currency for the year and period, then finds the currency
        // member with that number in the model; a missing member makes the id lookup fail.
        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgById(org, year, period);
        String curNum = orgCurrency.getString("currency.number");

        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{
                modelQFilter,
                new QFilter("number", "=", curNum)
        });
        Long curId = currency.getLong("id");
        curNum = currency.getString("number");
        return Pair.onePair(curId, curNum);
    }

    public static List<String> getTarLackDims(Long schemeId) {
        // Lists the target dimensions of the scheme's target-default dimension maps, then drops
        // Scenario, Year, Period, Entity, Currency and Process.
        QFilter qFilter = new QFilter("scheme", QCP.equals, schemeId);
        qFilter.and("mappedtype", QCP.equals, DimMappTypeEnum.TARGET_DEFAULT.getCode());
        DynamicObjectCollection tarLackDimMaps = QueryServiceHelper.query("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension.number,isdimmaptargentry.tagdimtype",
                qFilter.toArray());

        List<String> dimNums = new ArrayList<>(16);
        tarLackDimMaps.forEach(t -> {
            dimNums.add(t.getString("isdimmaptargentry.tagdimension.number"));
        });
        // 排除所有公共维度
        List<String> filterDimNum = Lists.newArrayList(DimEntityNumEnum.SCENARIO.getNumber(),
                DimEntityNumEnum.YEAR.getNumber(),
                DimEntityNumEnum.PERIOD.getNumber(),
                DimEntityNumEnum.ENTITY.getNumber(),
                DimEntityNumEnum.CURRENCY.getNumber(),
                DimEntityNumEnum.PROCESS.getNumber());
        // removeAll drops every occurrence, so a repeated common dimension is removed entirely.
        dimNums.removeAll(filterDimNum);
        return dimNums;
    }

    public static Map<String, String> clearModelData(CleanDataContext context) {
        return null;
    }

    /**
     * 构建笛卡尔积，每生成一个组合即交给消费者，消费者返回true时提前结束
     */
    public static <T> void buildDescartes(List<List<T>> items, Function<List<T>, Boolean> descartesConsumer) {
        // The same list is refilled for each combination and cleared after the consumer returns,
        // so a consumer that keeps a combination must copy it. Every inner list must be non-empty,
        // since the index is taken modulo its size.
        List<T> result = new ArrayList<>(items.size());
        // 步数
        int stepCount = 0;
        // 间隔
        int count;
        // stepCount acts as a mixed-radix counter and count ends as the product of the list sizes.
        // Example: [[a,b],[x,y,z]] gives count 6 and the combinations
        // (a,x),(b,x),(a,y),(b,y),(a,z),(b,z); an empty outer list yields one empty combination.
        do {
            // 大循环，表示笛卡尔积的组数
            count = 1;
            // 这里是个小的循环，用于解析每一个笛卡尔积对象
            for (List<T> itemList : items) {
                // 步数整除件 除以间隔=独特的数字
                int index = stepCount / count;
                // 对于最内测的循环，起始间隔count就是1，而步数从0开始，是不是每三个一循环
                // 0，0，0 0/1=0 0%3=0 list[0]
                // 1，1，1 1/1=1 1%3=1 list[1]
                // 2，2，2 2/1=2 2%3=2 list[2]
                // 3，0，0 3/1=3 3%3=0 list[0]
                // 4，1，1 4/1=4 4%3=1 list[1]
                // 5，2，2 5/1=5 5%3=2 list[2]
                // 6，0，0 6/1=6 6%3=0 list[0]
                // 继续循环......
                index %= itemList.size();
                result.add(itemList.get(index));
                // 递进
                count *= itemList.size();
            }
            // 将每个组合交给消费者处理
            if(descartesConsumer.apply(result)){
                return;
            }
            // Clearing here prepares the list for the next combination, after the consumer
            // declined to stop.
            result.clear();
        } while (++stepCount < count);
    }
}
