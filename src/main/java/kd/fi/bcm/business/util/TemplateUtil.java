/*
 * Moves templates, elimination templates, change cases, analysis helpers and adjustments between
 * catalogs, and works out which versioned template of a group applies to a given year and period.
 * It also loads TemplateModel objects through a local cache, then the app cache, then the
 * database, and writes each template's page and row/column member layout into the template member
 * tables. getCommitReportCount is the main pipeline: fillOrgAndCurrencyData seeds one
 * ReportEditStatus per organization, then permission and distribution filters run, getAllTemplates
 * and fillReportStatusToResult gather templates and existing reports, getRightTplIdByVersioned
 * narrows them to the applicable versions, and filterTemplateToResult adds the templates still to
 * be prepared. transferDynaObj2Model places member, property-value and permission-class lookups
 * into ThreadCache before converting rows into models, and removes them after the loop.
 */
package kd.fi.bcm.business.util;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections.CollectionUtils;

public class TemplateUtil {

    /**
     * Records the errors that saveTemplateMemberInfo, getCommitReportCount and
     * filterTemplateToResult catch and do not rethrow, and the debug traces around template
     * distribution.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateUtil.class);

	/**
	 * Number of row/column entries above which saveTemplateMemberInfo saves entries in chunks and
	 * writes the header with direct SQL. For example, 12001 entries give 12001 / 5000 = 2 with a
	 * remainder, so three chunks: [0,5000), [5000,10000) and [10000,12001).
	 */
	private static final int SAVESIZE = 5000;

    /**
     * Moves every common-type template in the model whose number is in the set, so all rows
     * sharing one of those numbers change catalog together. The saved ids are then removed from
     * the template model cache, so the next read rebuilds the model with the new catalog.
     */
    public static void moveReportTemplate(long model, Set<Object> reportNumbers, String newnodeId) {

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
        DynamicObject[] dos = BusinessDataServiceHelper
                .load("bcm_templateentity", "id,templatecatalog",
                        qfBuilder.toArray());
        List<Long> ids = new ArrayList<>(dos.length);
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
            ids.add(p.getLong("id"));
        });

        SaveServiceHelper.save(dos);
        TemplateServiceHelper.removeTemplateModelCacheByIds(model, ids.toArray());

    }

    /**
     * 移动核销模板
     * @param model 模型ID
     * @param reportNumbers 移动的核销模板编码集合
     * @param newnodeId 分类ID
     */
    public static void moveInvTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        // Matches elimination templates by billno rather than number. No template model cache is
        // cleared here; the operation log gets one line per loaded record.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("billno", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        DynamicObject[] dos = BusinessDataServiceHelper
                .load("bcm_invelimtemplate", "templatecatalog,name,billno", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);
        // 记录日志
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business");
        // Log lines are built from the rows that were actually loaded, so a billno with no
        // matching record produces no log line.
        List<String> opDesc = Arrays.asList(dos).stream()
            .map(d -> String.format(ResManager.loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business"),
                d.getString("billno") + " " + d.getString("name")))
            .collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invelimtemplate");
    }

    /**
     * 分析助手模板移动，在独立事务中保存并记录日志
     * @param model 模型
     * @param selectedRows 移动对象集合
     * @param newNodeId 目标分类ID
     */
    public static void moveAnalysisHelperTemplate(long model, ListSelectedRowCollection selectedRows,
                                                  String newNodeId) {
        // The model and target catalog are loaded before the transaction starts because both the
        // success and the failure log lines quote their number and name.
        Object[] reportIds = selectedRows.getPrimaryKeyValues();
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, model);
        qfBuilder.add("id", QCP.in, reportIds);
        DynamicObject modelObject = BusinessDataServiceHelper.loadSingle(model, "bcm_model");
        DynamicObject catalogObject = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(newNodeId), "bcm_anaysiscatalog");
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business");
        // requiresNew runs the load and save in their own transaction. On any exception it is
        // marked for rollback, a failure line is logged for each selected row, and the error is
        // rethrown as KDBizException carrying the exception text. The finally block always closes
        // the handle.
        TXHandle tx = TX.requiresNew();
        try {
            DynamicObject[] analysisHelper = BusinessDataServiceHelper
                    .load("bcm_analysishelper", "id,templatecatalog", qfBuilder.toArray());
            Arrays.stream(analysisHelper).forEach(p -> p.set("templatecatalog", newNodeId));
            SaveServiceHelper.save(analysisHelper);
            // One success line per selected row, taken from the selection rather than the loaded
            // objects, each naming the model, the row and the target catalog.
            List<String> opDesc = selectedRows.stream()
                    .map(selectedRow -> String
                            .format(ResManager.loadKDString("%1$s %2$s %3$s %4$s 移动到 %5$s %6$s 成功。",
                                    "TemplateUtil_3", "fi-bcm-business"), modelObject.getString("shownumber"),
                                    modelObject.getString("name"), selectedRow.getNumber(), selectedRow.getName(), catalogObject.getString("number"), catalogObject.getString("name")))
                    .collect(Collectors.toList());
            OperationLogUtil.batchWriteOperationLog(opName, opDesc, null, "bcm_analysishelper");
        } catch (Exception e) {
            tx.markRollback();
            List<String> opDesc = selectedRows.stream()
                    .map(selectedRow -> String
                            .format(ResManager.loadKDString("%1$s %2$s %3$s %4$s 移动到 %5$s %6$s 失败。",
                                    "TemplateUtil_4", "fi-bcm-business"), modelObject.getString("shownumber"),
                                    modelObject.getString("name"), selectedRow.getNumber(), selectedRow.getName(), catalogObject.getString("number"), catalogObject.getString("name")))
                    .collect(Collectors.toList());
            OperationLogUtil.batchWriteOperationLog(opName, opDesc, null, "bcm_analysishelper");
            throw new KDBizException(e.toString());
        } finally {
            if (tx != null) {
                tx.close();
            }
        }
    }

    /**
     * Same flow as moveInvTemplate, but change-case records are matched on their number field and
     * logged as number plus name.
     */
    public static void moveChangCaseTemplate(long model, Set<Object> reportNumbers, String newnodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("number", QCP.in, reportNumbers);
        qfBuilder.add("model", QCP.equals, model);
        DynamicObject[] dos = BusinessDataServiceHelper.load(
                "bcm_invchangecaseentity", "templatecatalog,name,number", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> {
            p.set("templatecatalog", newnodeId);
        });
        SaveServiceHelper.save(dos);
        // 记录日志
        String opName = ResManager.loadKDString("移动", "TemplateUtil_1", "fi-bcm-business");
        List<String> opDesc = Arrays.asList(dos).stream().map(
                        d -> String.format(ResManager.loadKDString("%1$s 移动成功", "TemplateUtil_0", "fi-bcm-business"),
                                d.getString("number") + " " + d.getString("name"))).
                collect(Collectors.toList());
        OperationLogUtil.batchWriteOperationLog(opName, opDesc, model, "bcm_invchangecaseentity");
    }

    /**
     * Thin alias for getTemplateModel, so results come from the same immutable cache.
     */
    public static TemplateModel getTempModel(Object id) {
        return TemplateUtil.getTemplateModel(id);
    }

    /**
     * Queries rows directly, with no cache, limited to fixed and dynamic templates. The type
     * values are compared as strings. Every version row with a matching number is returned, with
     * the fields the caller names in selProps.
     */
    public static DynamicObjectCollection getTempByNumber(Collection<String> tempNums, long modelId, String selProps) {

        QFilter modelQF = new QFilter("model", QCP.equals, modelId);
        QFilter numQF = new QFilter("number", QCP.in, tempNums);
        QFilter tmpTypeQF = new QFilter("templatetype", QCP.in, Lists.newArrayList(
                String.valueOf(TemplateTypeEnum.FIX.getType()),
                String.valueOf(TemplateTypeEnum.DYNA.getType())));
        return QueryServiceHelper.query("bcm_templateentity", selProps,
                new QFilter[]{modelQF, numQF, tmpTypeQF});

    }

    /**
     * True when any page dimension entry has the process dimension's number; an empty list gives
     * false.
     */
    public static boolean isProcessInPageDim(List<PageDimensionEntry> pageDimensionEntries) {
        List<String> list = new ArrayList<>();
        pageDimensionEntries.forEach(pageDimensionEntry -> {
            list.add(pageDimensionEntry.getDimension().getNumber());
        });
        return list.contains(DimTypesEnum.PROCESS.getNumber());
    }

    /**
     * Filters the collection in place so that only the highest versionnumber row of each template
     * number remains. For example, rows A v1, A v2 and B v1 leave A v2 and B v1. Property lookups
     * are cached in form2key2DTProps, so every row must have the same property layout.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().
                collect(Collectors.
                        groupingBy(e -> e.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e))));
        templateGroups.forEach(((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            } else {
                // Multiplying compareTo by -1 sorts in descending order, so index 0 holds the
                // highest version. List.sort is stable, so among equal versions the first one met
                // is kept.
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal(TemplateUtil.getDTProperty(form2key2DTProps,
                                "bcm_templateentity", "versionnumber", o1)).compareTo(o2.getBigDecimal(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "versionnumber", o2)));
                    }
                });
                passes.add(tmpList.get(0).getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", tmpList.get(0))));
            }
        }));

        // Rows are removed by id, so a second row with a kept id is kept as well.
        templateColls.removeIf(t -> {
            if (!passes.contains(t.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)))) {
                return true;
            }
            return false;
        });

    }

    //获取模板分类及其下级分类中的模板id
    public static List<Long> getTemplateIds(Long modelId, Long templatecatalogId) {
        // An unknown catalog id returns an empty list rather than throwing.
        DynamicObject cataLog = QueryServiceHelper.queryOne("bcm_templatecatalog", "longnumber", new QFilter[]{new QFilter("id", QCP.equals, templatecatalogId)});

        if (cataLog == null) {
            return new ArrayList<>();
        }

        QFBuilder qf = new QFBuilder("model", QCP.equals, modelId);
        // The trailing dot makes the pattern match descendants only. For catalog 01 it matches
        // 01.02 and 01.02.03 but not 010, and the equals branch adds the catalog itself.
        qf.add("longnumber", QCP.like, cataLog.getString("longnumber") + ".%");
        qf.or("longnumber", QCP.equals, cataLog.getString("longnumber"));

        Set<Long> cataLogIds = QueryServiceHelper.query("bcm_templatecatalog", "id", qf.toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

        // This query filters only by catalog, so every template row in those catalogs is returned,
        // including all versions.
        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("templatecatalog", QCP.in, cataLogIds).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Returns the ids of all templates sharing the given template's group, which includes the
     * template itself. An unknown id gives an empty list.
     */
    public static List<Long> getTemplateIds(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "group", new QFilter[]{new QFilter("id", QCP.equals, templateId)});

        if (template == null) {
            return new ArrayList<>();
        }

        return QueryServiceHelper.query("bcm_templateentity", "id", new QFBuilder("group", QCP.equals, template.getLong("group")).toArray()).stream().map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * If several rows share a number, the one met last in query order wins, because put
     * overwrites.
     */
    public static Map<String, Long> getTemplateNumbersByIds(Set<Long> templateIds) {
        Map<String, Long> number2Id = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,number", new QFBuilder("id", QCP.in, templateIds).toArray()).
                forEach(dy -> number2Id.put(dy.getString("number"), dy.getLong("id")));
        return number2Id;
    }


    /**
     * Collects the template reference of each report whose template number is a key of number2Id.
     * The result holds the value of each report's template property, not report ids.
     */
    public static Set<Long> getExistReportIds(DynamicObjectCollection reportColls,
                                              Map<String, Long> number2Id) {
        Set<Long> existReport = new HashSet();
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        reportColls.forEach(rpt -> {
            String number = rpt.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "template.number", rpt));
            Long id = number2Id.get(number);
            if (id != null) {
                existReport.add(rpt.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_reportentity", "template", rpt)));
                number2Id.remove(id);
            }
        });

        return existReport;

    }

    /**
     * Memoizes the property resolved for a (form, key) pair in a table the caller owns, so
     * repeated getString/getLong calls skip the name lookup. The first object seen decides the
     * property, so callers clear the table before reading rows from a query with a different field
     * list.
     */
    public static IDataEntityProperty getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form, String key, DynamicObject obj) {
        IDataEntityProperty property = form2key2DTProps.get(form, key);
        if (property == null) {
            property = obj.getDataEntityType().getProperties().get(key);
            form2key2DTProps.put(form, key, property);
        }
        return property;
    }

    /**
     * 获取当前版本日期可使用的生效中或者已失效的模板组对应的版本模板
     * @param modelId
     * @param yearId
     * @param periodId
     * @param templateIds
     * @param includeEnable
     * @return group_orginTemplateId -> effictiveTemplateId
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId,
                                                           Long yearId,
                                                           Long periodId,
                                                           Set<Long> templateIds,
                                                           boolean includeEnable) {
        // The year and period become a first and last date. When either date cannot be resolved,
        // an empty map is returned.
        Map<Long, Long> source2Right = new HashMap<>();
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        String yearNum=MemberReader.findMemberById(modelId,"bcm_fymembertree",yearId).getNumber();
        Date firstDate = EntityVersioningUtil.getFilterDayNew(true,modelId, yearNum, periodDo);
        Date lastDate =  EntityVersioningUtil.getFilterDayNew(false,modelId,yearNum, periodDo);
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        //group-> sourceTemp
        Map<Long, Long> group2SourceId = new HashMap<>();
        // Maps each group to the input id. If two input ids share a group, the later one
        // overwrites the earlier, and only that one appears as a key in the result.
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).
                forEach(t -> group2SourceId.put(t.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "group", t)), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", QCP.in, group2SourceId.keySet());
        // Without includeEnable only versions with status "1" are considered.
        if (!includeEnable) {
            builder.add("status", QCP.equals, "1");
        }
        // Cleared because the next query returns rows with a different field set, and properties
        // cached for the first query must not be reused for them.
        form2key2DTProps.clear();
        // Rows are ordered by group and then versionnumber. When several dated versions of a group
        // fall in range, the later put wins, so the highest matching version is the one kept for
        // the source id.
        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                "id,group,effectivedate, expiringdate,versionnumber", builder.toArray(), "group, versionnumber").stream()
                .collect(Collectors.groupingBy(e ->
                                e.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "group", e))));
        templateGroups.forEach(((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Long id = t.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t));
                Date effectivedate = t.getDate(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "effectivedate", t));
                // An undated version maps to itself, keyed by its own id rather than the source
                // id. For example, source 10 in a group with dated version 11 in range and undated
                // version 12 gives {10→11, 12→12}.
                if (effectivedate == null) {
                    // 对于未配置的默认可以使用
                    source2Right.put(id, id);
                } else {
                    // A dated version is kept only when TemplateStartPeriodUtil confirms it falls
                    // in the window between firstDate and lastDate for this period.
                    if (TemplateStartPeriodUtil.isRangeForStartPeriod(modelId, firstDate, lastDate, t, periodDo, null)) {
                        //对于配置的 只有符合版本的可以使用
                        source2Right.put(group2SourceId.get(group), t.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", t)));
                    }
                }
            }
        }));
        return source2Right;
    }

    /**
     * Batch form of getRightTplIdByVersioned. Row key is the period id, column key is the source
     * id (or the version's own id when it is undated), and the value is the chosen version id. The
     * template query runs once, and the date window is computed per period from the model object.
     */
    public static Table<Long, Long, Long> getRightTplIdByVBatchPeriod(Long modelId,
                                                           Long yearId,
                                                           Collection<Long> periodIds,
                                                           Collection<Long> templateIds,
                                                           boolean includeEnable) {
        Table<Long, Long, Long> source2Right = HashBasedTable.create();
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        Map<Long, Long> group2SourceId = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).
                forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));
        QFBuilder builder = new QFBuilder("group", QCP.in, group2SourceId.keySet());
        if (!includeEnable) {
            builder.add("status", QCP.equals, "1");
        }
        Map<Long, List<DynamicObject>>  templateGroups = QueryServiceHelper.query("bcm_templateentity",
                        "id, group, effectivedate, expiringdate,versionnumber", builder.toArray(), "group, versionnumber").stream()
                .collect(Collectors.groupingBy(e -> e.getLong("group")));
        DynamicObject[] periodDos = EntityVersioningUtil.getSPeriods(periodIds);
        String yearNum=MemberReader.findMemberById(modelId,"bcm_fymembertree",yearId).getNumber();
        for (DynamicObject periodDo : periodDos) {
            Date firstDate = EntityVersioningUtil.getFilterDayNew(true,modelDo, yearNum, periodDo);
            Date lastDate =  EntityVersioningUtil.getFilterDayNew(false,modelDo,yearNum, periodDo);
            // A period with no resolvable window is skipped and has no row in the table.
            if (firstDate == null || lastDate == null) {
                continue;
            }
            templateGroups.forEach(((group, tpls) -> {
                for (DynamicObject t : tpls) {
                    Long id = t.getLong("id");
                    Date effectivedate = t.getDate("effectivedate");
                    if (effectivedate == null) {
                        // 对于未配置的默认可以使用
                        source2Right.put(periodDo.getLong("id"), id, id);
                    } else {
                        if (TemplateStartPeriodUtil.isRangeForStartPeriod(modelId, firstDate, lastDate, t, periodDo, null)) {
                            //对于配置的 只有符合版本的可以使用
                            source2Right.put(periodDo.getLong("id"), group2SourceId.get(group), t.getLong("id"));
                        }
                    }
                }
            }));
        }
        return source2Right;
    }

    /**
     * Shortcut that considers only enabled versions (status "1").
     */
    public static Map<Long,Long> getRightTplIdByVersioned(Long modelId,
                                                           Long yearId,
                                                           Long periodId,
                                                           Set<Long> templateIds) {
        return getRightTplIdByVersioned( modelId,  yearId,  periodId, templateIds, false );
    }

    /**
     * Maps each input id to every enabled version row of its group, ordered by versionnumber. No
     * date filtering is applied. If two inputs share a group, only the one put last becomes a key.
     */
    public static Map<Long, List<DynamicObject>> getAllInPeriodTmpl(Set<Long> templateIds) {
        //group-> sourceTemp
        Map<Long, Long> group2SourceId = new HashMap<>();

        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFBuilder("id", QCP.in, templateIds).toArray()).
                forEach(t -> group2SourceId.put(t.getLong("group"), t.getLong("id")));

        Map<Long, List<DynamicObject>> templateGroups = QueryServiceHelper.query("bcm_templateentity",
                        "id, group, effectivedate, expiringdate,versionnumber",
                        new QFBuilder("group", QCP.in, group2SourceId.keySet()).add("status", QCP.equals, "1").toArray(), "group, versionnumber").stream().
               collect(Collectors.groupingBy(e ->  e.getLong("group")));

        Map<Long, List<DynamicObject>> srctempGroups = new HashMap<>(16);
        for (Map.Entry<Long,List<DynamicObject>> entry : templateGroups.entrySet()){
               srctempGroups.put(group2SourceId.get(entry.getKey()), entry.getValue());
        }

        return srctempGroups;
    }

    /**
     * Builds an id to name map. Ids that are not found are simply absent.
     */
    public static Map<Long, String> batchFindTemplateNameByIds(List<Long> templateIds) {
        Map<Long, String> id2NameMap = new HashMap<>();
        QueryServiceHelper.query("bcm_templateentity",
                "id,name", new QFBuilder("id", QCP.in, templateIds).toArray()).forEach(dy -> {
                    id2NameMap.put(dy.getLong("id"), dy.getString("name"));
               });
        return id2NameMap;
    }

    public static void addFilterForUserAuth(Set<Long> tempIds, Long modelId, Long userId) {
        // 暂未启用用户权限过滤
    }

    public static void setUserAuth(Long modelId, Long userId, Set<String> hasAuthTmpNums,
                                   Set<String> notHasAuthTmpNums,
                                   QFilter qf) {
        // 暂未启用用户权限过滤
    }

    public static void setGroupAuth(Long modelId, Long userId, Set<String> groupHasAuthTempNums
            , Set<String> groupNotHasAuthTempNums, QFilter qf) {
        // 暂未启用用户组权限过滤
    }

    /**
     * 根据条件判读是否过滤
     *
     * @return
     */
    public static boolean isFilter(String tempNum, boolean isdefaulthasauth,
                                   Set<String> notHasAuthTmpNums, Set<String> groupNotHasAuthTempNums, Set<String> allTempNums) {
        // When the template grants access by default, it is filtered only if the user or a group
        // explicitly lacks access. Otherwise it is also filtered when no user or group entry
        // mentions it at all; for example, with the default off and tempNum missing from
        // allTempNums, the result is true.
        if (isdefaulthasauth) {
            if (notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum)) {
                return true;
            }
        } else {
            if (notHasAuthTmpNums.contains(tempNum) || groupNotHasAuthTempNums.contains(tempNum) || !allTempNums.contains(tempNum)) {
                return true;
            }
        }
        return false;
    }

    public static void addFilterForUserAuth(QFilter qFilter, Long modelId, Long userId) {
        // 暂未启用用户权限范围过滤
    }

    /**
     * 添加模板组织分发过滤条件
     *
     * @param qFilter
     * @param modelId
     * @param orgId
     */
    public static void addFilterForOrgDis(QFilter qFilter, Long modelId, Long orgId) {
        // ANDs an id restriction onto the caller's filter, limiting it to the templates
        // distributed to this organization.
        Set<Long> tempIds = getTempDisOrgs(modelId, orgId);
        qFilter.and(new QFilter("id", "in", tempIds));
    }

    /**
     * 返回组织分发对应的模板
     *
     * @param modelId 模型id
     * @param orgId   组织id
     * @return
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId) {
        return TemplateDistributionOrgUtil.getDisTemplateByOrg(modelId, orgId);
    }

    /**
     * 返回组织分发对应的模板
     *
     * @param modelId 模型id
     * @param orgId   组织id
     * @return
     */
    public static Set<Long> getTempDisOrgs(Long modelId, Long orgId, boolean includeSameNumOrg) {
        // With includeSameNumOrg, templates count if they are distributed to any entity member
        // that shares the organization's number, such as other tree nodes carrying the same
        // number. An unknown organization gives an empty set.
        if (includeSameNumOrg == false) {
            return getTempDisOrgs(modelId, orgId);
        }
        Set<Long> tempIds = new HashSet<>(16);
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            QFBuilder builder = new QFBuilder("model", "=", modelId);
            builder.add("number", "=", treeNode.getNumber());
            DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id", builder.toArray());

            Set<Long> orgIds = orgs.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            Map<Long, Set<Long>> temp2OrgIds = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId);

            // Scans the model's whole template to organization distribution map, checking every
            // same-number member against each template's organization set.
            for (Map.Entry<Long, Set<Long>> tOrgEntry : temp2OrgIds.entrySet()) {
                for (Long id : orgIds) {
                    if (tOrgEntry.getValue().contains(id)) {
                        tempIds.add(tOrgEntry.getKey());
                    }
                }
            }
        }
        return tempIds;
    }

    /**
     * 获取编码以及是否默认有权限
     * @param groups
     * @return
     */
    public static Map<String, Boolean> getMaxVersionDefault(Set<Long> groups) {
        QFilter qFilter = new QFilter("group", QCP.in, groups);
        qFilter.and(new QFilter("status",QCP.equals, "1"));
        // The sort is number descending, then versionnumber ascending, so the last put for each
        // number comes from its highest enabled version. That version's isdefaulthasauth is the
        // value kept.
        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity", "number,isdefaulthasauth", new QFilter[]{qFilter}, "number desc,versionnumber asc");
        Map<String, Boolean> numAndDefault = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(temps)) {
            numAndDefault = new HashMap<>(temps.size());
            for (DynamicObject temp : temps) {
                numAndDefault.put(temp.getString("number"), temp.getBoolean("isdefaulthasauth"));
            }
        }
        return numAndDefault;
    }


    /**
     * 判断模板模板表样维度是否都是RC维度
     * @param templateModel
     * @return
     */
    public static boolean isAllDimInRC(TemplateModel templateModel) {
        // True only when the template has no viewpoint, page, page-property or filter dimensions,
        // so every dimension sits on rows or columns.
        return   templateModel.getViewPointDimensionEntries().size() == 0
                && templateModel.getPageDimensionEntries().size() == 0
                && templateModel.getPagePropEntries().size() == 0
                && templateModel.getFilterDimensionEntries().size()==0;
    }

    /**
     * Works out, for each template number, whether it is filtered: user and group access sets are
     * merged into allTempNums, and each number's default-access flag is taken from its highest
     * enabled version. Numbers with no enabled version in their group get no entry in the result.
     */
    public static Map<String, Boolean> getIsFilterMap(Collection<TemplateModel> templates, Long modelId, Long userId){
        List<String> tempNums = templates.stream().map(t ->t.getNumber()).collect(Collectors.toList());
        QFilter qf= new QFilter("template.number", "in",tempNums);
        QFilter groupQf = new QFilter("template.number", "in",tempNums);

        Set<String> hasAuthTmpNums = new HashSet<>(16);
        Set<String> notHasAuthTmpNums = new HashSet<>(16);
        setUserAuth(modelId,userId,hasAuthTmpNums,notHasAuthTmpNums,qf);
        Set<String> groupHasAuthTempNums = new HashSet<>(16);
        Set<String> groupNotHasAuthTempNums = new HashSet<>(16);
        setGroupAuth(modelId,userId,groupHasAuthTempNums,groupNotHasAuthTempNums,groupQf);

        Set<String> allTempNums = new HashSet<>(hasAuthTmpNums);
        allTempNums.addAll(notHasAuthTmpNums);
        allTempNums.addAll(groupHasAuthTempNums);
        allTempNums.addAll(groupNotHasAuthTempNums);

        Set<Long> groups = templates.stream().map(t -> t.getGroup()).collect(Collectors.toSet());

        Map<String, Boolean> maxVersionDefault = getMaxVersionDefault(groups);
        Map<String, Boolean> result =  Maps.newHashMap();

        tempNums.forEach(n -> {
            if(maxVersionDefault.get(n) != null) {
                boolean isDefaultHasAuth = maxVersionDefault.get(n);
                boolean isFilter = TemplateUtil.isFilter(n, isDefaultHasAuth, notHasAuthTmpNums,
                        groupNotHasAuthTempNums, allTempNums);
                result.put(n, isFilter);
            }
        });

        return  result;
    }

    public static PositionInfo getPositionInfo(SpreadManager spmodel,int r ,int c) {
        PositionInfo base = null;
        // xy2Pos takes the column first. The cell address becomes a single-cell range such as
        // B3:B3, and the first area containing it is returned; null means the cell is outside
        // every area. When areas overlap, the set's iteration order decides which one is returned.
        String position = ExcelUtils.xy2Pos(c, r);
        Iterator<PositionInfo> it = spmodel.getAreaManager().getPostionInfoSet().iterator();
        while (it.hasNext()) {
            PositionInfo positionInfo = it.next();
            String spreadArea = positionInfo.getAreaRange();
            if (SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {
                base = positionInfo;
                break;
            }
        }
        return base;
    }

    public static boolean isExtEntity(SpreadManager spmodel, int r, int c) {
        PositionInfo po = getPositionInfo(spmodel, r, c);
        if(po != null) {
            // The header row is one less than the row pos2Y gives for the area's top-left cell. A
            // negative value means there is no row above the area, and the method returns false.
            int headrow = ExcelUtils.pos2Y(po.getAreaRange().split(":")[0]) - 1;
            if(headrow >= 0) {
                // A cell counts as an extended entity column when the header cell on sheet 0 in
                // the same column carries the entity dimension number as its ext_col user object.
                return DimTypesEnum.ENTITY.getNumber().equals(spmodel.getBook().getSheet(0).getCell(headrow, c).getUserObject("ext_col"));
            }
        }
        return false;
    }

    /**
     * 更新层级成员信息
     * @param templateIds
     */
    public static void updateTemplateMemberInfos(Collection<Long> templateIds) {
       // Each template is submitted as a separate task to the update thread pool, and the method
       // returns without waiting. Failures inside a task are logged by saveTemplateMemberInfo
       // rather than propagated.
       for (Long id : templateIds) {
           ThreadPoolService.runInUpdateTemplateLinkInfoThread(()-> {
               TemplateModel template = TemplateUtil.getTempModel(id);
               SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
               saveTemplateMemberInfo(template, sm);
           });
       }
    }

    /**
     * 保存模板层级成员信息
     * @param template
     * @param sm
     */
    public static void saveTemplateMemberInfo(TemplateModel template, SpreadManager sm) {
        // All exceptions are caught and logged with the template number, so callers never see a
        // failure. The early returns skip templates not saved by dimension, templates without area
        // ranges, templates that are neither fixed nor dynamic, and sheets with no unextended
        // area.
        try {
            if (!template.isSaveByDim()) {
                return;
            }
            if (template.getAreaRangeEntries().isEmpty()) {
                return;
            }
            int type = template.getTemplateType();
            if (type != TemplateTypeEnum.FIX.getType() && type != TemplateTypeEnum.DYNA.getType()) {
                return;
            }
            PositionInfo positionInfo = sm.getFirstUnExtendInfo();
            if (positionInfo == null) {
                return;
            }
            long templateId = template.getId();
            QFilter filter = new QFilter("template", QCP.equals, templateId);
            // Loads the single member record for the template. If none exists, a new one gets a
            // freshly generated global id, and isNew selects insert instead of update in the
            // large-data path.
            DynamicObject memberInfo = BusinessDataServiceHelper.loadSingle("bcm_templatemember",
                    "memberInfoId,pageviewdim,pageviewmember,rowcolinfo,rowcolinfo.dimension,rowcolinfo.member,rowcolinfo.isfloat",
                    filter.toArray());
            boolean isNew = false;
            if (memberInfo == null) {
                memberInfo = BusinessDataServiceHelper.newDynamicObject("bcm_templatemember");
                memberInfo.set("modelid", template.getModelId());
                memberInfo.set("template", templateId);
                memberInfo.set("id", GlobalIdUtil.genGlobalLongId());
                isNew = true;
            }
            long memberInfoId = memberInfo.getLong("id");
            // Layout format: viewpoint dimensions add "D|" and one member "M|". Page dimensions
            // join their members with "@", appending "#scope" unless the scope is 10. For example,
            // viewpoint Y=Y1 and page E with members A (scope 10) and B (scope 20) give dims "Y|E"
            // and members "Y1|A@B#20".
            StringBuilder pageViewDim = new StringBuilder(),
                    pageViewMember = new StringBuilder();
            // 保存表单维度和表单维度成员
            template.getViewPointDimensionEntries().forEach(e ->{
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                pageViewMember.append(e.getMember().getNumber()).append("|");
            });
            template.getPageDimensionEntries().forEach(e ->{
                pageViewDim.append(e.getDimension().getNumber()).append("|");
                List<Member> members = e.getMembers();
                if (members.isEmpty()) {
                    // With no members, "null@" is written so the deleteCharAt below leaves "null"
                    // in that slot. With members, the same deleteCharAt removes the trailing "@".
                    pageViewMember.append("null@");
                }
                members.forEach(m -> {
                    if (m.getScope() != 10) {
                        pageViewMember.append(m.getNumber()).append("#").append(m.getScope());
                    } else {
                        pageViewMember.append(m.getNumber());
                    }
                    pageViewMember.append("@");
                });
                pageViewMember.deleteCharAt(pageViewMember.length() - 1);
                pageViewMember.append("|");
            });

            //更新表单维度和表单维度成员
            String dimString = pageViewDim.length() == 0 ? null : pageViewDim.substring(0,pageViewDim.length() - 1);
            String member = pageViewMember.length() == 0 ? null : pageViewMember.substring(0,pageViewMember.length() - 1);
            memberInfo.set("pageviewdim", dimString);
            memberInfo.set("pageviewmember", member);
            Object[] param;
            // Two parameter shapes: the insert order (id, model, template, dims, members) and the
            // update order (dims, members, id). Only the chunked path uses them.
            if (isNew){
                param = new Object[]{
                        memberInfoId,
                        template.getModelId(),
                        templateId,
                        dimString,
                        member
                };
            } else {
                param = new Object[]{
                        dimString,
                        member,
                        memberInfoId
                };
            }
            // Entries are rebuilt from the sheet on every save, so old rows of this record are
            // replaced rather than merged.
            DynamicObjectCollection entrys = memberInfo.getDynamicObjectCollection("rowcolinfo");
            entrys.clear();
            StringBuilder rowColDim = new StringBuilder();
            // Row and column dimensions come from the area range matching the first unextended
            // position, rows first and then columns, joined by "|".
            for (AreaRangeEntry rangeEntry : template.getAreaRangeEntries()) {
                if (rangeEntry.getAreaRange().equals(positionInfo.getAreaRange())) {
                    rangeEntry.getRowDimEntries().forEach(row ->
                            rowColDim.append(row.getDimension().getNumber()).append("|"));

                    rangeEntry.getColDimEntries().forEach(col ->
                            rowColDim.append(col.getDimension().getNumber()).append("|"));
                    break;
                }
            }

            // Needs at least one row or column dimension in the matched area; otherwise substring
            // gets -1, throws, and the outer catch logs the error.
            String dim = rowColDim.substring(0, rowColDim.length() - 1);
            List<String> members = new ArrayList<>(10);
            Sheet sheet = sm.getBook().getSheet(0);
            StringBuilder temp = new StringBuilder();
            // Each data-domain cell with KEY_DIM_FLAG gives one string of its members joined by
            // "#". The shared builder is reset for every cell.
            sheet.iteratorCells((c) -> {
                if (!c.isMdDataDomain() || c.getUserObject("KEY_DIM_FLAG") == null) {
                    return;
                }
                temp.setLength(0);
                List<DimMember> dimMembers = (List<DimMember>) c.getUserObject("KEY_DIM_FLAG");
                dimMembers.forEach(m ->{
                    temp.append(m).append("#");
                });
                members.add(temp.substring(0, temp.length() -1));
            });

            // One entry per tagged cell. Every entry carries the same dimension string and a newly
            // generated id.
            members.forEach(m -> {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("member", m);
            });

            // A dynamic template also gets one extra float-marked entry with the dimension string
            // and no member.
            if (type == TemplateTypeEnum.DYNA.getType()) {
                DynamicObject entry = entrys.addNew();
                entry.set("id", GlobalIdUtil.genGlobalLongId());
                entry.set("dimension", dim);
                entry.set("isfloat", 1);
            }

            // Large-data path: old child rows are deleted by header id, each chunk is saved by
            // BusinessDataWriter, and the saved rows are then linked to the header through
            // updateFid. Finally the header row is inserted or updated with direct SQL. At or
            // below SAVESIZE the whole record and its entries are saved in one writer call.
            if (entrys.size() > SAVESIZE) {
                int start = 0,
                        end = SAVESIZE;
                int part = entrys.size() / SAVESIZE;
                if (entrys.size() % SAVESIZE != 0) {
                    part++;
                }
                deleteOldEntry(memberInfoId);
                for (int i = 0; i < part; i++) {
                    // Clamps the last chunk's end to the entry count.
                    if (end > entrys.size()) {
                        end = entrys.size();
                    }
                    List<DynamicObject> saveList = entrys.subList(start, end);
                    BusinessDataWriter.save(entrys.getDynamicObjectType(), saveList.toArray(new DynamicObject[0]));
                    List<Object[]> params = new ArrayList<>(SAVESIZE);
                    saveList.forEach(obj -> {
                        Object[] p = new Object[2];
                        p[0] = memberInfoId;
                        p[1] = obj.getLong("id");
                        params.add(p);
                    });
                    // Sets fid to the header id on every row just saved in this chunk, tying the
                    // child rows to the record.
                    updateFid(params);
                    start += SAVESIZE;
                    end += SAVESIZE;
                }
                // The header is written only after all chunks. In this path memberInfo itself is
                // never saved, so the page dims and members set at the lines above reach the
                // database only through param.
                if (isNew) {
                    saveMemberInfo(param);
                } else {
                    updateMemberInfo(param);
                }
            } else {
                BusinessDataWriter.save(memberInfo.getDataEntityType(), new Object[]{memberInfo});
            }
        }catch (Exception e){
            log.error("TemplateUtil-saveTemplateMemberInfo: " + template.getNumber(), e);
        }
    }

    /**
     * 更新fid
     * @param params
     */
    private static void updateFid(List<Object[]> params) {
        // Each parameter pair is (header id, entry id). A null or empty list skips the database
        // call.
        String updateSql = "update t_bcm_template_areamember set fid = ? where fentryid = ?";
        if (params != null && params.size() > 0) {
            DB.executeBatch(DBRoute.of("bcm"), updateSql, params);
        }
    }

    /**
     * 清除大数据量子表旧数据
     * @param fid
     */
    private static void deleteOldEntry(Long fid) {
        // Removes every area-member row of the given header id before the chunked save writes new
        // ones.
        String deleteSql = "delete from t_bcm_template_areamember where fid = " + fid;
        DB.execute(DBRoute.of("bcm"), deleteSql);
    }

    /**
     * 新增模板主表
     * @param param
     */
    private static void saveMemberInfo(Object[] param) {
        // Parameter order must match the column list: id, model id, template id, page dims, page
        // members.
        String sql = "insert into t_bcm_template_basemember "
                + "(fid,fmodelid,ftemplateid,fpageviewdim,fpageviewmember)"
                + " values (?,?,?,?,?)";
        if (param != null &&param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 更新模板主表
     * @param param
     */
    private static void updateMemberInfo(Object[] param) {
        // Parameter order must match the placeholders: page dims, page members, then the header
        // id.
        String sql = "update t_bcm_template_basemember set "
                + " fpageviewdim = ?,fpageviewmember = ?"
                + " where fid = ?";
        if (param != null &&param.length > 0) {
            DB.execute(DBRoute.of("bcm"), sql, param);
        }
    }

    /**
     * 根据维度编码获得维度名称
     * @param modelId   模型id
     * @param dimNum    维度编码
     * @return  维度名称
     */
    public static String getDimName(Long modelId, String dimNum) {
        // Looks the number up in the model's dimension map. An unknown number throws
        // KDBizException, so the default of dimNum is never returned.
        Map<String, DynamicObject> map = MemberReader.getDimDyoByModelId(modelId);
        DynamicObject object = map.get(dimNum);
        String name = dimNum;
        if (Objects.nonNull(object)) {
            name = object.getString("name");
        } else {
            throw new KDBizException(String.format("getDimName_dimNum 【%s】 not exit", dimNum));
        }
        return name;
    }
    /**
     * @param dimNum 维度编码
     * @param dimId 维度id
     * @param tm templateModel
     * @return 构建该维度下成员的查询过滤器
     */
    public static QFilter getTemplatePageMemberFilter(String dimNum, long dimId, TemplateModel tm) {
        // Builds model = X AND (member range filters ORed together) AND, for non-managers, the
        // read/write permission filter. Only the first matching page, page-property and filter
        // entry for the dimension is used. With no member at all, only the model and permission
        // conditions remain.
        long modelId = tm.getModelId();
        QFilter modelFilter = new QFilter("model", "=", tm.getModelId());
        boolean isHit = false;
        List<QFilter> qFilters = new ArrayList<>(16);
        String entityName = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        for (PageDimensionEntry pde : tm.getPageDimensionEntries()) {
            if (!pde.getDimension().getNumber().equals(dimNum)) {
                continue;
            }
            for (Member member : pde.getMembers()) {
                // isHit is set only when the page entry has members. A page entry with an empty
                // member list therefore falls through to the page-property entries.
                qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(), false, modelId).buildFilterByScope());
                isHit = true;
            }
            break;
        }

        // Page-property members are consulted only when page dimension members contributed
        // nothing. Filter dimension members below are always added.
        if (!isHit) {
            for (PageDimPropEntry pagePropEntry : tm.getPagePropEntries()) {
                if (!pagePropEntry.getDimension().getNumber().equals(dimNum)) {
                    continue;
                }
                for (MembProperty membProperty : pagePropEntry.getAllMembProperties()) {
                    qFilters.add(
                            new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(), membProperty.getScope(), true, modelId).buildFilterByScope());
                }
                break;
            }
        }

        for (FilterDimensionEntry filterDimensionEntry : tm.getFilterDimensionEntries()) {
            if (!filterDimensionEntry.getDimension().getNumber().equals(dimNum)) {
                continue;
            }
            for (Member member : filterDimensionEntry.getMembers()) {
                qFilters.add(new MembRangeItem(entityName, member.getId(), member.getNumber(), member.getScope(), false, modelId).buildFilterByScope());
            }
            break;
        }

        if (CollectionUtils.isNotEmpty(qFilters)) {
            QFilter memFilter = null;
            // The first range filter object itself becomes the OR root, and the later filters are
            // ORed into it.
            for (QFilter qFilter : qFilters) {
                if (memFilter == null) {
                    memFilter = qFilter;
                } else {
                    memFilter.or(qFilter);
                }
            }
            if (memFilter != null) {
                modelFilter.and(memFilter);
            }
        }
        // Model managers get no permission restriction. For other users, a null permission filter
        // from the service also leaves the filter unrestricted.
        if(!MemberPermHelper.isModelManager(modelId)) {
            QFilter hasPermFilter = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimId, entityName, "id");
            if (hasPermFilter != null) {
                modelFilter.and(hasPermFilter);
            }
        }
        return modelFilter;
    }

    /**
     * 根据模板id批量查询模板
     * @param templateIds 模板id集合
     * @param modelId 模型
     * @param isSimpleModel 是否简单模型
     * @return 模板实体
     */
    public static List<TemplateModel> batchGetTemplateModel(List<Long> templateIds, Long modelId, boolean isSimpleModel) {
        // Two cache paths. Simple models use one per-model map in the common cache, then the app
        // cache under ReportRedisCache keys, then the database, and write any newly loaded models
        // back into that map. Full models use the local read cache, then the app cache keyed by
        // the plain id (copying hits back into the local cache), then the database. An empty id
        // list returns an empty list.
        List<TemplateModel> templateModelList = new ArrayList<>(16);
        Map<Long, TemplateModel> queryTemplateMap = new HashMap<>(16);
        if (!templateIds.isEmpty()) {
            List<Long> notCacheId = new ArrayList<>(16);
            // flag stays true only when nothing had to be loaded. It turns false when the loader
            // ran or any id was missing from the per-model map, and that triggers the cache
            // replace below.
            AtomicBoolean flag = new AtomicBoolean(true);
            if (isSimpleModel) {
                // On a cache miss the loader queries all requested ids from the database. That
                // also fills templateModelList, which the later return ignores for simple models.
                queryTemplateMap.putAll((Map) GlobalCacheServiceHelper.getCommonCache().getOrLoad("queryTemplateList" + modelId, () -> {
                    Map<Long, TemplateModel> queryTemplateCache = new HashMap<>(templateIds.size());
                    TemplateUtil.queryTemplateModels(modelId, templateIds, templateModelList, true);
                    templateModelList.forEach(e -> {
                        queryTemplateCache.put(e.getId(), e);
                    });
                    flag.set(false);
                    return queryTemplateCache;
                }));
                //redis里取模板
                if (flag.get()) {
                    templateIds.forEach(k -> {
                        if (!queryTemplateMap.containsKey(k)) {
                            //从Redis中命中, 使用Redis的数据
                            String templateSerial = AppCacheServiceHelper.get(ReportRedisCache.getAppCacheKey(k), String.class);
                            if (StringUtils.isNotEmpty(templateSerial)) {
                                TemplateModel t = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                                templateModelList.add(t);
                                queryTemplateMap.put(k, t);
                            } else {
                                notCacheId.add(k);
                            }
                            flag.set(false);
                        }
                    });
                }
            } else {
                for (Long templateId : templateIds) {
                    String templateIdStr = templateId.toString();
                    TemplateModel tm = (TemplateModel) GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).getIfPresent(templateIdStr);
                    if (tm == null) {
                        String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
                        if (StringUtils.isNotEmpty(templateSerial)) {
                            tm = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
                            GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(templateIdStr, tm);
                        }
                    }
                    if (tm != null) {
                        templateModelList.add(tm);
                    } else {
                        notCacheId.add(templateId);
                    }
                }
            }
            // queryTemplateModels does nothing for an empty list, so ids served from cache cause
            // no database query.
            queryTemplateModels(modelId, notCacheId, templateModelList, isSimpleModel);
            if (!flag.get()) {
                if (!notCacheId.isEmpty()) {
                    templateModelList.forEach(e -> {
                        //将从表中查询出来的模板加入缓存映射
                        if (notCacheId.contains(e.getId())) {
                            queryTemplateMap.put(e.getId(), e);
                        }
                    });
                }
                // The merged map replaces the per-model cache entry, so ids loaded now are found
                // in the map on later calls.
                GlobalCacheServiceHelper.getCommonCache().replaceCache("queryTemplateList" + modelId, queryTemplateMap, false);
            }
        }
        // Simple results come from the map's values filtered to the requested ids, so their order
        // follows map iteration rather than the request. Full results keep the order of cache hits
        // followed by database loads.
        return isSimpleModel ? queryTemplateMap.values().stream().filter(e -> templateIds.contains(e.getId())).collect(Collectors.toList()) : templateModelList;
    }

    /**
     * 动态数据转成模板
     * @param modelId   模型id
     * @param dynas 动态实体
     * @param notCacheId    未命中缓存的模板id
     * @param templateModelList 转换后的模板加入的列表
     * @param isSimpleModel 是否简化模型
     * @param isNeedCache   是否需要缓存
     */
    public static void transferDynaObj2Model(long modelId, DynamicObject[] dynas, List<Long> notCacheId,
                                              List<TemplateModel> templateModelList, boolean isSimpleModel, boolean isNeedCache) {
        // Prepares shared lookups for the whole batch: permission class rows keyed by template id,
        // page and viewpoint members loaded once per member entity, and defined property values
        // for filter members. These are put into ThreadCache for the conversion loop and removed
        // when it ends.
        Map<Long, DynamicObject> permissionClassMap = new HashMap<>(16);
        //查询需要控制的模板
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entityname", "=", "bcm_templateentity");
        qFilter.and("entityid", "in", notCacheId);
        DynamicObject[] load = BusinessDataServiceHelper
                .load("bcm_permclass_entity", "permclass.id,entityname,permclass,entityid", qFilter.toArray());
        if (load.length > 0) {
            Arrays.stream(load).forEach((dynamicObject1 -> {
                permissionClassMap.put(dynamicObject1.getLong("entityid"), dynamicObject1);
            }));
        }
        //查询过滤维度成员或者页面维度成员或者表单维度成员
        Map<String, Set<Long>> memberMap = new HashMap<>(16);
        Set<Long> dpMemberIds = new HashSet<>(16);
        for (DynamicObject dyna : dynas) {
            DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
            for (DynamicObject entry : entries) {
                DynamicObject dim = entry.getDynamicObject("pagedimension");
                Long memId = entry.getLong("pagemembid");
                // Member ids are grouped by the dimension's membermodel entity, so each entity is
                // loaded in one cached call. Results are keyed as entity plus "|" plus id.
                memberMap.computeIfAbsent(dim.getString("membermodel"), key->new HashSet<>()).add(memId);
            }
            DynamicObjectCollection viePointEntries = dyna.getDynamicObjectCollection("viewpointmembentry");
            for (DynamicObject entry : viePointEntries) {
                DynamicObject dim = entry.getDynamicObject("viewdimension");
                Long memId = entry.getLong("viewmembid");
                memberMap.computeIfAbsent(dim.getString("membermodel"), key->new HashSet<>()).add(memId);
            }
            DynamicObjectCollection filtermembentry = dyna.getDynamicObjectCollection("filtermembentry");
            filtermembentry.forEach(e->{
                // Only filter entries that reference a property contribute their filtermembid, and
                // those ids are looked up among defined property values.
                if (e.getDynamicObject("filtermemproperty") != null) {
                    dpMemberIds.add(e.getLong("filtermembid"));
                }
            });
        }
        Map<String, DynamicObject> memMap = new HashMap<>(memberMap.size());
        String selectFields = "id,name,number";
        for (Map.Entry<String, Set<Long>> entry : memberMap.entrySet()) {
            Map<Object, DynamicObject> memCollMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(), selectFields,
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            memCollMap.forEach((k, v) -> {
                memMap.put(entry.getKey() + "|" + v.getLong("id"), v);
            });
        }
        if (!dpMemberIds.isEmpty()) {
            selectFields = "id,name,number,propertyid";
            DynamicObject[] dpDynamicCollection = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                    selectFields, new QFilter[]{new QFilter("id", "in", dpMemberIds)});
            Map<Long, DynamicObject> dpDyo = new HashMap<>(16);
            if (dpDynamicCollection != null) {
                Arrays.stream(dpDynamicCollection).forEach(dyo -> {
                    dpDyo.put(dyo.getLong("id"), dyo);
                });
            }
            ThreadCache.put("dim_mem_dp_filtermem", dpDyo);
        }

        ThreadCache.put("template_dis_permclass", permissionClassMap);
        ThreadCache.put("template_dim_mem", memMap);

        // Simple models are cached in the app cache under the ReportRedisCache key. Full models
        // are cached under the plain id both in the app cache and in the local read cache. The
        // different keys keep the two model kinds from overwriting each other and match the
        // lookups in batchGetTemplateModel and getTemplateModel.
        for (DynamicObject dynamicObject : dynas) {
            TemplateModel templateRef;
            //如果是简单模型就不缓存动态实体了
            if (isSimpleModel) {
                templateRef = new TemplateModel();
                templateRef.loadDynaObj2SimpleModel(dynamicObject);
                if (isNeedCache) {
                    AppCacheServiceHelper.put(ReportRedisCache.getAppCacheKey(templateRef.getId()), ObjectSerialUtil.toByteSerialized(templateRef));
                }
            } else {
                templateRef = TemplateModel.genImmutableModel(dynamicObject);
                if (isNeedCache) {
                    AppCacheServiceHelper.put(dynamicObject.getString("id"), ObjectSerialUtil.toByteSerialized(templateRef));
                    GlobalCacheServiceHelper.getCache(CacheTypeEnum.TemplateModelReadCache).put(dynamicObject.getString("id"), templateRef);
                }
            }
            templateModelList.add(templateRef);
        }
        ThreadCache.remove("dim_mem_dp_filtermem");
        ThreadCache.remove("template_dis_permclass");
        ThreadCache.remove("template_dim_mem");
    }

    /**
     * 重新查询模板，将模板加入到模板列表中，放入缓存中
     * @param modelId 模型id
     * @param notCacheId 未命中缓存的模板id
     * @param templateModelList 查询出来的模板加入到的模板列表
     * @param isSimpleModel 是否简单模型
     */
    private static void queryTemplateModels(long modelId, List<Long> notCacheId, List<TemplateModel> templateModelList, boolean isSimpleModel) {
        // Simple models load only the simple selector fields, ordered by createtime. Full models
        // load the complete entity. Converted models are always cached, since isNeedCache is
        // passed as true.
        if (!notCacheId.isEmpty()) {
            DynamicObject[] dynas;
            if (isSimpleModel) {
                dynas = BusinessDataServiceHelper.load("bcm_templateentity",TemplateModel.getSimpleModelSeleter(),
                        new QFilter[]{new QFilter("id", "in", notCacheId)}, "createtime");
            } else {
                dynas = BusinessDataServiceHelper.load(notCacheId.toArray(), MetadataServiceHelper.getDataEntityType("bcm_templateentity"));
            }
            TemplateUtil.transferDynaObj2Model(modelId, dynas,notCacheId,templateModelList,isSimpleModel, true);
        }
    }

    /**
     * 获得线程缓存的维度成员缓存
     * @param key
     * @return
     */
    public static Map<String, DynamicObject> getMemCacheMap(String key) {
        // Returns the map stored under key when it is a Map. Otherwise it returns the shared
        // dimension member map, which exists only while transferDynaObj2Model is converting.
        Object o = ThreadCache.get(key);
        if (o instanceof Map) {
            return (Map<String, DynamicObject>) o;
        }
        return (Map<String, DynamicObject>) ThreadCache.get("template_dim_mem");
    }

    /**
     * 获得排序规则
     * @param isTemplate 是否是模板
     * @return 排序规则
     */
    public static String getListEntryOrderBy(boolean isTemplate) {
        // Template lists sort by sequence, number and newest version. Report lists sort by entity
        // long number, then template, then cycle table sequence.
        return isTemplate ? "sequence,number,versionnumber desc"
                : "entity.longnumber,template.sequence,template.number,cycletable.sequence";
    }

    /**
     * 填充报表状态到组织层级树
     * @param params 参数
     * @param root 组织层级树
     * @return 组织层级树id集合
     */
    public static Set<String> fillReportStatus(RightVersionTemplateParams params, OrgTreeNode root) {
        Set<String> treeIds = new HashSet<>(16);
        Set<Long> orgIds = params.getOrgIds();
        // With no organizations in params, the root and all its descendants are used, and the set
        // is written back into params, changing the caller's object.
        if (CollectionUtils.isEmpty(orgIds)) {
            orgIds.add(LongUtil.toLong(root.getId()));
            collectOrgIds(root, orgIds);
            params.setOrgIds(orgIds);
        }
        Map<String, ReportEditStatus> result = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        // Status results are keyed by organization id and re-keyed here by organization number,
        // since tree nodes are matched on number.
        TemplateUtil.getCommitReportCount(params).forEach((k, v) -> {
            result.put(BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), k).getNumber(), v);
        });
        fillReportStatusToOrgTreeNode(result, root, treeIds);
        return treeIds;
    }

    /**
     * 填充报表状态到组织层级树
     * @param result 报表状态
     * @param root 组织层级树
     * @param treeIds 组织层级树id集合
     */
    private static void fillReportStatusToOrgTreeNode(Map<String, ReportEditStatus> result, OrgTreeNode root, Set<String> treeIds) {
        // The label is " committed/all", for example " 3/5" appended to "Org A" gives "Org A 3/5".
        // On a later run the old label inside the name is replaced, so 4/5 becomes "Org A 4/5"
        // rather than adding a second label. Labeled node ids are collected, and all children are
        // visited depth-first.
        ReportEditStatus editStatus = result.get(root.getNumber());
        if (editStatus != null) {
            String name = root.getName();
            String reportEditStatus = root.getReportEditStatus();
            root.setReportEditStatus(" " + editStatus.getCommitTemplates().size() + "/" + editStatus.getAllReportCount());
            if (StringUtils.isNotEmpty(reportEditStatus)) {
                name = name.replace(reportEditStatus, root.getReportEditStatus());
            } else {
                name = name + root.getReportEditStatus();
            }
            root.setName(name);
            treeIds.add(root.getId());
        }
        root.getChildren().forEach(e -> {
            fillReportStatusToOrgTreeNode(result, (OrgTreeNode) e, treeIds);
        });
    }

    /**
     * 收集组织层级树下面的子层级id集合
     * @param root 组织层级树
     * @param orgIds 组织层级树子层级id集合
     */
    private static void collectOrgIds(ITreeNode<Object> root, Set<Long> orgIds) {
        // Adds every child id and recurses only into non-leaf children.
        root.getChildren().forEach(e -> {
            orgIds.add(LongUtil.toLong(e.getId()));
            if (!e.isLeaf()) {
                collectOrgIds(e, orgIds);
            }
        });
    }

    public static Map<Long, ReportEditStatus> getCommitReportCount(RightVersionTemplateParams params) {
        long modelId = params.getModelId();
        //orgId-> currentCurrencyId
        Map<Long, Long> curMap = new HashMap<>(16);
        Set<Long> currencyIds = new HashSet<>(16);
        Map<Long, ReportEditStatus> resultMap = new HashMap<>(16);
        // Creates one ReportEditStatus per resolved organization and fills the currency sets.
        // curMap is filled only for the DC and EC currencies.
        Set<Long> orgIds = fillOrgAndCurrencyData(params, curMap, currencyIds, resultMap);
        // Permission checking is skipped when params says so or when the user has root permission
        // on the model. If no organization survives the check, the result map is returned without
        // any templates.
        boolean isNeedCheckPerm = !params.isUnCheckUserPerm() && !MemberPermHelper.ifUserHasRootPermByModel(params.getUserId(), Long.toString(modelId));
        if (isNeedCheckPerm) {
            orgIds = filterOrgPerm(params, orgIds);
            if (CollectionUtils.isEmpty(orgIds)) {
                return resultMap;
            }
        }
        try {
            // Without explicit template ids but with a stage, templates come from that
            // distribution stage. A stage with no templates returns early. Any exception here is
            // logged and ignored.
            if ((params.getTemplateIds() == null || params.getTemplateIds().isEmpty()) && params.getStageId() != 0) {
                Set<Long> selectTemplateIdSet = new HashSet<>(16);
                QFilter filter = new QFilter("stage", QCP.equals, params.getStageId());
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage",
                        "id,template.id,templatenum", filter.toArray());
                for (DynamicObject temp : doc) {
                    selectTemplateIdSet.add(temp.getLong("template.id"));
                }
                if (params.getStageId() != 0 && selectTemplateIdSet.isEmpty()) {
                    return resultMap;
                }
                params.setTemplateIds(selectTemplateIdSet);
            }
        } catch (Exception e){
            log.error(e);
        }
        // The requested ids and their applicable versions are merged, and getAllTemplates then
        // restricts them to common templates while collecting their numbers for the report query.
        Map<Long, Long> paramSource2Rights = getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), params.getTemplateIds());
        Set<String> numbers = new HashSet<>(16);
        Set<Long> allTemplateIds = new HashSet<>(16);
        allTemplateIds.addAll(paramSource2Rights.values());
        if (params.getTemplateIds() != null) {
            allTemplateIds.addAll(params.getTemplateIds());
        }
        Set<Long> templateIds = getAllTemplates(params, numbers, allTemplateIds);

        boolean needCheckTplDisOrg = !params.isUnCheckTplDisOrg();
        Map<Long, Set<Long>> template2OrgMapOfDispense = new HashMap<>(16);
        if (needCheckTplDisOrg) {
            if (DebugServiceHelper.isDebugMonitorLog()) {
                log.debug("before getTemplate2OrgMapOfDispense:" + templateIds);
            }
            template2OrgMapOfDispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(modelId, new HashSet(templateIds), orgIds);
            if (DebugServiceHelper.isDebugMonitorLog()) {
                log.debug("after getTemplate2OrgMapOfDispense:" + template2OrgMapOfDispense.keySet());
            }
            // Templates distributed to no organization are dropped. Templates absent from the
            // distribution map are kept.
            for (Map.Entry<Long, Set<Long>> entry : template2OrgMapOfDispense.entrySet()) {
                if (CollectionUtils.isEmpty(entry.getValue())) {
                    templateIds.remove(entry.getKey());
                }
            }
        }
        // Existing reports are sorted into their status lists, and their template ids are added to
        // templateIds. This widens the set before the second version pass.
        fillReportStatusToResult(orgIds, currencyIds, params, resultMap, curMap, templateIds, numbers);
        if (CollectionUtils.isEmpty(templateIds)) {
            return resultMap;
        }

        //过滤同一时间段内，不同版本的版本
        Map<Long, Long> source2Right = getRightTplIdByVersioned(modelId, params.getYearId(), params.getPeriodId(), templateIds);

        // allTemps holds both the pre-version and the chosen ids, so permission filtering below
        // covers every template that might appear in the status lists.
        Set<Long> allTemps = isNeedCheckPerm ? new HashSet<>(templateIds) : new HashSet<>(16);
        templateIds = new HashSet<>(source2Right.values());
        if (CollectionUtils.isNotEmpty(templateIds) && CollectionUtils.isNotEmpty(allTemps)) {
            allTemps.addAll(templateIds);
        }
        if (isNeedCheckPerm && !allTemps.isEmpty()) {
            List<Long> tids = Lists.newArrayList(allTemps);
            // tids keeps only the permitted ids. If none remain, every status is cleared.
            // Otherwise the denied ids, allTemps minus tids, are removed from templateIds and from
            // each status.
            TemplatePermCrossUtil.filterNoPermTemplateByUserPermCross(tids, modelId, params.isQuery(), params.getUserId());
            if (CollectionUtils.isEmpty(tids)) {
                resultMap.forEach((k, v) -> v.clearAllTemplates());
                return resultMap;
            }
            tids.forEach(allTemps::remove);
            if (!allTemps.isEmpty()) {
                if (CollectionUtils.isNotEmpty(templateIds)) {
                    allTemps.forEach(templateIds::remove);
                }
                resultMap.forEach((k, v) -> v.filterTemplates(allTemps));
            }
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            return resultMap;
        }
        // Adds the templates that are in range but have no report yet as templates to prepare, per
        // organization.
        filterTemplateToResult(resultMap, template2OrgMapOfDispense, params, templateIds, curMap);
        return resultMap;
    }

    /**
     * Combines every status's organization, scene, year, period, currency and template ids into
     * one report query filter. The model id is taken from the last entry, and an empty map yields
     * model 0.
     */
    public static QFilter getReportRecordQueryFilter(Map<Long, ReportEditStatus> resultMap) {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> tmpIds = new HashSet<>(16);
        Set<Long> sceneIds = new HashSet<>(16);
        Set<Long> yearIds = new HashSet<>(16);
        Set<Long> periodIds = new HashSet<>(16);
        Set<Long> cyIds = new HashSet<>(16);
        long modelId = 0L;
        for (Map.Entry<Long, ReportEditStatus> entry : resultMap.entrySet()) {
            orgIds.add(entry.getValue().getOrgId());
            tmpIds.addAll(entry.getValue().getAllTemplates());
            sceneIds.add(entry.getValue().getScenarioId());
            yearIds.add(entry.getValue().getYearId());
            periodIds.add(entry.getValue().getPeriodId());
            cyIds.add(entry.getValue().getCurrencyId());
            modelId = entry.getValue().getModelId();
        }
        QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
        QFilter orgFilter = new QFilter("entity", QCP.in, orgIds);
        QFilter sceneFilter = new QFilter("scene", QCP.in, sceneIds);
        QFilter fyearFilter = new QFilter("fyear", QCP.in, yearIds);
        QFilter periodFilter = new QFilter("period", QCP.in, periodIds);
        QFilter cyFilter = new QFilter("currency", QCP.in, cyIds);
        QFilter tmpFilter = new QFilter("template", QCP.in, tmpIds);
        return modelFilter.and(orgFilter).and(sceneFilter).and(fyearFilter).and(periodFilter).and(cyFilter).and(tmpFilter);
    }

    public static Set<Long> getReportRecordAllTempIds(Map<Long, ReportEditStatus> resultMap) {
        Set<Long> tmpIds = new HashSet<>(16);
        for (Map.Entry<Long, ReportEditStatus> entry : resultMap.entrySet()) {
            tmpIds.addAll(entry.getValue().getAllTemplates());
        }
        return tmpIds;
    }

    /**
     * When ids are given, numbers collects the numbers of the common-type templates among them,
     * and the base filter is narrowed to those ids. With mustByTemplateId and no ids, an empty set
     * is returned and numbers stays empty.
     */
    private static Set<Long> getAllTemplates(RightVersionTemplateParams params,
                                             Set<String> numbers,
                                             Set<Long> rightVerTempIds) {
        Set<Long> templateIds = new HashSet<>(16);
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(params.isQuery(), params.getModelId(), false);
        if (CollectionUtils.isNotEmpty(rightVerTempIds)) {
            QFilter idQfilter = new QFilter("id", QCP.in, rightVerTempIds);
            idQfilter.and("model", QCP.equals, params.getModelId());
            idQfilter.and("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType());
            QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[]{idQfilter}).
                    forEach(e ->
                            numbers.add(e.getString(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "number", e)))
                    );
            qFilter.and("id", QCP.in, rightVerTempIds);
        }
        form2key2DTProps.clear();
        if (params.isMustByTemplateId() && CollectionUtils.isEmpty(rightVerTempIds)) {
            return templateIds;
        }
        QueryServiceHelper.query("bcm_templateentity", "id,number",
                qFilter.toArray()).forEach(e -> {
            long id = e.getLong(TemplateUtil.getDTProperty(form2key2DTProps, "bcm_templateentity", "id", e));
            templateIds.add(id);
        });
        return templateIds;
    }

    /**
     * Keeps only the organization ids the user can read or write on the entity dimension.
     */
    private static Set<Long> filterOrgPerm(RightVersionTemplateParams params, Set<Long> orgIds) {
        Long dimensionId = MemberReader.getDimensionIdByNum(params.getModelId(), DimTypesEnum.ENTITY.getNumber());
        return PermissionServiceImpl.getInstance(params.getModelId()).matchReadOrWritePermMembers(dimensionId, "bcm_entitymembertree", orgIds);
    }

    /**
     * 判断是否是内含范围中
     * @param nodes     特殊维度集合
     * @param entity    维度编码
     * @param model     模板信息
     * @return 是否是内含范围中
     */
    private static boolean isSpecialInnerRange(List<IDNumberTreeNode> nodes, String entity, TemplateModel model) {
        // True when any of the special members exists in the model and lies inside the template's
        // range for that dimension. This lets a range naming CurrentYear or LastPeriod count as
        // covering the context.
        boolean flag = false;
        if (!nodes.isEmpty()) {
            flag = nodes.stream().anyMatch(c->c!=IDNumberTreeNode.NotFoundTreeNode && TemplateRangeService.isInnerRange(entity, model, c.getId()));
        }
        return flag;
    }

    private static void filterTemplateToResult(Map<Long, ReportEditStatus> resultMap,
                                               Map<Long, Set<Long>> template2OrgSetOfDispense,
                                               RightVersionTemplateParams params, Set<Long> templateIds, Map<Long, Long> curMap) {
        Long yearId = params.getYearId();
        Long scenarioId = params.getScenarioId();
        Long periodId = params.getPeriodId();
        String modelNum = MemberReader.findModelNumberById(params.getModelId());
        IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), params.getCurrencyId());
        // For the DC and EC currencies each organization's own currency is checked later, so the
        // context currency is not tested in the first pass.
        boolean isVarMember = Lists.newArrayList("DC", "EC").contains(treeNode.getNumber());

        List<TemplateModel> templateModels = new ArrayList<>(templateIds.size());
        Set<Long> senceTmps = new HashSet<>(templateIds.size());

        // 特殊处理年维度下的CurrentYear与LastYear成员
        IDNumberTreeNode currentYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "CurrentYear");
        IDNumberTreeNode lastYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "LastYear");
        List<IDNumberTreeNode> years = Lists.newArrayList(currentYearNode, lastYearNode);

        // 特殊处理期间维度下的CurrentPeriod与LastPeriod成员
        IDNumberTreeNode currentPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "CurrentPeriod");
        IDNumberTreeNode lastPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "LastPeriod");
        List<IDNumberTreeNode> periods = Lists.newArrayList(currentPeriodNode, lastPeriodNode);
        // Disabled templates are skipped, and so are query-use templates unless params is in query
        // mode.
        batchGetTemplateModel(templateIds.stream().collect(Collectors.toList()), params.getModelId(), true).forEach(o -> {
            if (TemplateModel.TplStatus.DISABLE == o.getStatus()) {
                return;
            }
            if (!params.isQuery() && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(o.getUsage())) {
                return;
            }
            boolean flag = false;
            if (o.isSaveByDim()) {
                boolean innerRange_scene = TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scenarioId, true);
                if (innerRange_scene) {
                    senceTmps.add(o.getId());
                }
                // Templates saved by dimension must cover the scene, year (or a special year),
                // currency (unless DC or EC) and period (or a special period). Scene coverage
                // alone is recorded in senceTmps for the scene cache.
                if ((TemplateRangeService.isInnerRange("bcm_fymembertree", o, yearId, true) || isSpecialInnerRange(years, "bcm_fymembertree", o)) && innerRange_scene &&
                        ((isVarMember ||
                                (!isVarMember &&
                                        TemplateRangeService.isInnerRange("bcm_currencymembertree", o, treeNode.getId(), true))) &&
                                (TemplateRangeService.isInnerRange("bcm_periodmembertree", o, periodId, true) || isSpecialInnerRange(periods, "bcm_periodmembertree", o)))) {
                    flag = true;
                }
            } else {
                // Templates not saved by dimension need only scene coverage. If that check throws,
                // the template is still included.
                try {
                    if (TemplateRangeService.isInnerRange("bcm_scenemembertree", o, scenarioId, true)) {
                        flag = true;
                        senceTmps.add(o.getId());
                    }
                } catch (Exception e) {
                    log.error(e);
                    flag = true;
                }
            }
            if (flag) {
                templateModels.add(o);
            }
        });
        //按场景缓存范围内的模板id
        try {
            // Scene template caching is best effort; a failure is logged and does not affect the
            // result.
            Map<Long, Set<Long>> senceTmpsMap = MapInitHelper.ofMap(params.getScenarioId(), senceTmps);
            ReportRedisCache.cacheSenceTemplates(senceTmpsMap, params.getModelId());
        } catch (Exception e) {
            log.error(e);
        }

        templateModels.forEach(e -> {
            //模板没有组织过滤维度时无需校验过滤范围
            boolean flag = !e.isSaveByDim() || e.getFilterDimensionEntries().isEmpty()
                    || !e.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()));
            Set<Long> orgs = template2OrgSetOfDispense.get(e.getId());
            resultMap.forEach((k, v) -> {
                boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", e, k);
                // Only organizations inside the template's view range, and without an existing
                // report of that template number, can receive it as a template to prepare.
                if (isInnerRange && !v.getHasRecordTemNums().contains(e.getNumber())) {
                    //维度和表分发会影响是否可填报
                    if (( (CollectionUtils.isNotEmpty(orgs) && orgs.contains(k)) || params.isUnCheckTplDisOrg() )) {
                        // For DC or EC, the template's currency range must contain either that
                        // currency member or the organization's own currency from curMap.
                        boolean isContinue = isVarMember ? TemplateRangeService.isInnerRange("bcm_currencymembertree", e, treeNode.getId(), true) || (curMap.get(k) != null && TemplateRangeService.isInnerRange("bcm_currencymembertree",
                                e, curMap.get(k), true)) : true;

                        if (isContinue && !flag) {
                            TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();

                            TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", e, k, null);
                            TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", e, k, null);
                            isContinue = status.isInner();
                        }
                        if (isContinue) {
                            v.getUnweaveTemplates().add(e.getId());
                        }
                    }
                    // Returns from this organization's lambda only; the remaining organizations
                    // are still checked.
                    return;
                }
            });
        });
    }

    /**
     * Same range test as the first stage of filterTemplateToResult but without currency. Null or
     * empty input gives an empty list, and the model number is taken from the first template.
     */
    public static List<TemplateModel> isContextInnerRange(List<TemplateModel> tmpModels, Long scenarioId, Long yearId, Long periodId) {
        List<TemplateModel> innerTmpModels = new ArrayList<>(16);
        if (tmpModels == null || tmpModels.isEmpty()) {
            return innerTmpModels;
        }
        String modelNum = MemberReader.findModelNumberById(tmpModels.get(0).getModelId());
        // 特殊处理年维度下的CurrentYear与LastYear成员
        IDNumberTreeNode currentYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "CurrentYear");
        IDNumberTreeNode lastYearNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.YEAR.getNumber(), "LastYear");
        List<IDNumberTreeNode> years = Lists.newArrayList(currentYearNode, lastYearNode);

        // 特殊处理期间维度下的CurrentPeriod与LastPeriod成员
        IDNumberTreeNode currentPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "CurrentPeriod");
        IDNumberTreeNode lastPeriodNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.PERIOD.getNumber(), "LastPeriod");
        List<IDNumberTreeNode> periods = Lists.newArrayList(currentPeriodNode, lastPeriodNode);
        for (TemplateModel tmpModel : tmpModels) {
            boolean flag = false;
            if (tmpModel.isSaveByDim()) {
                if ((TemplateRangeService.isInnerRange("bcm_fymembertree", tmpModel, yearId, true) || isSpecialInnerRange(years, "bcm_fymembertree", tmpModel))
                        && TemplateRangeService.isInnerRange("bcm_scenemembertree", tmpModel, scenarioId, true)
                        && (TemplateRangeService.isInnerRange("bcm_periodmembertree", tmpModel, periodId, true)
                        || isSpecialInnerRange(periods, "bcm_periodmembertree", tmpModel))) {
                    flag = true;
                }
            } else {
                try {
                    if (TemplateRangeService.isInnerRange("bcm_scenemembertree", tmpModel, scenarioId, true)) {
                        flag = true;
                    }
                } catch (Exception e) {
                    log.error(e);
                    flag = true;
                }
            }
            if (flag) {
                innerTmpModels.add(tmpModel);
            }
        }
        return innerTmpModels;
    }

    private static void fillReportStatusToResult(Set<Long> orgIdSet,
                                                 Set<Long> currencyIds, RightVersionTemplateParams params,
                                                 Map<Long, ReportEditStatus> result,
                                                 Map<Long, Long> curMap,
                                                 Set<Long> templateIds, Set<String> numbers) {
        // With mustByTemplateId and no template numbers, no reports are read, and the status lists
        // stay empty.
        if (params.isMustByTemplateId() && CollectionUtils.isEmpty(numbers)) {
            return;
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity",
                "id,entity.id,entity.number,template.id,template.number,currency.id,reportstatus", getQfilter(orgIdSet, currencyIds, params, numbers).toArray());
        if (!dynamicObjects.isEmpty()) {
            dynamicObjects.forEach(e -> {
                long orgId = e.getLong("entity.id");
                // With one currency every row counts. With several, which happens for DC or EC,
                // only rows whose currency equals the organization's resolved currency count, so a
                // second currency's rows are ignored.
                if (currencyIds.size() == 1 || (curMap.get(orgId) != null && e.getLong("currency.id") == curMap.get(orgId))) {
                    ReportEditStatus reportEditStatus = result.get(orgId);
                    if (reportEditStatus != null) {
                        ReportStatusEnum statusEnum = ReportStatusEnum.getStatusEnumBy(e.getString("reportstatus"));
                        List<Long> ids = null;
                        // Rows with another status still add their template id below but go into
                        // no list and no recorded number.
                        if (ReportStatusEnum.WEAVING == statusEnum) {
                            ids = reportEditStatus.getWeavingTemplates();
                        } else if (ReportStatusEnum.COMPLETE == statusEnum) {
                            ids = reportEditStatus.getCompleteTemplates();
                        } else if (ReportStatusEnum.COMMIT == statusEnum) {
                            ids = reportEditStatus.getCommitTemplates();
                        } else if (ReportStatusEnum.BACK == statusEnum) {
                            ids = reportEditStatus.getBackTemplates();
                        } else if (ReportStatusEnum.BACKAPPLY == statusEnum) {
                            ids = reportEditStatus.getBackapplyTemplates();
                        }
                        long templateId = e.getLong("template.id");
                        if (ids != null) {
                            ids.add(templateId);
                            reportEditStatus.getHasRecordTemNums().add(e.getString("template.number"));
                        }
                        templateIds.add(templateId);
                    }
                }
            });
        }
    }

    private static QFilter getQfilter(Set<Long> orgIdSet, Set<Long> currencyIds, RightVersionTemplateParams params,
                                      Set<String> numbers) {
        // Reports are matched on model, year, period and scene, on any of the organizations and
        // currencies, and only normal reports count. Template numbers narrow the query when
        // present.
        QFilter qFilter = new QFilter("model", QCP.equals, params.getModelId());
        qFilter.and("fyear", QCP.equals, params.getYearId());
        qFilter.and("period", QCP.equals, params.getPeriodId());
        qFilter.and("scene", QCP.equals, params.getScenarioId());
        qFilter.and("entity", QCP.in, orgIdSet);
        qFilter.and("currency", QCP.in, currencyIds);
        QFilter reportTypeFilter = getReportTypeFilter();
        qFilter.and(reportTypeFilter);
        if (CollectionUtils.isNotEmpty(numbers)) {
            qFilter.and("template.number", QCP.in, numbers);
        }
        return qFilter;
    }

    /**
     * 获取常规报表
     *
     * @return 过滤条件
     */
    public static QFilter getReportTypeFilter() {
        // Rows with an empty reporttype are treated as normal reports too.
        return new QFilter("reporttype", QCP.equals, ReportType.NORMAL.index).
                or(new QFilter("reporttype", QCP.equals, ""));
    }

    private static Set<Long> fillOrgAndCurrencyData(RightVersionTemplateParams params, Map<Long, Long> curMap, Set<Long> currencyIds, Map<Long, ReportEditStatus> result) {
        long modelId = params.getModelId();
        long currencyId = params.getCurrencyId();
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode curTreeNode = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.CURRENCY.getNumber(), currencyId);
        // For DC or EC each organization's own currency is used, so currencyIds is filled per
        // organization. Otherwise the single given currency is used.
        boolean isDC = Lists.newArrayList("DC", "EC").contains(curTreeNode.getNumber());
        Set<Long> orgIdSet = new HashSet<>(16);
        if (!isDC) {
            currencyIds.add(currencyId);
        }
        MemberReader.getSomeNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), modelNum, params.getOrgIds().stream().collect(Collectors.toList())).forEach(e -> {
            long id = e.getId();
            String currency = e.getCurrency();
            // A shared organization that has a copy source is recorded under the source's id. For
            // DC or EC the currency is read from the source node when that node exists.
            if (e.isShare() && e.getCopyfromId() != null) {
                id = e.getCopyfromId();
                if (isDC) {
                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), id);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        currency = node.getCurrency();
                    }
                }
            }
            long curId = curTreeNode.getId();
            if (isDC) {
                // The currency text is matched as a member number. If no member matches, the
                // context currency id is kept.
                IDNumberTreeNode treeNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), currency);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    curId = treeNode.getId();
                }
                curMap.put(id, curId);
                currencyIds.add(curId);
            }
            orgIdSet.add(id);
            // Keyed by the resolved id, so a shared copy and its source end up in one entry, with
            // the later one replacing the earlier.
            result.put(id, new ReportEditStatus(modelId, id, params.getScenarioId(), params.getYearId(), params.getPeriodId(), curId));
        });
        return orgIdSet;
    }

    /**
     * Flattens getCommitReportCount into organization id to all templates of its status.
     */
    public static Map<Long, List<Long>> getRightVersionTemplateForOrgs(RightVersionTemplateParams params) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        getCommitReportCount(params).forEach((k, v) -> {
            result.put(k, v.getAllTemplates());
        });
        return result;
    }

    public static TemplateModel getTemplateModel(Object templateId) {
        String templateIdStr = templateId.toString();
         // The loader runs only on a local immutable-cache miss. It reads the app cache under the
         // plain id, or loads the full entity, builds an immutable model and stores it back under
         // that id.
         return (TemplateModel)GlobalCacheServiceHelper.getImmutableTemplateModelOn(templateIdStr, () -> {
            String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
            DynamicObject templateDy = null;
            TemplateModel templateRef = null;
            if (StringUtils.isEmpty(templateSerial)) {
                templateDy = new TemplateUtil.TemplateDataProvider().query(templateId);
                templateRef = TemplateModel.genImmutableModel(templateDy);
                AppCacheServiceHelper.put(templateIdStr, ObjectSerialUtil.toByteSerialized(templateRef));
            } else {
                templateRef = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
            }
            return templateRef;
        });
    }

    public static OperationResult moveAdjustTemplate(long modelId, long sceneId, Set<Object> adjustIds, String newnodeId) {
        // For models outside the user's limited model list, catalog permission classes are
        // checked. The target catalog appearing under key "1" or "2" throws, with a message saying
        // it is read-only or inaccessible.
        if (!MemberPermHelper.getLimitedModelListByUser().contains(modelId)) {
            Long newNodeId = LongUtil.toLong(newnodeId);
            ArrayListMultimap<String, Long> permClassMap = PermClassEntityHelper.getPermissionMap("bcm_templatecatalog", String.valueOf(modelId), RequestContext.get().getUserId());
            if(permClassMap.get("1").contains(newNodeId) || permClassMap.get("2").contains(newNodeId)) {
                throw new KDBizException(ResManager.loadKDString("目标分录分类只读或无权，无法进行操作。", "TemplateUtil_2", "fi-bcm-business"));
            }
        }

        OperationResult op = new OperationResult();
        op.setBillCount(adjustIds.size());
        // The scene version and permission validators record passing ids in op, whose bill count
        // is the number of requested adjustments.
        AdjustmentServiceHelper.checkAdjustByValidator(modelId, new ArrayList<>(adjustIds), e -> {
            e.setValidateResult(op);
            e.getCtx().setScenarioId(sceneId);
            e.addValidator(new AdjustSceneVersionValidator());
            e.addValidator(new AdjustCheckPermValidator());
        });
        // Only ids that passed are moved, by one direct update of the catalog column. The entity
        // cache is then cleared so later loads read the new catalog.
        if (!op.getSuccessPkIds().isEmpty()) {
            DB.execute(BCMConstant.DBROUTE, String.format("update t_bcm_rptadjust set fcatalogid = ? where fid in (%s)",
                    String.join(",", op.getSuccessPkIds().stream().map(Object::toString).distinct().toArray(String[]::new))),
                    new Object[]{LongUtil.toLong(newnodeId)});
            SaveServiceHelper.clearDataEntityCache("bcm_rptadjust");
        }
        return op;
	}

    /**
     * Loads the full template entity by primary key for getTemplateModel.
     */
    static class TemplateDataProvider implements IDataProvider{
        @Override
        public DynamicObject query(Object pk) {
            return queryModel("bcm_templateentity",pk);
        }
    }
    /**
     * Reads only the spreadjson and data fields of one report, with the key converted to long.
     */
    static class ReportDataProvider implements IDataProvider{
        @Override
        public DynamicObject query(Object pk) {
            return toPlainQuery("bcm_reportentity","spreadjson,data",new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(pk))});
        }
    }
    /**
     * The two defaults let each provider pick either a plain field query or a full entity load.
     */
    interface IDataProvider {
        public DynamicObject query(Object pk);

        default DynamicObject toPlainQuery(String entityName,String selectFields,QFilter[] filters){
            return  QueryServiceHelper.queryOne(entityName,selectFields,filters);
        }

        default DynamicObject queryModel(String entityName,Object pk){
            return BusinessDataServiceHelper.loadSingle(pk,
                    entityName);
        }
    }

    /**
     * 判断模板是否满足以下任一条件
     * 1，来自报表编制且为查询模板
     * 2，模板停用
     * 3，模板组没有有效的版本模板
     * @param tm tm
     * @param isFromReportWeave 是否来自报表编制
     * @param group2Id 可用模板组
     * @return
     */
    public static boolean isNeedShowTemplate(TemplateModel tm,boolean isFromReportWeave, Map<Long, Long> group2Id) {
        // Returns true when the template is query-use and the call comes from report preparation,
        // when it is disabled, or when its group has no entry in group2Id.
        if (isFromReportWeave && TemplateModel.UsageEnum.QUERY.getStatuValue().equals(tm.getUsage())) {
            return true;
        }
        if (TemplateModel.TplStatus.DISABLE == tm.getStatus()) {
            return true;
        }
        return group2Id.get(tm.getGroup()) == null;
    }
    public static List<String> getReportDataDimNums(long modelId) {
        // Currency, multi-GAAP, data type, process and intercompany are always included. Audit
        // trail, data sort and my-company are added only when the model has those dimensions.
        List<String> dimNums = Lists.newArrayList(DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(),
                DimTypesEnum.DATATYPE.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber());
        if (MemberReader.isExistAuditTrailDimension(modelId)) {
            dimNums.add(DimTypesEnum.AUDITTRIAL.getNumber());
        }
        if (MemberReader.isExistDatasortDimension(modelId)) {
            dimNums.add(DimTypesEnum.DATASORT.getNumber());
        }
        if (MemberReader.isExistMyCompanyDimension(modelId)) {
            dimNums.add(DimTypesEnum.MYCOMPANY.getNumber());
        }
        return dimNums;
    }

    /**
     * 获得指标中的存在的组织以及过滤条件
     * @param modelId 模型id
     * @param dimPropList 组织维度自定义属性列表
     * @param unCheckEntity 指标组织范围信息
     * @param unCheckEntityNums 组织范围中不存在的组织编码
     * @param orgDimProps 组织范围中无效的组织维度自定义属性编码
     * @return 组织范围中保留的组织及自定义属性
     */
    public static List<Map<String, String>> getLegalSelectOrgs(long modelId, DimPropList dimPropList,
                                                               String unCheckEntity,
                                                               Set<String> unCheckEntityNums,
                                                               Set<String> orgDimProps) {
        // Each JSON item carries oid, pid and number. Items with a pid are property members
        // written as "prop:value", and items without one are organizations found by id or, failing
        // that, by number. Valid items are changed in place to gain an entity display name and
        // returned. Invalid property numbers go to orgDimProps, and unknown organizations to
        // unCheckEntityNums.
        List<Map<String, String>> result = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(unCheckEntity)) {
            List<Map<String, String>> list = (List<Map<String, String>>)JSON.parseObject(unCheckEntity, List.class);
            if (CollectionUtils.isNotEmpty(list)) {
                String modelNum = MemberReader.findModelNumberById(modelId);
                if (dimPropList == null) {
                    Long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                    dimPropList = DimPropList.getDimPropList(dimensionId);
                }
                Set<String> propList = dimPropList.getPropList();
                for (Map<String, String> k : list) {
                    long memberId = Long.parseLong(k.get("oid"));
                    long pId = StringUtils.isNotEmpty(k.get("pid")) ? Long.parseLong(k.get("pid")) : 0L;
                    String memNum = k.get("number");
                    String name = "";
                    boolean isBreak = true;
                    if (pId != 0L) {
                        String[] split = memNum.split(":");
                        // A property item is valid only when its number splits into exactly two
                        // parts, the first is a known property, the field name is non-empty and
                        // the value exists. For example, "P1:V1" becomes "field name:value name"
                        // with rangevalue "10".
                        if (split.length == 2 && propList.contains(split[0])) {
                            String cusName = dimPropList.getFieldName(split[0]);
                            IDNumberTreeNode node = TemplateUtil.getCustomPropertyValueByNumber(PresetConstant.ENTITY_DIM, split[1], modelNum);
                            if (StringUtils.isNotEmpty(cusName) && node != IDNumberTreeNode.NotFoundTreeNode) {
                                name = cusName + ":" + node.getName();
                                isBreak = false;
                            }
                        }
                        if (isBreak) {
                            orgDimProps.add(memNum);
                        } else {
                            k.put("rangevalue", "10");
                        }
                    } else {
                        IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, PresetConstant.ENTITY_DIM, memberId);
                        if (node == IDNumberTreeNode.NotFoundTreeNode) {
                            node = BcmThreadCache.findMemberByNum(modelNum, PresetConstant.ENTITY_DIM, memNum);
                            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                name = node.getName();
                                isBreak = false;
                            } else {
                                unCheckEntityNums.add(memNum);
                            }
                        } else {
                            name = node.getName();
                            isBreak = false;
                        }
                    }
                    if (!isBreak) {
                        k.put("entity", name);
                        result.add(k);
                    }

                }
            }
        }
        return result;
    }

    /**
     * 从缓存中提取自定义属性
     * @param dimNum 组织维度编码
     * @param memNum 自定义属性编码
     * @param modelNum 模型编码
     * @return 自定义属性实例
     */
    public static IDNumberTreeNode getCustomPropertyValueByNumber(String dimNum, String memNum, String modelNum) {
        // Lookups are cached per model, dimension and number. A missing dimension or value returns
        // NotFoundTreeNode, which is cached as well.
        return (IDNumberTreeNode)ThreadCache.get(String.format("%s|%s|%s|%s", "CustomPropertyValue", modelNum, dimNum, memNum), () -> {
            Map<String, IDNumberTreeNode> nodeMap = (Map) MemberReader.getAllNodeByNumberFromCache("bcm_definedpropertyvalue", modelNum).get(dimNum);
            if (nodeMap == null) {
                return IDNumberTreeNode.NotFoundTreeNode;
            }
            if (nodeMap.containsKey(memNum)) {
                return nodeMap.get(memNum);
            }
            return IDNumberTreeNode.NotFoundTreeNode;
        });
    }

    public static void checkCM018Data(long modelId, long configId, String number) {
        // Runs only for the CM018 configuration. Entries whose num splits into two parts on ":"
        // are checked as property members; all others are checked as organizations by oid.
        if (ConfigEnum.CM018.getNumber().equals(number)) {
            DynamicObject configDyo = BusinessDataServiceHelper.loadSingle(configId, MetadataServiceHelper.getDataEntityType(ConfigEnum.CM018.getForm()));
            List<DynamicObject> saveDyos = new ArrayList<>(16);
            if (configDyo != null) {
                DynamicObjectCollection objects = configDyo.getDynamicObjectCollection("dentity");
                if (CollectionUtils.isEmpty(objects)) {
                    return;
                }
                DimPropList dimPropList = null;
                String modelNum = MemberReader.findModelNumberById(modelId);
                for (int i = 0; i < objects.size(); i++) {
                    DynamicObject object = objects.get(i);
                    long id = LongUtil.toLong(object.get("oid"));
                    String memNum = object.getString("num");
                    String[] split = memNum.split(":");
                    // Invalid entries are dropped, and valid ones get their entity display name
                    // refreshed. An entry with two parts but an unknown property is dropped.
                    boolean isBreak = true;
                    if (split.length == 2) {
                        if (dimPropList == null) {
                            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, PresetConstant.ENTITY_DIM);
                            dimPropList = DimPropList.getDimPropList(dimensionId);
                        }
                        Set<String> propList = dimPropList.getPropList();
                        if (propList.contains(split[0])) {
                            String cusName = dimPropList.getFieldName(split[0]);
                            IDNumberTreeNode node = TemplateUtil.getCustomPropertyValueByNumber(DimTypesEnum.ENTITY.getNumber(), split[1], modelNum);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(cusName) && node != IDNumberTreeNode.NotFoundTreeNode) {
                                isBreak = false;
                                object.set("rangevalue", "10");
                                object.set("entity", cusName + ":" + node.getName());
                            }
                        }
                    } else {
                        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelId, id);
                        if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                            isBreak = false;
                            object.set("entity", treeNode.getName());
                        }
                    }
                    if (!isBreak) {
                        saveDyos.add(object);
                    }
                }
                // The collection is cleared and refilled with the valid entries. The save keeps
                // the modify date unchanged via the updateModifyDate option. An empty entry list
                // returns before the save.
                configDyo.getDynamicObjectCollection("dentity").clear();
                if (CollectionUtils.isNotEmpty(saveDyos)) {
                    configDyo.set("dentity", saveDyos);
                }
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(new DynamicObject[] { configDyo }, op);
            }
        }
    }

    public static String getMemberNumber(IDimMember member) {
        String dimNumber = member.getDimension().getNumber();
        //如果是组织维度，那么可能是组织自定义属性成员
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && member.getPar_SonNum() != null) {
            return member.getPar_SonNum();
        }
        return member.getNumber();
    }
}
