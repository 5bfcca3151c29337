/*
 * Builds, recalculates and deletes equity elimination working papers for the one model, scenario,
 * year, period and organization held in a GenerateContext. generatePaper locks that node and picks
 * enabled, effective templates of the organization or, for type-2 templates, of its parents. It
 * then deletes earlier automatic papers through deletePaperNormal, and buildPaper matches each
 * template with investment and change relations, floats its formulas, runs its rules and saves a
 * paper. Deletion passes through six collect, filter and delete steps that share id sets and
 * invLimSheets held in fields. One lazily built formula service is reused and needs a fresh
 * parameter for each paper.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.sheet.formula.InvFormulaParam;
import kd.fi.bcm.business.invest.sheet.formula.InvSheetEntryFormulaLog;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestSpreadFormulaService;
import kd.fi.bcm.business.invest.sheet.log.IInvLimSheetLogServer;
import kd.fi.bcm.business.invest.sheet.log.InvLimSheetLogServer;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.enums.invest.SheetStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.collections.CollectionUtils;

public class InvElimPaperGenerateService {
    protected final static WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);
    /**
     * Property key for numbers, used both for template numbers and for the organization, account
     * and counterparty numbers stored in cell user objects.
     */
    public static final String NUMBER = "number";
    /**
     * Receives the success or failure log of a generation run, and records every extended-data row
     * collected for deletion; it comes either from the operation type or straight from the caller,
     * depending on the constructor.
     */
    private final IInvLimSheetLogServer logServer;
    /**
     * Gathers messages about linked adjustment entries that could not be removed because of data
     * locks. buildPaper returns them through the Set's toString. clear() does not reset this set,
     * so messages accumulate across calls on one instance.
     */
    private Set<String> errMsg = new HashSet<>();
    /**
     * Holds the model, scenario, year, period and organization that every query and save in this
     * class filters on; it is set once in the constructor.
     */
    protected GenerateContext ctx;
    /**
     * 待删除的底稿ID
     */
    private final Set<Long> delSheetPks = new HashSet<>(16);
    /**
     * 删除底稿类型的调整分录ID
     */
    private final Set<Long> delEntryPks = new HashSet<>(16);
    /**
     * 待删除的投资扩展数据ID
     */
    private final Set<Long> delExtendDataPKs = new HashSet<>(16);
    /**
     * Templates that passed fliterTemplate in the current generatePaper run; their ids drive the
     * relation-type and consolidation-scheme lookups that buildPaper reads.
     */
    List<DynamicObject> needCreateTemps;

    /**
     * Papers found by collectDelSheet, including their serialized data;
     * collectTempModelAccRelation reads this later, so collectDelSheet must run first.
     */
    DynamicObjectCollection invLimSheets;


    /**
     * 指定生成哪个阶段的底稿（不指定为生成所有阶段底稿）
     */
    private List<String> specifiedProcess = null;

    /**
     * Templates of needCreateTemps grouped by process number and read by buildPaper one process at
     * a time; templates without a process are not in the map and so get no paper.
     */
    private Map<String, List<DynamicObject>> templateGroupByProcess;
    /**
     * 底稿模板归集的模板id和模板关联的股权关系多基础资料值
     */
    private Map<Long /* 模板id */, List<DynamicObject> /* 股权关系多基础资料值 */> temp2RelationType;

    /**
     * 底稿模板归集的模板id和模板关联的股权方案基础资料值
     */
    private Map<Long /* 模板id */, List<DynamicObject> /* 股权方案基础资料值 */> temp2CslMap;


    /**
     * 底稿归集：模板编码与归集来源的单位编码
     */
    private Map<String /* templateNumber */, Set<String> /* OrgUnitNumbers */> temp2MergeMap = new HashMap<>(16);
    /**
     * Ids passed to the last deletePaperNormal call; getOrgUnitNumbers falls back on them when the
     * context organization is not found.
     */
    private Collection<Long> paper2DeleteIds;

    /**
     * Template numbers chosen by the caller. They are honoured only when isInvestGenWay is false
     * and the set is not empty; templates and papers with other numbers are then ignored in both
     * generation and deletion.
     */
    private Set<String> templateList;

    //区分是投资关系还是抵消指标
    private Boolean isInvestGenWay = true;

    //元素模版类型,抵消或调整
    private int elimTemplateType = 1;

    /**
     * Created on first use by getFormulaFloatService and shared by every paper this instance
     * builds or recalculates.
     */
    private InvestSpreadFormulaService formulaFloatService;


    public Set<String> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(Set<String> templateList) {
        this.templateList = templateList;
    }

    /**
     * True, the default, builds papers only for templates with matching relations. False is
     * element mode, where templateList filters templates and a template without relations still
     * yields a paper.
     */
    public void setInvestGenWay(Boolean investGenWay) {
        isInvestGenWay = investGenWay;
    }

    /**
     * Value 2 switches template gathering to parent organizations, narrows processes to ERAdj and
     * RAdj, and adds shareholder filters to the relation query; any other value, 1 by default,
     * uses the current organization.
     */
    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }


    /**
     * Shared by rule-result filling and relation collection, so both read value and relation cells
     * with the same layout.
     */
    public static String getSpreadType(Sheet sheet, long templateId) {
        return InvExtDataSpreadServiceHelper.getSpreadType(sheet, templateId);
    }


    /**
     * Size of the paper set from the last deletion; generatePaper resets it through clear() before
     * deleting again.
     */
    public int delSheetCount() {
        return delSheetPks.size();
    }

    /**
     * Entries left after deletePaperAndEntryFilter removed the locked ones, so locked entries are
     * not counted.
     */
    public int delEntryCount() {
        return delEntryPks.size();
    }


    /**
     * Builds its own log server from the node and operation type; the other constructor takes an
     * existing one from the caller instead.
     */
    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId,
                                       InvLimSheetLogConstant.Operation operationType) {
        ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        logServer = InvLimSheetLogServer.buildInvLimSheetLogServer(modelId, scenarioId, fyId, periodId, unitId, operationType);
    }

    public InvElimPaperGenerateService(Long modelId, Long scenarioId, Long fyId, Long periodId, Long unitId,
                                       IInvLimSheetLogServer logServer) {
        ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        this.logServer = logServer;
    }

    /**
     * Narrows getProcesses and reCalculatePaperById to these process numbers; null, the default,
     * keeps all processes, while an empty list leaves none.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * The base list is ERAdj and RAdj for elimTemplateType 2, otherwise the flattened unit
     * elimination processes of the model. retainAll then keeps only those also in specifiedProcess
     * and keeps the base order; for type 2 with specified [RAdj, X] the result is [RAdj]. An empty
     * result makes buildPaper return zero papers, and collectDelSheet matches no papers.
     */
    private List<String> getProcesses() {
        List<String> processList = new ArrayList<>();
        if (this.elimTemplateType == 2) {
            processList.add("ERAdj");
            processList.add("RAdj");
        } else {
            MergeControlHelper.getUnitElimProcesses(ctx.getModelId()).forEach(processList::addAll);
        }
        if (specifiedProcess != null) {
            processList.retainAll(specifiedProcess);
        }
        return processList;
    }

    /**
     * 生成底稿。
     *
     * @return 生成的底稿数量及错误信息
     */
    public Pair<Integer, String> generatePaper() {
        // These numbers form the lock key, so two runs for the same node exclude each other while
        // other nodes can run in parallel.
        String showNumber = ctx.getModelShowNum();
        String scenario = ctx.getScenariodNum();
        String year = ctx.getFyNum();
        String period = ctx.getPeriodNum();
        String orgUnit = ctx.getOrgUnitNumber();

        //清理缓存
        clear();
        //加锁，防止重复打开底稿生成
        DLock lock = DLock.create(InvSheetConstant.lockKey(showNumber, scenario, year, period, orgUnit));
        try (DLock ignored = lock) {
            // A failed tryLock returns count 0 with a message at once instead of waiting for the
            // other run.
            if (!lock.tryLock()) {
                return Pair.onePair(0, ResManager.loadKDString("该节点权益底稿正在生成，请勿重复点击。", "InvElimPaperGenerateService_1", "fi-bcm-business"));
            }
            try {
                // Without a template catalog numbered INVELIM for the model, -1 and no message are
                // returned, and nothing is deleted or built.
                if (!QueryServiceHelper.exists("bcm_papertemplatecatalog",
                        new QFilter[]{new QFilter("model", "=", ctx.getModelId()),
                                new QFilter(NUMBER, "=", TemplateCatalogEnum.INVELIM.getNumber())})) {
                    //未维护抵消底稿模板目录
                    return Pair.onePair(-1, null);
                }
                //底稿归集的单位范围
                Set<String> units = new HashSet<>(16);
                // 归集到的模板
                List<DynamicObject> tempList = new ArrayList<>(16);
                // The predicate returns false on every path, so it serves only to visit the member
                // nodes. The parent of each visited node, unless null or the Entity root, is added
                // to units once, its distributed templates are gathered, and temp2MergeMap records
                // which parents brought each template number. A template reached through two
                // parents enters tempList twice; fliterTemplate drops the repeated id.
                if (this.elimTemplateType == 2) {
                    MemberReader.findEntityMemberByPredicate(ctx.getModelNum(), orgUnit,
                            // 按成员节点的上级组织归集模板
                            orgNode -> {
                                IDNumberTreeNode smallParentNode = orgNode.getParent();
                                if (smallParentNode == null || "Entity".equals(smallParentNode.getNumber())) {
                                    return false;
                                }
                                // 上级组织加入拟生成底稿的单位范围
                                if (units.add(smallParentNode.getNumber())) {
                                    //对方来抵消的底稿
                                    DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
                                            smallParentNode.getId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
                                    for (DynamicObject template : templates) {
                                        temp2MergeMap.computeIfAbsent(template.getString(NUMBER), k -> Sets.newHashSet())
                                                .add(smallParentNode.getNumber());
                                        tempList.add(template);
                                    }
                                    return false;
                                }
                                return false;
                            });
                } else {
                    // Here the scope is only the current organization and the templates
                    // distributed to it, so temp2MergeMap maps each template number to that one
                    // organization.
                    units.add(ctx.getOrgUnitNumber());
                    //自己来抵消的底稿
                    DynamicObjectCollection templates = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
                            ctx.getOrgUnitId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId());
                    for (DynamicObject template : templates) {
                        temp2MergeMap.computeIfAbsent(template.getString(NUMBER), k -> Sets.newHashSet())
                                .add(ctx.getOrgUnitNumber());
                        tempList.add(template);
                    }
                }

                // The result is kept in a field because its ids drive the relation-type load just
                // below and its grouping drives buildPaper.
                this.needCreateTemps = fliterTemplate(tempList);

                this.templateGroupByProcess = this.getTemplateGroup(needCreateTemps);


                // Reloads the chosen templates to read their multi-valued relation-type and
                // consolidation-scheme fields into maps keyed by template id. A template with
                // neither value has no map entry, and buildPaper then uses empty lists.
                DynamicObject[] templateDys = BusinessDataServiceHelper.load("bcm_papertemplate",
                        String.join(",", "id", "invrelationtype", "relacslscheme"),
                        new QFBuilder("id", "in", needCreateTemps.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet())).toArray()
                );

                temp2RelationType = new HashMap<>();
                temp2CslMap = new HashMap<>();

                for (DynamicObject tmp : templateDys) {
                    tmp.getDynamicObjectCollection("invrelationtype").forEach(
                            rela -> temp2RelationType.computeIfAbsent(tmp.getLong("id"), k -> Lists.newArrayList())
                                    .add(rela)
                    );
                    tmp.getDynamicObjectCollection("relacslscheme").forEach(
                            csl -> temp2CslMap.computeIfAbsent(tmp.getLong("id"), k -> Lists.newArrayList())
                                    .add(csl)
                    );
                }

                // 删除底稿预置数据（即底稿来源为自动生成的）
                deletePaperNormal(Collections.emptySet());
                // Earlier automatic papers of the node and processes are removed before this
                // transaction opens. Building runs in a new transaction; any throwable marks it
                // for rollback, writes the failure log and is rethrown.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        Pair<Integer, String> result = buildPaper(units);
                        // 记录成功或失败的日志
                        logServer.successLogAsync();
                        return result;
                    } catch (Throwable t) {
                        tx.markRollback();
                        logServer.failLogAsync();
                        throw t;
                    }
                }
            } finally {
                // Runs on every path once tryLock has succeeded; the early return above comes
                // before this try and relies only on closing the resource.
                lock.unlock();
            }
        }
    }

    /**
     * Empties the three delete-id sets so that ids from an earlier deletePaperNormal on this
     * instance are not deleted or counted again; errMsg and temp2MergeMap are left as they are.
     */
    private void clear() {
        if (CollectionUtils.isNotEmpty(delEntryPks)) {
            delEntryPks.clear();
        }
        if (CollectionUtils.isNotEmpty(delExtendDataPKs)) {
            delExtendDataPKs.clear();
        }
        if (CollectionUtils.isNotEmpty(delSheetPks)) {
            delSheetPks.clear();
        }
    }

    /**
     * Recomputes saved papers in place instead of creating new ones. The process list is the unit
     * elimination processes plus ERAdj and RAdj, narrowed by specifiedProcess. Papers are grouped
     * by their template's process, and papers of a process outside the list are skipped without an
     * error. An empty id collection returns -1 and null. Otherwise the result holds the count
     * saved, their names, and paper ids mapped to an error when their template no longer exists.
     */
    public Pair<Integer, Pair<List<String>, Map<Long, String>>> reCalculatePaperById(Collection<Long> paperIds,
                                                                                     boolean excuteCalculate, boolean excuteRule) {
        if (CollectionUtils.isEmpty(paperIds)) {
            return Pair.onePair(-1, null);
        }
        // 底稿ID+报错原因
        Map<Long, String> errorMap = new HashMap<>();
        List<String> processList = new ArrayList<>();
        MergeControlHelper.getUnitElimProcesses(ctx.getModelId()).forEach(processList::addAll);
        processList.add("ERAdj");
        processList.add("RAdj");
        if (specifiedProcess != null) {
            processList.retainAll(specifiedProcess);
        }

        Set<Long> templateIds = new HashSet<>();
        List<DynamicObject> paperList = new ArrayList<>(16);
        // peek fills templateIds as a side effect while groupingBy consumes the stream, so the ids
        // are complete before the template query below.
        Map<String, List<DynamicObject>> invLimSheetsMap = Arrays.stream(BusinessDataServiceHelper.load(
                        "bcm_invlimsheetentity", new StringJoiner(",").add("modifier")
                                .add("modifytime").add("template.process").add("id").add("name").add("number").add("from").add("template")
                                .add("template.number").add("template.extdimid.number").add("template.invrelationtype")
                                .add("data").toString(),
                        new QFBuilder("id", "in", paperIds).toArray()))
                .peek(entry -> templateIds.add(DynUtils.getBaseId("template.id", entry, "template")))
                .collect(Collectors.groupingBy(p -> p.getString("template.process.number")));
        // 取出所有模板值缓存起来
        String selectFields = new StringJoiner(",").add("id").add("name").add("number").add("spreadjson")
                .add("data").add("spreadtype").add("versionnumber").add("templatecatalog").add("extdimid")
                .add("process").add("process.number").add("floatfieldorder").add("executeorder").add("group").add("status").toString();
        // Templates are cached by id for ordering and recalculation; the query is by id, so toMap
        // meets no duplicate keys.
        Map<Long, DynamicObject> tmplMap = QueryServiceHelper.query("bcm_papertemplate",
                        String.join(",", selectFields),
                        new QFBuilder("id", "in", templateIds).toArray())
                .stream()
                .collect(Collectors.toMap(p -> p.getLong("id"), p -> p));
        AtomicInteger countSheet = new AtomicInteger();
        List<String> successTempNumList = new ArrayList<>();
        // All processes are updated in one transaction; paperList is saved and cleared per
        // process, so each update holds only that process's papers.
        PlatUtil.executeWithTX(TX -> {
            for (String process : processList) {
                List<DynamicObject> entryDynList = invLimSheetsMap.get(process);
                if (CollectionUtil.isEmpty(entryDynList)) {
                    continue;
                }
                // The constant first comparator ties every pair, so order comes from the
                // template's executeorder, ascending, with a missing template or order last. For
                // orders 3, none and 1 the papers run as 1, 3, none. Unlike buildPaper, zero is
                // not moved to the end here.
                Comparator<DynamicObject> comparator = Comparator.comparing(k -> 0);
                entryDynList.sort(comparator.thenComparing(value -> {
                    DynamicObject tmplValue = tmplMap.get(DynUtils.getBaseId("template.id", value, "template"));
                    return tmplValue == null ? null : tmplValue.getBigDecimal("executeorder");
                }, Comparator.nullsLast(BigDecimal::compareTo)));

                for (DynamicObject entryDyn : entryDynList) {
                    DynamicObject tmpl = tmplMap.get(DynUtils.getBaseId("template.id", entryDyn,
                            "template"));
                    // A missing template is recorded under the paper id with its name and number,
                    // and the paper is neither recalculated nor counted.
                    if (tmpl == null) {
                        errorMap.put(entryDyn.getLong("id"),
                                String.format(ResManager.loadKDString("底稿【%1$s(%2$s)】模板不存在，请检查。",
                                        "InvElimPaperGenerateService_6", "fi-bcm-business"),
                                        entryDyn.getString("name"), entryDyn.getString("number")));
                        continue;
                    }
                    // The saved data is deserialized, and the shared formula service is pointed at
                    // this paper before any calculation, so it does not work on the previous
                    // paper's spread.
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(
                            (String) entryDyn.get("data"));

                    this.getFormulaFloatService().setParam(buildInvFormulaParam(tmpl, entryDyn, spreadManager));

                    reCalculatePaper(tmpl, spreadManager, excuteCalculate, excuteRule);

                    // The recalculated spread is stored back serialized, with the current user as
                    // modifier and now as modify time; only papers that reach this point are in
                    // the update.
                    entryDyn.set("data", ObjectSerialUtil.toByteSerialized(spreadManager));
                    entryDyn.set("modifier", AdjustQueryServiceHelper.loadSingle(ctx.getModelNum(),
                            "bos_user", ctx.getUser()));
                    entryDyn.set("modifytime", new Date());
                    paperList.add(entryDyn);
                    countSheet.getAndIncrement();
                    successTempNumList.add(entryDyn.getString("name"));
                }
                if (!paperList.isEmpty()) {
                    SaveServiceHelper.update(paperList.toArray(new DynamicObject[0]));
                    paperList.clear();
                }
            }
        });
        return Pair.onePair(countSheet.get(), Pair.onePair(successTempNumList, errorMap));
    }


    /**
     * Builds at most one new paper per template and saves each process's papers in one batch.
     * Relations are looked up in a table whose rows are organization numbers and whose columns are
     * relation-type numbers, merged from investment relations and enabled change relations.
     * Guava's putAll lets a change-table cell replace an investment-table cell with the same keys.
     * The result holds the count of papers built and the lock messages, or null when there are
     * none.
     */
    private Pair<Integer, String> buildPaper(Set<String> units) {
        List<String> processes = getProcesses();
        if (CollectionUtils.isEmpty(processes)) {
            return Pair.onePair(0, null);
        }
        Table<String, String, List<InvLimSheetHeadInfo>> relaTable = getRelaysMap(units);
        Table<String, String, List<InvLimSheetHeadInfo>> changeRelaTable = getChangeRelaysMap(units);
        relaTable.putAll(changeRelaTable);
        int countSheet = 0;
        List<DynamicObject> paperList = new ArrayList<>(16);
        for (String process : processes) {
            List<DynamicObject> templates = templateGroupByProcess.get(process);
            if (CollectionUtils.isEmpty(templates)) {
                continue;
            }
            Comparator<DynamicObject> comparator = Comparator.comparing(k -> 0);
            // Templates whose executeorder is zero go after all others, and the rest run in
            // ascending order; orders 0, 2 and 1 give 1, 2, 0.
            templates.sort(comparator.thenComparing((r1, r2) -> {
                if (r1.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                    return r2.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0 ? 0 : 1;
                }
                if (r2.getBigDecimal("executeorder").compareTo(BigDecimal.ZERO) == 0) {
                    return -1;
                }
                return r1.getBigDecimal("executeorder")
                        .compareTo(r2.getBigDecimal("executeorder"));
            }).thenComparing(value -> value.getBigDecimal("executeorder"), Comparator.nullsLast(BigDecimal::compareTo)));

            // 按合并方案ID索引的组织根节点
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), "Entity");
            // Children of the Entity root are keyed by their consolidation-scheme id, so a
            // template's scheme leads to its root; when two children share a scheme, the first one
            // kept by the stream is used.
            Map<Long, IDNumberTreeNode> csl2RootNodeMap = entityNode.getChildren().stream()
                    .collect(Collectors.toMap(child -> LongUtil.toLong(child.getProperty("cslscheme.id")),
                            child -> child, (v1, v2) -> v1));

            // 开始处理模板对应的投资关系
            List<InvLimSheetHeadInfo> relas = new ArrayList<>(16);
            for (DynamicObject tmp : templates) {
                // relas is reused across templates and emptied first, so each template sees only
                // its own relations.
                relas.clear();
                // 模板关联的股权多基础资料值
                List<DynamicObject> relationTypes = temp2RelationType.getOrDefault(tmp.getLong("id"), Collections.emptyList());
                if (this.elimTemplateType == 2) {
                    // 对方来抵消的模板，需归集多个组织的投资关系
                    Set<String> mergeScope = temp2MergeMap.get(tmp.getString(NUMBER));
                    // For each consolidation scheme linked to the template that has a root, the
                    // effective organizations mapped to the current organization number are looked
                    // up, and the relations of each one's parent are added. mergeScope.remove
                    // keeps only parents that brought this template in generatePaper and lets each
                    // be used once per template. The removal also shrinks the set held in
                    // temp2MergeMap.
                    for (DynamicObject cslDy : temp2CslMap.getOrDefault(tmp.getLong("id"), Collections.emptyList())) {
                        IDNumberTreeNode cslRoot = csl2RootNodeMap.get(cslDy.getLong("fbasedataid.id"));
                        if (cslRoot == null) {
                            continue;
                        }
                        // 查询该方案下当前组织对应的有效组织
                        Set<Long> unitIdList = InvestServiceHelper.queryEffectiveOrgMapCacheNoMerge(this.ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), cslRoot.getId())
                                .getOrDefault(ctx.getOrgUnitNumber(), Collections.emptySet());
                        for (Long unitId : unitIdList) {
                            // 取组织的上级组织，且只处理归集范围内尚未处理的上级组织
                            IDNumberTreeNode unitParNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", unitId).getParent();
                            if (unitParNode == null || "Entity".equals(unitParNode.getNumber())) {
                                continue;
                            }
                            if (!mergeScope.remove(unitParNode.getNumber())) {
                                continue;
                            }
                            Map<String, List<InvLimSheetHeadInfo>> unitRelaMap = relaTable.row(unitParNode.getNumber());
                            if (!unitRelaMap.isEmpty()) {
                                // For each relation type the helper yields from the template's
                                // list, that column of the parent's row is appended; a type with
                                // no column adds nothing.
                                InvRelationTypeHelper.foreachRelationType(relationTypes,
                                        relationTypeNumber -> relas.addAll(unitRelaMap.getOrDefault(relationTypeNumber, Collections.emptyList())));
                            }
                        }
                    }
                } else {
                    // 只需获取当前组织的投资关系
                    Map<String, List<InvLimSheetHeadInfo>> unitRelaMap = relaTable.row(ctx.getOrgUnitNumber());
                    // Templates not of type 2 read only the current organization's row, and the
                    // same relation-type filtering applies.
                    if (!unitRelaMap.isEmpty()) {
                        InvRelationTypeHelper.foreachRelationType(relationTypes,
                                relationTypeNumber -> relas.addAll(unitRelaMap.getOrDefault(relationTypeNumber, Collections.emptyList())));
                    }
                }
                // 生成底稿数据包
                DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_invlimsheetentity");
                // The global id is set before the formula param is built, because
                // buildInvFormulaParam copies this id into the param as the paper entry id.
                mulEntryObj.set("id", GlobalIdUtil.genGlobalLongId());
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(
                        (String) tmp.get("data"));
                Sheet sheet = spreadManager.getBook().getSheet(0);

                // The spread type and template id are put on the first sheet's user object, so
                // they travel inside the serialized paper data.
                sheet.getUserObject().put("spreadtype", tmp.get("spreadtype"));
                sheet.getUserObject().put("tempId", tmp.getLong("id"));

                this.getFormulaFloatService().setParam(buildInvFormulaParam(tmp, mulEntryObj, spreadManager));
                // 如果当前模板存在股权关系则重排模板指定的浮动规则并加载到 InvestSpreadFormulaService
                // 触发公式浮动及数据提取
                if (!relas.isEmpty()) {
                    // With relations, the list is reordered by the template's float-field order
                    // when one is set, loaded as float headers, and floated. The paper then runs
                    // open-time rules, formula calculation, extended-data saving and manual rules.
                    String floatOrder = (String) tmp.get("floatfieldorder");
                    if (!StringUtils.isBlank(floatOrder)) {
                        floatOrderResort(relationTypes, relas, floatOrder);
                    }
                    // 浮动公式加载投资关系
                    this.getFormulaFloatService().loadInvestRelaHead(relas);
                    // 公式浮动
                    this.getFormulaFloatService().floatFormula();
                    //按照模板是否需要执行公式和规则
                    reCalculatePaper(tmp, spreadManager, true, true);
                } else {
                    // 按投资关系生成时，没有符合浮动条件的股权关系不生成底稿；否则即使没有股权关系，仍然生成
                    if (isInvestGenWay) {
                        // In investment mode, a template with no matching relations yields no
                        // paper and is not counted. In element mode the formulas still float over
                        // an empty list, but no rules or calculation run.
                        continue;
                    }
                    // 浮动公式加载投资关系
                    this.getFormulaFloatService().loadInvestRelaHead(relas);
                    // 公式浮动
                    this.getFormulaFloatService().floatFormula();
                }
                // 设置底稿数据内容
                mulEntryObj.set("number", tmp.getString("number")
                        + "_V" + tmp.getBigDecimal("versionnumber").setScale(1));
                // The number set just above joins the template number, _V and the version with one
                // decimal, so template T01 at version 2 gives T01_V2.0. setScale(1) without a
                // rounding mode throws ArithmeticException for a version such as 2.15.
                mulEntryObj.set("name", tmp.getString("name"));
                mulEntryObj.set("template", tmp.getString("id"));
                mulEntryObj.set("model", ctx.getModelId());
                mulEntryObj.set("scenario", ctx.getScenarioId());
                mulEntryObj.set("year", ctx.getFyId());
                mulEntryObj.set("period", ctx.getPeriodId());
                // The paper always belongs to the context organization, even when its relations
                // came from parent organizations on the type-2 path.
                mulEntryObj.set("entity", ctx.getOrgUnitId());
                mulEntryObj.set("creator", ctx.getUser());
                mulEntryObj.set("createtime", new Date());
                mulEntryObj.set("data",
                        ObjectSerialUtil.toByteSerialized(spreadManager));
                mulEntryObj.set("spreadjson", tmp.getString("spreadjson"));
                mulEntryObj.set("cslscheme", ctx.getCslId());
                mulEntryObj.set("catalog", tmp.getString("templatecatalog"));
                // Marked as generated automatically, which is what collectDelSheet selects when no
                // ids are given, so the next run replaces these papers.
                mulEntryObj.set("from", SheetStatusEnum.AUTO.status());
                paperList.add(mulEntryObj);
                countSheet++;

            }
            if (!paperList.isEmpty()) {
                // The objects are new, so they are saved rather than updated, one batch per
                // process.
                SaveServiceHelper.save(paperList.toArray(new DynamicObject[0]));
                paperList.clear();
            }
        }
        // A non-empty set is returned in its toString form, for example a single message inside
        // square brackets.
        return Pair.onePair(countSheet, errMsg.isEmpty() ? null : errMsg.toString());
    }

    /**
     * Ties the shared formula service to one paper: its entry id, its spread manager, the context
     * organization, and the template's process and spread type. Callers set the result on the
     * service before floating or calculating.
     */
    private InvFormulaParam buildInvFormulaParam(DynamicObject tmpDyn, DynamicObject entryDyn,
                                                 SpreadManager spreadManager) {
        InvFormulaParam param = new InvFormulaParam();
        param.setInvEntryId(entryDyn.getLong("id"));
        param.setSm(spreadManager);
        param.setOrgUnitId(ctx.getOrgUnitId());
        param.setProcess(tmpDyn.getString("process.number"));
        param.setSpreadtype(tmpDyn.getString("spreadtype"));
        return param;
    }

    private void reCalculatePaper(DynamicObject tmpDyn, SpreadManager spreadManager,
                                  boolean excuteCalculate, boolean excuteRule) {
        // Open-time rules run first, so their results exist in the extended data that
        // fillRuleResult2Sheet reads into cells. Formulas are then calculated over those values,
        // and extended data is saved last so it holds the calculated cells.
        if (excuteCalculate) {
            execBizRule(tmpDyn, InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode());
            // 填充规则结果到底稿单元格中
            fillRuleResult2Sheet(tmpDyn, spreadManager.getBook().getSheet(0));
            // 底稿公式计算
            InvestFormulaLog.createLogPoint(
                    InvFormulaLogTypeEnum.InvSheetFormulaLog.getLogType(), ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId(), tmpDyn.getLong("id"));
            // Calculation runs between createLogPoint and removeLogPoint, with the node and
            // template id as the log point's keys.
            this.getFormulaFloatService().calculateSpreadManagerFormulas();
            InvestFormulaLog.removeLogPoint();
            // 投资扩展数据保存
            saveExtData(tmpDyn, spreadManager);
        }
        // Manual rules run after calculation and saving, whether or not excuteCalculate was set.
        if (excuteRule) {
            execBizRule(tmpDyn, InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode());
        }
    }

    /**
     * Created once per service instance with model, scenario, year and period, the context
     * organization as both merge and execute organization, and that organization's consolidation
     * scheme. Later calls return the same object, so each use must first replace its param.
     */
    public InvestSpreadFormulaService getFormulaFloatService() {
        if (formulaFloatService == null) {
            InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
            context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
            context.setMergeOrgId(ctx.getOrgUnitId());
            context.setExecuteOrgId(ctx.getOrgUnitId());
            formulaFloatService = new InvestSpreadFormulaService(context);
        }
        return formulaFloatService;
    }

    /**
     * Writes rule results from the template's extended data into value cells. The cells on each
     * value cell's row and column give the relation, unit organization, shareholder, invested
     * company and account; with the context organization they form the key looked up in the result
     * table. Cells that hold a formula are never overwritten, and cells whose result is null keep
     * their value.
     */
    private void fillRuleResult2Sheet(DynamicObject template, Sheet sheet) {
        InvEDResultCellTable calValueTable = queryRuleResult(template);
        if (calValueTable.isEmpty()) {
            return;
        }
        String defaultRelationTypeNumber = PaperTemplateService.getDefaultRelationTypeNumber(template.getLong("id"));
        String spreadType = getSpreadType(sheet, template.getLong("id"));
        InvPaperSheetIteratorService invPaperSheetIteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        invPaperSheetIteratorService.iterationValueCellAxis((rltCell, orgCell, shareholderCell, investedCell, accCell, valueCell) -> {
            String shareholder = shareholderCell.getUserObject("number", "");
            String investOrg = investedCell.getUserObject(NUMBER, "");
            String unitOrg = orgCell.getUserObject(NUMBER, "");
            // This call may also write the paper's default type onto the relation cell when the
            // cell has none.
            String relationType = getRelationType(defaultRelationTypeNumber, rltCell, shareholder, investOrg);
            String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
            String accountNumber = accCell.getUserObject(NUMBER, "");
            if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.nonNull(accountNumber)
                    && Objects.nonNull(relationType) && Objects.nonNull(categorized) && Objects.nonNull(unitOrg)
                    && Objects.isNull(valueCell.getFormula())) {

                ExtendExtUniqueKey uniqueKey = new ExtendExtUniqueKey(accountNumber, ctx.getOrgUnitNumber(),
                        unitOrg, shareholder, investOrg, relationType, categorized);
                // unique_info拼个组织，取规则计算出来的结果
                Pair<Long, Object> valuePair = calValueTable.getValuePair(uniqueKey);
                if (valuePair != null && Objects.nonNull(valuePair.p2) && Objects.isNull(valueCell.getFormula())) {
                    valueCell.setValue(valuePair.p2);
                }
            }
        });
    }

    /**
     * Reads the relation type stored on the relation cell. When it is missing and both shareholder
     * and invested company are given, the paper's default type is used and written onto the cell,
     * so later reads of that cell return it. With either party null, a missing type stays null,
     * and fillRuleResult2Sheet then skips the cell.
     */
    public static String getRelationType(String relationTypeFromPaper, Cell rltCell,
                                         Object shareholder, Object investOrg) {
        String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
        if (Objects.nonNull(shareholder) && Objects.nonNull(investOrg) && Objects.isNull(relationType)) {
            //获取给出默认关系类型赋值
            relationType = relationTypeFromPaper;
            rltCell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), relationType);
        }
        return relationType;
    }


    /**
     * Looks up the extended model linked to the template. If none exists, an empty table is
     * returned and fillRuleResult2Sheet leaves the sheet unchanged. Otherwise that model's
     * extended data is queried for the context scenario, year and period, this template's number
     * and the context organization.
     */
    private InvEDResultCellTable queryRuleResult(DynamicObject template) {
        long extModelId = template.getLong("extdimid");
        DynamicObject extModel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,extendsgroup.id,extendsgroup.number",
                new QFilter[]{new QFilter("id", "=", extModelId)});
        // 未找到扩展建模，返回空数据
        if (Objects.isNull(extModel)) {
            return new InvEDResultCellTable();
        }
        // 构造扩展数据查询对象
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(ctx.getModelShowNum(),
                extModel.getString("extendsgroup.number"),
                extModel.getString("number"));
        edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
        // 筛选场景
        edQueryComInfo.addDimFilter("Scenario", ctx.getScenariodNum());
        // 年
        edQueryComInfo.addDimFilter("Year", ctx.getFyNum());
        // 期间
        edQueryComInfo.addDimFilter("Period", ctx.getPeriodNum());
        // 模板
        edQueryComInfo.addFilter("templatenumber", template.getString("number"));
        // 当前组织
        edQueryComInfo.addFilter("org", ctx.getOrgUnitNumber());
        return InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);
    }


    /**
     * Builds a chain of comparators from the template's float-field order, one per key whose value
     * is true, in the order the parsed map yields them. The relation-type key sorts by position in
     * the template's relation-type list, and a type not in that list gets 0 and ties with the
     * first. The holder key sorts by shareholder number, and any other key by invested company
     * number. With types [A, B], relation type before holder: (B, S1), (A, S2), (A, S1) become (A,
     * S1), (A, S2), (B, S1).
     */
    private void floatOrderResort(List<DynamicObject> relationTypes, List<InvLimSheetHeadInfo> relas, String floatOrder) {
        List<Comparator<InvLimSheetHeadInfo>> orderList = new ArrayList<>(3);
        JSONObjectUtil.parseObjectOrder(floatOrder).forEach((k, v) -> {
            // Every value must be a Boolean; a false value adds no comparator.
            if ((Boolean) v) {
                // 将浮动关系类型按照基础资料的顺序加权
                if (InvSheetTemplateConstant.FloatFeildEnum.INVRELATIONTYPE.getCode().equals(k)) {
                    Map<String, Integer> indexMap = new HashMap<>();
                    IntStream.rangeClosed(0, relationTypes.size() - 1).forEach(i -> indexMap.put(relationTypes.get(i).getString("fbasedataid.number"), i));
                    orderList.add(Comparator.comparing(p -> indexMap.getOrDefault(p.getRelationType(), 0)));
                } else if (InvSheetTemplateConstant.FloatFeildEnum.HOLDER.getCode().equals(k)) {
                    orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getShareholderNumber));
                } else {
                    orderList.add(Comparator.comparing(InvLimSheetHeadInfo::getInvestedCompanyNumber));
                }
            }
        });
        // 将投资关系列表进行重新排序
        relas.sort(new Comparator<InvLimSheetHeadInfo>() {
            @Override
            public int compare(InvLimSheetHeadInfo o1, InvLimSheetHeadInfo o2) {
                int index = 0;
                for (Comparator<InvLimSheetHeadInfo> order : orderList) {
                    index = order.compare(o1, o2);
                    if (index != 0) {
                        return index;
                    }
                }
                return index;
            }
        });
    }


    /**
     * Maps the template trigger code to a rule trigger: MANUAL to the button trigger, EXECWHENOPEN
     * to template open, and any other code to template save.
     */
    private void execBizRule(DynamicObject template, String execType) {
        String processNumber = template.getString("process.number");
        BizRuleExecMethodEnum execMethodEnum;
        if (InvSheetTemplateConstant.EexcRuleTypeEnum.MANUAL.getCode().equals(execType)) {
            // 手动执行
            execMethodEnum = BizRuleExecMethodEnum.EXEC_BUTTON;
        } else if (InvSheetTemplateConstant.EexcRuleTypeEnum.EXECWHENOPEN.getCode().equals(execType)) {
            // 打开执行
            execMethodEnum = BizRuleExecMethodEnum.TEMP_OPEN;
        } else {
            // 保存执行
            execMethodEnum = BizRuleExecMethodEnum.TEMP_SAVE;
        }
        excBizRule(template, processNumber, execMethodEnum);

    }

    /**
     * Runs the equity-only business rules attached to the template for the given trigger and
     * process. Rules with empty content are dropped; if none remain, an empty array is returned
     * and no execution record is created. Otherwise records are created for the rule ids, the
     * parameter gets the rule list, execution type and template number, and the rules run through
     * InvestServiceHelper. The created records are returned.
     */
    public Object[] excBizRule(DynamicObject template, String processNumber, BizRuleExecMethodEnum execMethodEnum) {
        BizRuleExecParam param = getBizRuleExecParam(processNumber);
        long processId = MemberReader.findProcessMemberByNum(ctx.getModelNum(), processNumber).getId();
        List<Pair<Long, String>> bizRuleList = new ArrayList<>();
        List<Long> bizRuleIds = new ArrayList<>();
        List<DynamicObject> loads = BizRuleServiceHelper.getAmountedBizRules(param.getModelId(),
                template.getLong("id"), BizRuleExecuteTypeEnum.EQUITY_ONLY,
                execMethodEnum, processId);
        for (DynamicObject ruleDyn : loads) {
            String content = ruleDyn.getString(
                    "entryentity.bizrule.content");
            if (kd.bos.util.StringUtils.isNotEmpty(content)) {
                bizRuleIds.add(ruleDyn.getLong("entryentity.bizrule.id"));
                bizRuleList.add(Pair.onePair(ruleDyn.getLong("entryentity.bizrule.id"), content));
            }
        }
        if (CollectionUtils.isEmpty(bizRuleList)) {
            // 为空直接不执行
            return Collections.emptyList().toArray();
        }
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(bizRuleIds, param, ctx.getModelId());

        param.setBizRuleList(bizRuleList);
        param.setExecuteType(BizRuleExecuteTypeEnum.EQUITY_ONLY);
        param.setPaperTemplateNumber(template.getString("number"));
        List<BizRuleExecParam> excuteParams = new ArrayList<>();
        excuteParams.add(param);
        InvestServiceHelper.excRule(param, records, excuteParams);
        return records;
    }


    /**
     * Fills the common dimensions for rule execution from the context. For processes that
     * OrgRelaProcessMembPool reports as relation processes, the entity id comes from the
     * organization member found by number; otherwise the context organization id is used, with the
     * context number in both cases. Currency is the organization's own currency member, and the
     * process dimension uses the member found by the process number.
     */
    private BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), ctx.getOrgUnitNumber());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), orgnode.getCurrency());
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, OrgRelaProcessMembPool.isRelaProcess(process) ?
                orgnode.getId() : ctx.getOrgUnitId(), ctx.getOrgUnitNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFyId(), ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriodId(), ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenarioId(), ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(),
                process);
        return p;
    }

    /**
     * Reads undeleted investment relations of the given organizations for the context period,
     * sorted by organization, relation type and sequence, so each list keeps that order. For
     * elimTemplateType 2, only direct relations are read that have the context organization as
     * shareholder, are used in investment rules and are unconfirmed.
     */
    private Table<String, String, List<InvLimSheetHeadInfo>> getRelaysMap(Set<String> units) {
        Table<String, String, List<InvLimSheetHeadInfo>> relaTable = HashBasedTable.create();
        QFBuilder qfBuilder = new QFBuilder("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("isdelete", "=", "0");
        qfBuilder.add("orgunit.number", "in", units);
        if (this.elimTemplateType == 2) {
            qfBuilder.add("shareholder.number", "=", ctx.getOrgUnitNumber());
            qfBuilder.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
            qfBuilder.add("isusedinvrule", "=", "1");
            qfBuilder.add("isconfirmed", "=", "0");
        }
        DynamicObjectCollection relas = QueryServiceHelper.query("bcm_invrelation",
                "orgunit,orgunit.number,orgunit.name," +
                        "invrelatype," +
                        "shareholder,shareholder.number,shareholder.name," +
                        "investeecompany,investeecompany.number,investeecompany.name"
                , qfBuilder.toArray(), "orgunit,invrelatype,relaseq");
        Map<String, String> relationTypeNumber2Name = new HashMap<>(16);
        // Display names of the static relation types, keyed by number, are taken in the locale's
        // language for the headers.
        InvRelationTypeHelper.consumeStaticRelationsType(ctx.getModelId(), (number, name, isUse) -> relationTypeNumber2Name.put(number, name.getLocaleValue()));
        Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
        for (DynamicObject rela : relas) {
            String invRelaType = rela.getString("invrelatype");
            String orgunit = rela.getString("orgunit.number");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, InvRelationTypeConstant.CatalogEnum.relation.getCode());
            headInfo.setShareholder(rela.getLong("shareholder"), rela.getString("shareholder.number"), rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany"), rela.getString("investeecompany.number"), rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(relationTypeNumber2Name.get(invRelaType));
            headInfo.setUnitOrg(rela.getLong("orgunit"), rela.getString("orgunit.number"), rela.getString("orgunit.name"));
            // A relation missing either party number cannot be floated into a row, so it is left
            // out of the table.
            if (StringUtils.isEmpty(headInfo.getInvestedCompanyNumber())
                    || StringUtils.isEmpty(headInfo.getShareholderNumber())) {
                continue;
            }

            // The column key is the unit relation-type number from findUnitNumber, not the raw
            // type code, so it lines up with the numbers templates ask for.
            String relaTypeNum = InvRelationTypeHelper.findUnitNumber(invRelaType, code2InvRelaTypeEnum);
            List<InvLimSheetHeadInfo> headInfos = relaTable.get(orgunit, relaTypeNum);
            if (headInfos == null) {
                headInfos = Lists.newArrayList();
                relaTable.put(orgunit, relaTypeNum, headInfos);
            }
            headInfos.add(headInfo);
        }
        return relaTable;
    }

    /**
     * Reads enabled change-type relations for the given organizations, whose numbers are first
     * turned into entity ids through the member reader. Rows are keyed by merge organization
     * number and columns by change type number. Unlike getRelaysMap, rows are not skipped when a
     * party number is empty.
     */
    private Table<String, String, List<InvLimSheetHeadInfo>> getChangeRelaysMap(Set<String> units) {
        ArrayList<String> selectFields = Lists.newArrayList("merge.number", "merge.id", "merge.name", "invchangetype", "shareholder", "investeecompany", "invchangetype.name");
        DynamicObjectCollection changeRelas = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId(), Lists.newArrayList(InvDynamicStockRatioConstant.StatusEnum.ENABLE.getCode()),
                units.stream().map(unitNum -> MemberReader.findEntityMemberByNum(ctx.getModelNum(), unitNum).getId()).collect(Collectors.toSet()),
                String.join(",", selectFields));
        Table<String, String, List<InvLimSheetHeadInfo>> changeRelaTable = HashBasedTable.create();
        for (DynamicObject rela : changeRelas) {
            String mergeNum = rela.getString("merge.number");
            String invRelaType = rela.getString("invchangetype.number");
            InvLimSheetHeadInfo headInfo = new InvLimSheetHeadInfo(invRelaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode());
            headInfo.setShareholder(rela.getLong("shareholder.id"), rela.getString("shareholder.number"), rela.getString("shareholder.name"));
            headInfo.setInvestedCompany(rela.getLong("investeecompany.id"), rela.getString("investeecompany.number"), rela.getString("investeecompany.name"));
            headInfo.setRelationTypeName(rela.getString("invchangetype.name"));
            headInfo.setUnitOrg(rela.getLong("merge.id"), rela.getString("merge.number"), rela.getString("merge.name"));
            // HashBasedTable rejects null keys, so a missing change type is stored under an empty
            // string.
            String relaTypeKey = invRelaType == null ? "" : invRelaType;
            List<InvLimSheetHeadInfo> headInfos = changeRelaTable.get(mergeNum, relaTypeKey);
            if (headInfos == null) {
                headInfos = Lists.newArrayList();
                changeRelaTable.put(mergeNum, relaTypeKey, headInfos);
            }
            headInfos.add(headInfo);
        }
        return changeRelaTable;
    }


    /**
     * 保存扩展表数据
     *
     * @param tmp          模板
     * @param spreadManager spread
     */
    public void saveExtData(DynamicObject tmp, SpreadManager spreadManager) {
        // Cells carrying a formula_fail mark have their extended-data keys gathered. When there
        // are any, they are passed as cells to delete with clearing enabled, so the data for those
        // keys is cleared as part of the save. The helper then saves the sheet's extended data for
        // the context node and template, logging through logServer.
        List<ExtendExtUniqueKey> existExtDatas = new ArrayList<>();
        ExtendExtUniqueKeyTable uniqueKeyTable =
                InvExtDataSpreadServiceHelper.collectExtDataUniqueKey(tmp.getLong("id"),
                        ctx.getOrgUnitNumber(), spreadManager,
                        valueCell -> Objects.nonNull(valueCell.getUserObject("formula_fail")));
        uniqueKeyTable.forEach(existExtDatas::add);
        InvSheetDeleteInfo deleteInfo = new InvSheetDeleteInfo();
        if (!CollectionUtil.isEmpty(existExtDatas)) {
            deleteInfo.setDeleteCells(existExtDatas);
            deleteInfo.setClearExtData(true);
        }
        InvExtDataSpreadServiceHelper.saveSpreadManagerExtData(ctx.getModelId(), ctx.getScenariodNum(), ctx.getFyNum(),
                ctx.getPeriodNum(), ctx.getOrgUnitNumber(), tmp, spreadManager, deleteInfo, logServer);
    }


    private List<DynamicObject> fliterTemplate(List<DynamicObject> tempList) {
        List<DynamicObject> usedTemplates = new ArrayList<>(16);
        Map<String, DynamicObject> sheets = new HashMap<>(16);
        // Ids seen so far. A repeated id, or in element mode a template not in templateList, is
        // skipped. Only enabled templates are kept, yet every id that passes the first check is
        // recorded, so a later duplicate of a disabled template is skipped too.
        Set<Long> tempest = new HashSet<>(tempList.size());
        for (DynamicObject template : tempList) {
            // 过滤重复模版及未选中的元素模版
            if (tempest.contains(template.getLong("id")) ||
                    (!isInvestGenWay && CollectionUtils.isNotEmpty(templateList) &&
                            !this.templateList.contains(template.getString(NUMBER)))) {
                continue;
            }
            if (template.getString("status")
                    .equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                usedTemplates.add(template);
            }
            tempest.add(template.getLong("id"));
        }

        // Existing papers of the context node are indexed by template number; when one number has
        // several papers, the last row read wins.
        QFilter sheetFilter = new QFilter("entity", "=", TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId()));
        sheetFilter.and(new QFilter("model", "=", ctx.getModelId()));
        sheetFilter.and(new QFilter("scenario", "=", ctx.getScenarioId()));
        sheetFilter.and(new QFilter("year", "=", ctx.getFyId()));
        sheetFilter.and(new QFilter("period", "=", ctx.getPeriodId()));

        QueryServiceHelper.query("bcm_invlimsheetentity", "id,from,template.number", new QFilter[]{sheetFilter})
                .forEach(sheet -> sheets.put(sheet.getString("template.number"), sheet));

        // Effectiveness is checked for the context year and period over the enabled templates
        // only.
        Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(),
                usedTemplates.stream().map(e -> e.getLong("id")).collect(Collectors.toSet()));

        List<DynamicObject> needCreateTemps = new ArrayList<>(16);
        for (DynamicObject template : usedTemplates) {
            // A template must be effective. It is also skipped when a paper for its number exists
            // that was not generated automatically, unless idCheck returns true; since idCheck
            // returns false here, such a paper blocks regeneration of its template.
            if (!effectiveTmpls.contains(template.getLong("id"))) {
                // 必须为有效模版
                continue;
            }
            // 已存在非自动生成（手工）的底稿时不再生成
            if (sheets.containsKey(template.getString(NUMBER))
                    && !sheets.get(template.getString(NUMBER)).getString("from").equals(SheetStatusEnum.AUTO.status())
                    && !idCheck(template.getLong("id"))) {
                continue;
            }
            needCreateTemps.add(template);
        }
        return needCreateTemps;
    }

    /**
     * Always returns false in this class; it is public and not final, so a subclass can allow
     * regeneration over a paper that was not generated automatically for chosen templates.
     */
    public boolean idCheck(long templateId) {
        return false;
    }


    /**
     * Marks for deletion the investment extended-data rows of the context node whose model,
     * account and relation appear on the papers being deleted. The query filters on all models and
     * on the union of all accounts, so each row is checked again against its own model's account
     * map. When building the key, internalcompany is read as shareholder and entity as invested
     * company. Each id added is also logged as a removal under its template number.
     */
    public void collectDelExtendDataByModelAcc2Relation(Map<String, Map<String, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        QFilter filter4Extend = new QFilter("modelnumber", "=", ctx.getModelShowNum());
        filter4Extend.and("scenario", "=", ctx.getScenariodNum());
        filter4Extend.and("year", "=", ctx.getFyNum());
        filter4Extend.and("period", "=", ctx.getPeriodNum());
        filter4Extend.and("org", "=", ctx.getOrgUnitNumber());
        filter4Extend.and("datamodel", "in", modelAcc2Relations.keySet());
        Set<String> allAcc = new HashSet<>(16);
        modelAcc2Relations.forEach((k, v) -> {
            allAcc.addAll(v.keySet());
        });
        filter4Extend.and("account", "in", allAcc);
        //需根据扩展数据筛选条件反选出来需要被删除的扩展数据的id
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_extenddata_inv",
                String.join(",", "id", "account", "relationtype", "entity", "org",
                        "merge", "internalcompany", "datamodel", "categorized", "templatenumber"), filter4Extend.toArray(), null)) {
            ds.forEachRemaining(p -> {
                long id = p.getLong("id");
                String account = p.getString("account");
                String relationType = p.getString("relationtype");
                String belong_org = p.getString("org");
                String merge = p.getString("merge");
                String shareholder = p.getString("internalcompany");
                String invested = p.getString("entity");
                String dataModel = p.getString("datamodel");
                String categorized = p.getString("categorized");

                // A model or account that is not in the map gives an empty set, so the row is
                // kept.
                Map<String, Set<InvShareRelationInfo>> acc2Relations = modelAcc2Relations.getOrDefault(dataModel, Collections.emptyMap());
                Set<InvShareRelationInfo> relations = acc2Relations.getOrDefault(account, Collections.emptySet());
                InvShareRelationInfo relationInfo = new InvShareRelationInfo(belong_org, merge, shareholder, invested, relationType, categorized);
                // 只删除底稿中出现的科目与投资关系组合对应的扩展数据
                if (relations.contains(relationInfo)) {
                    delExtendDataPKs.add(id);
                    logServer.logSheetDataRemove(p.getString("templatenumber"), dataModel, new ExtendExtUniqueKey(account, relationInfo));
                }
            });
        }
    }


    //只需要过滤出绑定了模板的调整分录，需要删除的时候一并删掉
    public void collectDelEntryByTempPks(List<Long> tempPks) {
        // Collects adjustment entries sourced from investment papers whose extend field holds one
        // of the template ids, for the context period and the organizations from
        // getOrgUnitNumbers. Repeated template ids in tempPks do not matter because the filter
        // uses in.
        List<String> orgUnitNumbers = getOrgUnitNumbers();
        QFBuilder tempQF = new QFBuilder("extend", "in", tempPks);
        //先将分录查出来，再将分录ID取出来删除
        tempQF.add("scenario", "=", ctx.getScenarioId());
        tempQF.add("year", "=", ctx.getFyId());
        tempQF.add("period", "=", ctx.getPeriodId());
        tempQF.add("entity.number", "in", orgUnitNumbers);
        tempQF.add("sourcetype", "=",
                ElimRptAdjSourceTypeEnum.SHEETINV.getValue() + "");
        try (DataSet ds = QueryServiceHelper.queryDataSet("collectDelEntryByTempPks", "bcm_rptadjust",
                String.join(",", "id", "extend",
                        "sourcetype"), tempQF.toArray(), null)) {
            ds.forEachRemaining(p -> delEntryPks.add(p.getLong("id")));
        }
    }

    /**
     * When the context organization resolves to the not-found node, the organizations come from
     * the papers in paper2DeleteIds, distinct and non-null; this relies on deletePaperNormal
     * storing those ids first. Otherwise only the context organization number is used.
     */
    private List<String> getOrgUnitNumbers() {
        String orgUnitNumber = ctx.getOrgUnitNumber();
        if (IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(orgUnitNumber)) {
            return QueryServiceHelper.query("bcm_invlimsheetentity", "entity.number",
                            new QFBuilder("id", "in", paper2DeleteIds).toArray()).stream()
                    .map(dy -> dy.getString("entity.number"))
                    .filter(Objects::nonNull)
                    .distinct().collect(Collectors.toList());
        } else {
            return Lists.newArrayList(orgUnitNumber);
        }

    }

    /**
     * 删除底稿数据及其关联的调整分录和扩展数据。
     *
     * @param paperIds 底稿id（为空则按当前组织删除自动生成的底稿）
     */
    public void deletePaperNormal(Collection<Long> paperIds) {
        // The steps run in a fixed order. Papers are collected first, because entry collection and
        // relation collection both read what collectDelSheet stores. Locked entries leave the set
        // before anything is deleted, and deletion comes last. A null collection is treated the
        // same as an empty one.
        paper2DeleteIds = paperIds;
        List<Long> tempPks = new ArrayList<>(16);
        Map<String/* modelNumber */,
                Map<String/* accountNumber */, Set<InvShareRelationInfo>>> modelAcc2Relations = new HashMap<>(16);
        //收集需要删除的底稿及其模板
        collectDelSheet(tempPks, paper2DeleteIds);
        collectDelEntryByTempPks(tempPks);
        //过滤出至少一个数据点已经被锁定的单据
        deletePaperAndEntryFilter();

        collectTempModelAccRelation(modelAcc2Relations);
        collectDelExtendDataByModelAcc2Relation(modelAcc2Relations);
        deletePaperAndEntry();
    }

    /**
     * Without ids, selects automatic papers of the context node limited to getProcesses, so
     * specifiedProcess and elimTemplateType also narrow what is deleted. With ids, selects exactly
     * those papers, whatever their organization or source. In element mode with a template list,
     * papers of other templates are loaded but not marked. Each marked paper adds its id to
     * delSheetPks and its template id to tempPks, which may repeat.
     */
    public void collectDelSheet(List<Long> tempPks, Collection<Long> delLimSheetPks) {
        QFBuilder qfBuilder = new QFBuilder();
        if (delLimSheetPks == null || delLimSheetPks.isEmpty()) {
            // 仅仅找出来源为自动并且是当前实体组织的数据，后续只删除这部分的
            qfBuilder.add("model", "=", ctx.getModelId());
            qfBuilder.and("scenario", "=", ctx.getScenarioId());
            qfBuilder.and("year", "=", ctx.getFyId());
            qfBuilder.and("period", "=", ctx.getPeriodId());
            qfBuilder.and("entity.number", "=", ctx.getOrgUnitNumber());
            qfBuilder.and("from", "=", SheetStatusEnum.AUTO.status());
            // 在选择具体阶段的情况下，需要以阶段条件过滤，只能清除该阶段的底稿及调整分录
            qfBuilder.and("template.process.number", "in", getProcesses());
        } else {
            qfBuilder.add("id", "in", delLimSheetPks);
        }
        // 一次性查出待删除底稿的基本信息，后续只从该集合取数据
        invLimSheets = QueryServiceHelper.query("bcm_invlimsheetentity",
                "id,from,template,template." + NUMBER +
                        ",template.extdimid." + NUMBER +
                        ",template.invrelationtype" +
                        ",data"
                , qfBuilder.toArray());
        invLimSheets.forEach(invLimSheet -> {
            // 元素模版筛选
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(this.templateList) &&
                    !this.templateList.contains(invLimSheet.getString("template." + NUMBER))) {
                // Returning from the lambda only skips this paper; the loop continues.
                return;
            }
            long sheetId = invLimSheet.getLong("id");
            delSheetPks.add(sheetId);
            long templateId = invLimSheet.getLong("template");
            tempPks.add(templateId);
        });

    }

    /**
     * 找出底稿下关联的调整分录，并且校验数据点是否有数据锁
     */
    public void deletePaperAndEntryFilter() {
        // Checks data locks for the collected entries; the returned map holds entries with lock
        // details. Among those, entries in audited status are removed from delEntryPks and
        // described in errMsg with the template in extendfrom and the locked dimensions. The
        // dimensions come from the entry's own row when the detail table has one, otherwise from
        // all rows under a linked or shared label. Papers in delSheetPks are not filtered here,
        // and nothing runs when no entries were collected.
        if (!delEntryPks.isEmpty()) {
            Map<Long, HashBasedTable<Long, Long, List<String>>> backLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                    ResManager.loadKDString("底稿生成接口(删除底稿关联分录)", "InvElimPaperGenerateService_2", "fi-bcm-business"), ctx, new ArrayList<>(delEntryPks), null);
            Set<String> lockDims = new HashSet<>();
            Set<Long> lockAdjusts = new HashSet<>();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("id", "in", backLockScope.keySet());
            try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(new HashSet<>(Arrays.asList("status", "extendfrom", "id")), qfBuilder, null, -1)) {
                ds.forEachRemaining(row -> {
                    if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                        Long adjustId = row.getLong("id");
                        lockAdjusts.add(adjustId);
                        String extendfrom = row.getString("extendfrom");
                        HashBasedTable<Long, Long, List<String>> detailTable = backLockScope.get(adjustId);
                        if (detailTable.containsRow(adjustId)) {
                            lockDims.add(String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimPaperGenerateService_3", "fi-bcm-business"), extendfrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        } else {
                            lockDims.add(String.format(ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]", "InvElimPaperGenerateService_4", "fi-bcm-business"), extendfrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        }
                    }
                });
            }
            if (!lockDims.isEmpty()) {
                errMsg.add(String.format(ResManager.loadKDString("以下底稿分录设置%s对应的历史分录已经分阶段数据锁定，无法打回", "InvElimPaperGenerateService_5", "fi-bcm-business"), lockDims));
            }
            // Only audited locked entries are withdrawn; locked entries in other statuses stay in
            // the set and are deleted.
            delEntryPks.removeAll(lockAdjusts);
        }
    }


    /**
     * 收集底稿涉及哪些关系的扩展数据，以便于后面删除。
     *
     * @param modelAcc2Relations map(模型编码,map(科目编码,关系集合))
     */
    public void collectTempModelAccRelation(Map<String/* modelNumber */, Map<String/* accountNumber */, Set<InvShareRelationInfo>>> modelAcc2Relations) {
        // For each marked paper with data, collects the accounts in its account cells and the
        // relations in its relation cells, under the template's extended model number. The context
        // organization is the owning organization, and a relation cell without a type takes the
        // template's default type. A paper without inv_relation_count adds no relations, yet its
        // model key is already created above, so the model stays in the extended-data filter.
        invLimSheets.forEach(invLimSheet -> {
            if (!isInvestGenWay && CollectionUtils.isNotEmpty(this.templateList) &&
                    !this.templateList.contains(invLimSheet.getString("template." + NUMBER))) {
                /*
                 元素模版筛选
                 */
                return;
            }
            long templateId = invLimSheet.getLong("template");
            String data = invLimSheet.getString("data");
            if (data != null) {
                String dataModel = invLimSheet.getString("template.extdimid." + NUMBER);
                final Map<String, Set<InvShareRelationInfo>> acc2Relations =
                        modelAcc2Relations.computeIfAbsent(dataModel, k -> new HashMap<>(16));
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(data);
                Sheet sheet = spreadManager.getBook().getSheet(0);
                InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, getSpreadType(sheet, templateId));
                Set<String> extAccNumbers = new HashSet<>(sheet.getMaxRowCount());
                iteratorService.iterationAccCell(accCell -> {
                    String number = (String) accCell.getUserObject(NUMBER);
                    if (number != null) {
                        extAccNumbers.add(number);
                    }
                });
                // Returning here ends only this paper's pass; the accounts gathered above are not
                // recorded.
                if (sheet.getUserObject("inv_relation_count") == null) {
                    //没有投资关系，无需收集该页签的扩展数据
                    return;
                }
                // The count only sizes the set; the iterator decides how many relations are
                // actually read.
                int floatCount = (Integer) sheet.getUserObject("inv_relation_count");
                Set<InvShareRelationInfo> relations = new HashSet<>(floatCount);
                // rlt_cell_info,org_cell_info,shareholder_cell_info, invested_cell_info
                iteratorService.iterationRelationCell((rltCell, orgCell, shareholderCell, investedCell) -> {
                    // 底稿指标需要知道关系类型，如果没有关系类型则默认
                    String relationType = (String) rltCell.getUserObject(InvRelaTypeEnum.class.getSimpleName());
                    relationType = relationType == null ? PaperTemplateService.getDefaultRelationTypeNumber(templateId) : relationType;
                    // categorized根据底稿关系单元格判定
                    String categorized = InvElimSpreadGenerateService.getCategorized(rltCell);
                    String unitOrg = (String) orgCell.getUserObject(NUMBER);
                    String shareholder = (String) shareholderCell.getUserObject(NUMBER);
                    String investedOrg = (String) investedCell.getUserObject(NUMBER);
                    InvShareRelationInfo invLimSheetRelation = new InvShareRelationInfo(ctx.getOrgUnitNumber(), unitOrg, shareholder, investedOrg, relationType, categorized);
                    relations.add(invLimSheetRelation);
                });
                // Every account is paired with every relation on the paper: two accounts and three
                // relations give each account all three.
                extAccNumbers.forEach(acc -> {
                    Set<InvShareRelationInfo> invLimSheetRelations = acc2Relations.computeIfAbsent(acc, k -> new HashSet<>(relations.size()));
                    invLimSheetRelations.addAll(relations);
                });
            }
        });
    }

    /**
     * In one new transaction, deletes formula logs and papers, then extended-data rows, then
     * adjustment entries through batchDeleteAutoAdjust; a step is skipped when its set is empty.
     * The sets are not cleared, so delSheetCount and delEntryCount report them until clear() runs.
     */
    public void deletePaperAndEntry() {
        PlatUtil.executeWithTXNew(tx -> {
            if (delSheetPks != null && !delSheetPks.isEmpty()) {
                InvSheetEntryFormulaLog.deleteLogByInvEntryId(delSheetPks);
                BusinessDataWriter.delete("bcm_invlimsheetentity", new QFilter[]{new QFilter("id", "in", delSheetPks)});
            }
            if (delExtendDataPKs != null && !delExtendDataPKs.isEmpty()) {
                BusinessDataWriter.delete("bcm_extenddata_inv", new QFilter[]{new QFilter("id", "in", delExtendDataPKs)});
            }
            if (delEntryPks != null && !delEntryPks.isEmpty()) {
                AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimPaperGenerateService.deletePaperAndEntry", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), new ArrayList<>(delEntryPks));
            }
        });

    }

    /**
     * Writes the success log; generatePaper writes its own, so this serves callers that delete or
     * recalculate outside it.
     */
    public void saveLog() {
        logServer.successLogAsync();
    }

    /**
     * Templates without a process are filtered out first, because Collectors.groupingBy throws on
     * a null key.
     */
    private Map<String, List<DynamicObject>> getTemplateGroup(List<DynamicObject> templates) {
        return templates.stream()
                .filter(tpl -> Objects.nonNull(tpl.getString("process.number")))
                .collect(Collectors.groupingBy(tpl -> tpl.getString("process.number")));
    }

    /**
     * Returns the live set, so callers see messages added later and any changes they make reach
     * this instance.
     */
    public Set<String> getErrMsg() {
        return errMsg;
    }
}
