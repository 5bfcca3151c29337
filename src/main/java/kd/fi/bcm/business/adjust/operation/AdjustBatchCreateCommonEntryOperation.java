/*
 * Generates adjustment entries in batch from common entry templates for one organisation node,
 * within the model, scenario, year and period held by the operation context. generate() first
 * deletes adjustments that earlier runs created from these templates, keeping audited ones blocked
 * by data locks. It then filters the templates assigned to the node into models with organisation
 * scopes and groups them by execution order. For each group it computes template formulas into a
 * CalcLinePool, turns the results into head and row DynamicObjects with balance checks, and saves
 * them in one transaction. The adjusts and entries lists hold one group's output and are cleared
 * by saveData, while permClassCopyMap, noBlAdjustIds, generatCount and the debug log carry across
 * groups.
 */
package kd.fi.bcm.business.adjust.operation;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaDataCollectService;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.formula.handler.AdjustDefaultFormulaValueHandler;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.model.BatchExpressStatus;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommonTemplateEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.newlink.model.LinkageDataCollector2;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.TemplateModelValidator.CommonAdjustTemplateModelValidator;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.adjust.util.DynRowUtil;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * 根据通用分录模板批量生成调整分录
 */
public class AdjustBatchCreateCommonEntryOperation {

    /**
     * Used only to record formula parse failures in parseExpression.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AdjustBatchCreateCommonEntryOperation.class);

    /**
     * Supplies the model, scenario, year and period ids and numbers that every query, service and
     * generated record in this class is bound to.
     */
    private final AdjustOperationContext ctx;

    /**
     * Maps a generated head id to its template's permission class id. Entries are added when a
     * head is created, removed when the head is dropped for having no rows, and read in saveData
     * to store the permission class.
     */
    private final Map<Long, Long> permClassCopyMap = new HashMap<>(100);

    /**
     * Runs the validators registered in beforeInitParam over the filtered template models before
     * any calculation.
     */
    private final AdjustValidatorExecute<List<CommonAdjustTemplateModel>> validatorExecute;

    /**
     * Chooses the default process list in getProcesses when no specified process list is set: 1
     * gives all non-ADJ processes, 2 gives RAdj and ERAdj, and any other value gives the fixed
     * five-process list.
     */
    private int elimTemplateType = 1;

    // 生成数量
    private int generatCount = 0;

    /**
     * When non-null, replaces the process list derived from elimTemplateType, for both deletion
     * and generation.
     */
    protected List<String> specifiedProcess = null;

    /**
     * Stays null until buildCommonAdjustTemplateModel finds at least one assigned template; null
     * or empty makes generate return without creating anything.
     */
    private List<CommonAdjustTemplateModel> commonAdjustTemplateModels;

    // 当前组织节点
    private final IDNumberTreeNode unitOrgTreeNode;

    /**
     * Replaced for every execution-order group in calculateExpression. parseExpression and
     * doCalculate read it, so they must run after it is set.
     */
    private AdjustFormulaDataCollectService calcService;

    // 不平衡的分录ID集合
    private final Set<Long> noBlAdjustIds = new HashSet<>(16);

    /**
     * Head objects built for the current group. saveData saves them and then clears the list.
     */
    protected List<DynamicObject> adjusts = new ArrayList<>();

    /**
     * Row objects for the current group, including derived-currency copies, rate-difference rows
     * and linkage rows added in saveData; cleared at the end of saveData.
     */
    protected List<DynamicObject> entries = new ArrayList<>();

    /**
     * Converts row amounts into derived currencies for multi-currency heads in
     * dealMutiCurrencyEntries.
     */
    private final AdjustConvertService adjConvertSer;
    /**
     * Creates rate-difference rows both for multi-currency heads built here and for multi-currency
     * linkage heads created in saveData.
     */
    private final AdjustRateDiffCreateService createRateDiffSer;

    /**
     * Checks each organisation's rows for debit/credit balance in buildCommonAdjustRecord and
     * reports every unbalanced group key.
     */
    private AdjustBalanceCheckService adjustBalanceCheckService;

    /**
     * Gathers debug and error sections during the run; its log text is what generate returns next
     * to the count.
     */
    private final DebugLogCollector debugLogCollector;

    /**
     * Optional template id filter applied to both the deletion query and the assigned-template
     * list; null or empty means no filtering.
     */
    private Collection<Long> templateIds;

    /**
     * Resolves the organisation node by id in the model and binds the convert, rate-difference and
     * balance services to the context's model and period.
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId) {
        this.ctx = ctx;
        this.unitOrgTreeNode = MemberReader.findEntityMemberById(ctx.getModelNum(), unitOrgId);
        this.validatorExecute = new AdjustValidatorExecute<>(ctx);
        this.adjConvertSer = new AdjustConvertService(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId());
        this.createRateDiffSer = new AdjustRateDiffCreateService(ctx.getModelId(), ctx.getScenarioId(),
                ctx.getFyId(), ctx.getPeriodId());
        this.adjustBalanceCheckService = new AdjustBalanceCheckService(ctx.getModelId());
        this.debugLogCollector = new DebugLogCollector();
    }

    /**
     * Same as the two-argument constructor, but limits deletion and generation to the given
     * template ids.
     */
    public AdjustBatchCreateCommonEntryOperation(AdjustOperationContext ctx, long unitOrgId, Collection<Long> templateIds) {
        this(ctx, unitOrgId);
        this.templateIds = templateIds;
    }

    /**
     * Must be set before generate, because getProcesses is already read while deleting old
     * entries.
     */
    public void setElimTemplateType(int elimTemplateType) {
        this.elimTemplateType = elimTemplateType;
    }

    /**
     * Returns the number of saved heads with the debug log, or zero with the error text when any
     * step throws. Deletion comes first, so a lock found there removes that template from
     * generation.
     */
    public Pair<Integer, String> generate() {
        try {
            // 删除历史数据
            Map<Long, String> noNeedCreateSet = deleteAllAutoCommonAdjust();
            // 添加模板校验器
            beforeInitParam();
            // 构建模板模型，无可用模板时直接返回
            if (buildCommonAdjustTemplateModel(noNeedCreateSet)) {
                // No usable template: the count is still zero and only the collected log is
                // returned.
                return Pair.onePair(generatCount, debugLogCollector.log());
            }
            // 初始化参数
            afterInitParam();
            // Groups come in ascending execution order. Each group is calculated only after the
            // previous group's records were saved in their own transaction.
            for (List<CommonAdjustTemplateModel> models : sortCommonAdjustTemplateModel()) {
                // 计算公式
                CalcLinePool<CalcLine> calcPool = calculateExpression(models);
                // 创建单据
                PlatUtil.executeWithTX((tx) -> {
                    // Building and saving share one transaction; saveData clears adjusts and
                    // entries so the next group starts empty.
                    buildCommonAdjustRecord(models, calcPool);
                    saveData();
                });

            }
        } catch (Throwable t) {
            // On failure the collected debug log is dropped and only the formatted error text is
            // returned.
            return Pair.onePair(0, AdjustmentServiceHelper.toString_Adj(t));
        }
        return Pair.onePair(generatCount, debugLogCollector.log());
    }

    /**
     * Finds heads created from common templates for this node, period, process scope and optional
     * template filter. It records each head's template id, and for audited heads also the template
     * number. Audited heads hit by a data lock are kept and reported; all other found heads are
     * deleted. The returned map is keyed by template id and holds the lock message.
     */
    private Map<Long, String> deleteAllAutoCommonAdjust() {
        // 查询当前维度下由通用分录模板生成的分录
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("process", "in", this.getProcesses());
        qfBuilder.add("entity.number", "=", unitOrgTreeNode.getNumber());
        // The source type column is compared as a string, so the enum value is converted to text.
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.COMMON_PAPER.getValue() + "");

        if (!CollectionUtil.isEmpty(templateIds)) {
            // The extend column holds the template id, which is also the key of the returned map.
            qfBuilder.add("extend", "in", templateIds);
        }

        Map<Long,Long> src2LinkMap = new HashMap<>(16);
        Map<Long,String> auditSet = new HashMap<>(16);
        // Only the status, template link and id columns are needed. The DataSet is closed by
        // try-with-resources.
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(new HashSet<>(Arrays.asList("status", "extend", "extendfrom", "id")), qfBuilder, null, -1)) {
            ds.forEachRemaining(row -> {
                src2LinkMap.put(row.getLong("id"), row.getLong("extend"));
                // Only audited heads are passed to the lock check; unaudited heads are always
                // deleted.
                if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                    auditSet.put(row.getLong("id"), row.getString("extendfrom"));
                }
            });
        }

        Map<Long,String> noNeedCreateSet = new HashMap<>(16);
        //判断锁定数据，并提示打回信息
        if (!src2LinkMap.isEmpty()) {
            // Lock results come back per adjustment id. A table row keyed by the adjustment id
            // itself means the head's own data is locked; other rows come from linked or shared
            // entries.
            Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(
                    ResManager.loadKDString("通用分录模板（删除历史分录）", "AdjustBatchCreateCommonEntryOperation_12", "fi-bcm-business"), ctx, auditSet.keySet(), null);
            // Iterates over a copy because locked heads are removed from src2LinkMap inside the
            // loop.
            for (Long adjustId : new ArrayList<>(src2LinkMap.keySet())) {
                HashBasedTable<Long,Long,List<String>> detailTable = delLockScope.get(adjustId);
                if (detailTable != null) {
                    // Removing the id keeps the locked head out of the deletion list passed below.
                    Long extend = src2LinkMap.remove(adjustId);
                    String extendfrom = auditSet.get(adjustId);
                    // The template number exists only for audited heads, which are the only ones
                    // checked for locks.
                    if (extendfrom != null) {
                        // The head's own lock details are listed from its row. Otherwise every
                        // detail in the table is listed under the linkage/shared message.
                        if (detailTable.containsRow(adjustId)) {
                            noNeedCreateSet.put(extend, String.format(ResManager.loadKDString("模板%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_13", "fi-bcm-business"),
                                    extendfrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        } else {
                            noNeedCreateSet.put(extend, String.format(ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_18", "fi-bcm-business"),
                                    extendfrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        }
                    }
                }
            }
            // 删除历史分录
            AdjustClearServiceHelper.batchDeleteAutoAdjust(ResManager.loadKDString("通用分录", "AdjustBatchCreateCommonEntryOperation_8", "fi-bcm-business"), ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(),
                    new ArrayList<>(src2LinkMap.keySet()));
        }
        // Templates whose ids appear here are skipped in buildCommonAdjustTemplateModel and logged
        // as errors.
        return noNeedCreateSet;
    }

    /**
     * Groups templates by execution order in ascending key order. For example, orders 1, 1 and 2.5
     * give two lists: the first two templates, then the third.
     */
    private Collection<List<CommonAdjustTemplateModel>> sortCommonAdjustTemplateModel() {
        TreeMap<BigDecimal, List<CommonAdjustTemplateModel>> listTreeMap =
                this.commonAdjustTemplateModels.parallelStream().collect(Collectors.groupingBy(CommonAdjustTemplateModel::getExecuteOreder,
                        () -> new TreeMap<>(Comparator.naturalOrder()),
                        Collectors.toList()));
        return listTreeMap.values();
    }

    /**
     * Registers the template validator that writes its findings into the shared debug log.
     */
    private void beforeInitParam() {
        // 添加模板校验器
        this.validatorExecute.addValidator(new CommonAdjustTemplateModelValidator(this.debugLogCollector));
    }

    /**
     * For a merge-process template, builds the scope of subordinate organisation ids. For each
     * organisation number in the template's assigned range, except the current node, it takes the
     * first effective id that is also assigned. For example, if ids 11 and 12 both have number A
     * and A's effective ids are [12], the scope gets 12. Numbers with no match are logged as
     * invalid or not merged.
     */
    private Set<Long> createCommonOrgScopeMap(Long templateId) {
        Set<Long> result = new HashSet<>(16);
        // 获取模板分配的组织范围
        Set<Long> orgIds = AdjustTemplateHelper.getAssignTemplateOrgDataRange(ctx.getModelId(), unitOrgTreeNode.getId(), templateId);
        // An empty assigned range returns an empty set, which makes the caller drop the template.
        if (!CollectionUtils.isEmpty(orgIds)) {
            // 按组织编码分组
            Map<String, List<IDNumberTreeNode>> orgMap = orgIds.stream()
                    .map(orgId -> MemberReader.findEntityMemberById(ctx.getModelId(), orgId))
                    .collect(Collectors.groupingBy(IDNumberTreeNode::getNumber));

            // 当前期间有效的组织
            Map<String, Set<Long>> effectiveOrgMap = InvestServiceHelper.queryEffectiveOrgMapCache(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), unitOrgTreeNode.getId());

            // The merge node itself is excluded, so only subordinate organisations remain in
            // scope.
            orgMap.remove(unitOrgTreeNode.getNumber());

            orgMap.forEach((orgNum, list) -> {
                Set<Long> idScope = list.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                Set<Long> effectiveIdList = effectiveOrgMap.get(orgNum);
                if (effectiveIdList != null && effectiveIdList.size() > 0) {
                    // 只要有一个组织是有效的，就可以合并
                    boolean isFind = false;
                    // Which id counts as first follows the iteration order of the effective-id set
                    // from the cache.
                    for (Long id : effectiveIdList) {
                        // 取第一个有效的
                        if (idScope.contains(id)) {
                            result.add(id);
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        this.debugLogCollector.addDebugLog(log ->
                                log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s。", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business"), orgNum));
                    }
                } else {
                    this.debugLogCollector.addDebugLog(log ->
                            log.put(ResManager.loadKDString("已失效或不参与合并的组织编码：%s。", "AdjustBatchCreateCommonEntryOperation_5", "fi-bcm-business"), orgNum));
                }
            });
            // Closes this template's organisation debug section, labelled with the process list.
            this.debugLogCollector.end(String.format("/**执行过程为%s的调试日志**/{", this.getProcesses()), ",");
            return result;
        }
        // Nothing is assigned to this template for the node, so the scope is empty.
        return Collections.emptySet();
    }

    /**
     * Returns true when nothing is left to generate. Templates assigned to the node's number,
     * narrowed by templateIds, are dropped if their history is lock-blocked, they are not
     * effective this period, or a manually changed entry exists for their number. They are also
     * dropped if their process is outside scope, if a leaf node meets a merge process, DEJE or
     * DADJ, or if their organisation scope ends up empty.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected boolean buildCommonAdjustTemplateModel(Map<Long, String> noNeedCreateSet) {
        // 分配给当前组织的模板
        Collection<Long> tempIdCollection = AdjustTemplateHelper.getAssignOrgNumToTempIdCache(ctx.getModelId(), ctx.getScenarioId(), unitOrgTreeNode.getNumber(), TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (!CollectionUtil.isEmpty(templateIds)) {
            // Narrows the assigned ids to the requested templates. An empty intersection leaves
            // commonAdjustTemplateModels null, so true is returned.
            tempIdCollection.retainAll(templateIds);
        }
        if (!tempIdCollection.isEmpty()) {
            List<CommonAdjustTemplateModel> templs = AdjustTemplateHelper.getTemplateListCache(ctx.getModelId(), ctx.getScenarioId(), tempIdCollection);
            // 已存在手工修改的单据
            Collection<String> manualChangedTmpNumSet = collectManualChangedTmp(templs);
            // 当前执行过程
            List<String> processScope = this.getProcesses();
            this.commonAdjustTemplateModels = new ArrayList<>(templs.size());
            // 已生效的模板ID集合
            Set<Long> effectiveTmpls = PaperTemplateHelper.queryEffectiveTmpls(ctx.getModelId(), ctx.getFyId(), ctx.getPeriodId(), new HashSet(tempIdCollection));
            for (CommonAdjustTemplateModel temp : templs) {
                // Lock messages from deleteAllAutoCommonAdjust are keyed by template id.
                if (noNeedCreateSet.containsKey(temp.getId())) {
                    // 历史分录被锁定，不再生成
                    this.debugLogCollector.addErrorLog(ResManager.loadKDString("历史分录已经分阶段数据锁定，无法打回,涉及模板如下所示：", "AdjustBatchCreateCommonEntryOperation_15", "fi-bcm-business"),
                            noNeedCreateSet.get(temp.getId()));
                    continue;
                }
                // Manual changes are matched by template number, unlike the lock map, which uses
                // the id.
                if (!effectiveTmpls.contains(temp.getId()) || manualChangedTmpNumSet.contains(temp.getNumber())) {
                    continue;
                }
                // The process decides both the leaf-node exclusion and which organisation scope
                // the template gets.
                String process = temp.getProcess();
                // 过程:在执行过程内
                if (processScope.contains(temp.getProcess())) {
                    // 末级组织不执行合并相关过程
                    if (unitOrgTreeNode.isLeaf() && (OrgRelaProcessMembPool.isRelaProcess(process)
                            || "DEJE".equals(process) || "DADJ".equals(process))) {
                        // A leaf node has no subordinates, so merge-related processes and
                        // DEJE/DADJ are not run for it.
                        continue;
                    }
                    // Each kept template records the current node as its merge node for later head
                    // creation.
                    temp.setMergeNode(unitOrgTreeNode);
                    // A merge process covers the effective subordinate organisations.
                    if (OrgRelaProcessMembPool.isRelaProcess(process)) {// 合并过程取下级组织范围
                        temp.setOrgScope(this.createCommonOrgScopeMap(temp.getId()));
                    } else {
                        // Any other process covers only the current node.
                        temp.setOrgScope(Sets.newHashSet(unitOrgTreeNode.getId()));
                    }
                    // A merge template whose subordinates are all invalid gets an empty scope here
                    // and is not generated.
                    if (!temp.getOrgScope().isEmpty()) {
                        this.commonAdjustTemplateModels.add(temp);
                    }
                }
            }
            // 数据校验
            this.validatorExecute.excute(this.commonAdjustTemplateModels);
            // Closes the template debug section for this process list.
            this.debugLogCollector.end(String.format("/**执行过程为%s的模板调试日志**/{", this.getProcesses()));
        }
        // Null covers the case where no template was assigned at all.
        return this.commonAdjustTemplateModels == null || this.commonAdjustTemplateModels.isEmpty();
    }

    /**
     * 查询当前组织下由模板生成后被手工修改的分录，返回其模板编码
     */
    private Collection<String> collectManualChangedTmp(List<CommonAdjustTemplateModel> tempList) {
        // Finds manual-source adjustments for the current entity, period and process scope whose
        // template number is among the candidates, and returns those template numbers.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", ctx.getModelId());
        qfBuilder.add("scenario", "=", ctx.getScenarioId());
        qfBuilder.add("year", "=", ctx.getFyId());
        qfBuilder.add("period", "=", ctx.getPeriodId());
        qfBuilder.add("process", "in", getProcesses());
        // The extendfrom column holds the template number of the entry.
        qfBuilder.add("extendfrom", "in", tempList.stream().map(p -> p.getNumber()).collect(Collectors.toList()));
        qfBuilder.add("entity", "=", unitOrgTreeNode.getId());
        qfBuilder.add("sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");

        // Adjustment numbers are the map keys, so each manual entry gives one key whose value is
        // its template number.
        Map<String, String> noManualChangedTmpMap = QueryServiceHelper.query("bcm_rptadjust", "number,extendfrom", qfBuilder.toArray())
                .parallelStream().collect(Collectors.toMap(p -> p.getString("number"), p -> p.getString("extendfrom")));
        // Logs one message per manual entry, keyed by template number and naming the adjustment
        // number.
        debugLogCollector.addDebugLog(e -> {
            if (noManualChangedTmpMap.size() > 0) {
                noManualChangedTmpMap.forEach((adjnum, tmpNum) -> e.put(tmpNum,
                       ResManager.loadKDString( "此模板已存在手工修改且状态为已审核的自动分录%s，不可自动生成。", "AdjustBatchCreateCommonEntryOperation_3", "fi-bcm-business", adjnum)));
            }
        });
        // The values may repeat a template number. Callers only test membership.
        return noManualChangedTmpMap.values();
    }

    private void afterInitParam() {}

    /**
     * 计算公式
     */
    protected CalcLinePool<CalcLine> calculateExpression(List<CommonAdjustTemplateModel> models) {
        // 分录行
        CalcLinePool<CalcLine> pool = new CalcLinePool<>();

        // 准备公式
        this.buildExpression(pool);

        // The two arguments are separate CalContext instances built from the same pool, so their
        // default-parameter handler resolves values against this group's lines.
        calcService = new AdjustFormulaDataCollectService(this.getCalContext(pool), this.getCalContext(pool), true);

        // 解析公式（公式特殊处理转换为工作薄字符串）
        this.parseExpression(pool);

        // 计算公式值
        this.doCalculate(pool, models);

        // The pool now carries each line's value, status, debug text and generated row objects for
        // buildCommonAdjustRecord.
        return pool;
    }

    /**
     * 转换公司，并生成新的分录行(如果公司维度是未合并关联公司维度，要转成特定公司)
     */
    private CommonTemplateEntry transformAndCloneEntry(Long orgId, CommonTemplateEntry entry) {
        // The template entry is cloned so that replacing the company member for one organisation
        // does not change the entry shared by the other organisations.
        CommonTemplateEntry clone = entry.clone();
        // Rows without a MYCOMPANY value are returned unchanged.
        Object o = clone.getRowData().get(DimTypesEnum.MYCOMPANY.getNumber());
        if (o != null) {
            IDNumberTreeNode mcNode = MemberReader.findMemberById(ctx.getModelNum(), "bcm_mycompanymembertree", (Long) o);
            // Only the relate-entity system member is replaced. For organisation number C01, the
            // company member numbered C01 is used.
            if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(mcNode.getNumber())) {
                IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelNum(), orgId);
                IDNumberTreeNode realMc = MemberReader.findMemberByNumber(ctx.getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(), org.getNumber());
                // 找不到对应公司成员时保留原值
                if (realMc != IDNumberTreeNode.NotFoundTreeNode) {
                    // The row now points at the concrete company member's id.
                    clone.getRowData().put(DimTypesEnum.MYCOMPANY.getNumber(), realMc.getId());
                }
            }
        }
        // The clone is returned whether or not its company member was replaced.
        return clone;
    }

    /**
     * Builds one CalcLine per organisation in scope and per template entry, all in the same pool
     * keyed by template id.
     */
    private void buildExpression(CalcLinePool<CalcLine> pool) {
        // Float scope packages are given the context's version so their member ranges resolve for
        // this year and period.
        VersionParam versionParam = new VersionParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
        for (CommonAdjustTemplateModel temp : commonAdjustTemplateModels) {
            temp.getEntries().forEach(entry -> {
                if (entry.getDimFloatScopePackage() != null) {
                    entry.getDimFloatScopePackage().setVersionParam(versionParam);
                }
            });

            // Line ids combine template number, organisation id and row, e.g. T001#123#2, and
            // identify the expression registered in calcService.
            for (Long orgId : temp.getOrgScope()) {
                for (CommonTemplateEntry entry : temp.getEntries()) {
                    CalcLine line = new CalcLine();
                    line.setDimFloatScopePackage(entry.getDimFloatScopePackage());
                    line.setOrgId(orgId);
                    line.setRow(entry.getRow());
                    line.setEntry(this.transformAndCloneEntry(orgId, entry));
                    line.setTmp(temp);
                    line.setSpreadManager(temp.getSpreadManager());
                    line.setUnitOrgTreeNode(unitOrgTreeNode);
                    line.setLineId(temp.getNumber() + "#" + orgId + "#" + line.getRow());
                    // Balance lines carry no expression here. Their amount is filled in later from
                    // the balance check difference.
                    if (entry.isHasFormula()) {
                        if (entry.isBalanceLine()) {
                            pool.add(temp.getId(), line);
                        } else {
                            // A formula line carries the template's original formula as its rule
                            // expression for parseExpression.
                            line = line.clone();
                            line.setRuleExpr(entry.getOrginFormula());
                            pool.add(temp.getId(), line);
                        }
                    } else {
                        // A line without a formula takes the entry's fixed value and gets no
                        // status, so dealCalcLine does not evaluate it.
                        line.setValue(entry.getValue());
                        pool.add(temp.getId(), line);
                    }
                }
            }
        }
    }

    // 转换公式
    private void parseExpression(CalcLinePool<CalcLine> calcPool) {
        // Only non-balance lines with a rule expression are parsed.
        calcPool.forEach(line -> {
            if (StringUtils.isNotEmpty(line.getRuleExpr()) && !line.getEntry().isBalanceLine()) {
                try {
                    // The formula is parsed, rewritten for the line's context, and registered
                    // under the line id. The returned status is later used to read the value.
                    Expression expr = ExcelFormulaPaserHelper.parse(line.getRuleExpr());
                    expr = AdjustFormulaParseHelper.walkExpress(ctx, expr, line);
                    line.setRuleExpr(expr.toString());
                    line.setStatus(calcService.addCalculateExpress4Book(line.getRuleExpr(), line.getLineId()));
                } catch (Throwable e) {
                    // 解析失败，记录日志，不下发计算
                    LOG.error(e);
                    // On a parse failure the status is left unset, so dealCalcLine skips
                    // evaluation. The failure message is appended to the rule expression instead.
                    if (line.getRuleExpr() == null) {
                        line.setRuleExpr("");
                    }
                    line.setRuleExpr(line.getRuleExpr().concat(ResManager.loadKDString("公式解析失败，请检查。", "AdjustBatchCreateCommonEntryOperation_6", "fi-bcm-business")));
                }
            }
        });
    }

    // 计算公式值
    private void doCalculate(CalcLinePool<CalcLine> calcPool, List<CommonAdjustTemplateModel> models) {
        // All expressions must be registered by parseExpression before this batch run; the values
        // are then read through each line's status.
        calcService.batchCalculate();

        // In debug mode, zero-valued lines still produce rows in dealCalcLine.
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();

        // Reused for each float entry and cleared before use so that statuses from earlier entries
        // are not evaluated again.
        Set<ExpressStatus> toCalStatusSet = new HashSet<>(16);
        // 模板公式结果回填
        for (CommonAdjustTemplateModel template : models) {

            List<CalcLine> tmpFormulaScopeList;
            // Templates with no lines in this pool are skipped.
            if (CollectionUtil.isEmpty(tmpFormulaScopeList = calcPool.searchByTmpId(template.getId()))) {
                continue;
            }
            // Lines are grouped by template row; a line without an entry falls under -1, which no
            // template entry uses.
            Map<Integer, List<CalcLine>> groupBy = tmpFormulaScopeList.stream().collect(Collectors.groupingBy(p ->{
                return p.getEntry() == null ? -1 : p.getEntry().getRow();
            }));
            for (CommonTemplateEntry entry : template.getEntries()) {
                List<CalcLine> formulaScopeList = groupBy.get(entry.getRow());
                if (CollectionUtil.isEmpty(formulaScopeList)) {
                    continue;
                }
                toCalStatusSet.clear();
                // Fixed rows are evaluated one line at a time. Balance lines get no value, only
                // their trace.
                if (!entry.isFloat()) {
                    formulaScopeList.forEach(l -> {
                        if (l.getEntry().isBalanceLine()) {
                            this.dealCalcLine(template, l, null, isDebugModel, null, calcService.trans2DataTraceFrom(l.getStatus()));
                        } else {
                            this.dealCalcLine(template, l, null, isDebugModel, calcService.evalExpress(l.getStatus()), calcService.trans2DataTraceFrom(l.getStatus()));
                        }
                    });
                } else {
                    // 浮点行批量求值
                    if (entry.getDimFloatScopePackage() != null && !entry.getDimFloatScopePackage().isEmpty()
                            && !entry.isBalanceLine()) {
                        // 剔除掉根本没有转换成表达式的行对象
                        formulaScopeList.removeIf(l -> {
                            // Only lines registered as batch expressions can be evaluated per
                            // float key; the rest are removed from the list.
                            if (l.getStatus() instanceof BatchExpressStatus) {
                                toCalStatusSet.add(l.getStatus());
                                return false;
                            } else {
                                return true;
                            }
                        });
                        // The callback runs once per result pair. Pairs without a float key are
                        // ignored, and each line's value is looked up by its status.
                        if (!formulaScopeList.isEmpty()) {
                            // 批量求值
                            this.calcService.evalBatchExpress(entry.getDimFloatScopePackage(), toCalStatusSet, resultPair -> {
                                if (resultPair.p1 != null) {
                                    Map<ExpressStatus, Object> resiltMap = resultPair.p2;
                                    for (CalcLine l : formulaScopeList) {
                                        if (l.getStatus() instanceof BatchExpressStatus) {
                                            // The float key is passed on so the generated row
                                            // takes the members of that float combination.
                                            this.dealCalcLine(template, l, (DimFloatPackKey) resultPair.p1, isDebugModel, resiltMap.get(l.getStatus()),
                                                    ((BatchExpressStatus) l.getStatus()).getDataTraceFrom());
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns an evaluated value into a rounded amount with debug text and, when kept, appends a
     * generated row to the line. Lines without a status, such as constant lines, keep their preset
     * value.
     */
    private void dealCalcLine(CommonAdjustTemplateModel template, CalcLine line, DimFloatPackKey dimFloatPackKey,
            boolean isDebugModel, Object value, DataTraceFrom debugFormula) {
        if (line.getStatus() != null && !line.getEntry().isBalanceLine()) {
            try {
                // 公式计算异常
                if (line.getStatus().hasException() || value instanceof Exception) {
                    // An exception recorded on the status or returned as the value is rethrown so
                    // that the catch block logs it.
                    throw line.getStatus().hasException() ? line.getStatus().getException() : (Exception) value;
                }
                // A value that converts to null skips rounding and produces a row only in debug
                // mode.
                line.setValue(InvestUtils.convertToBigDecimal(value));
                if (line.getValue() != null) {
                    // 货币编码
                    String currencyNum = "1".equals(template.getMultiplecurrency()) ?
                            MemberReader.findCurrencyMemberById(ctx.getModelNum(), template.getCvtBeforeCurrencyId()).getNumber() :
                            unitOrgTreeNode.getCurrency();
                    // 科目编码
                    IDNumberTreeNode accountNode = BcmThreadCache.findNodeById(ctx.getModelNum(), "Account", (Long) line.getEntry().getRowData().get("Account"));
                    // When the row's account id resolves to no node, the account number is taken
                    // from the float pack key.
                    String accNum = accountNode == IDNumberTreeNode.NotFoundTreeNode ? dimFloatPackKey.getMemNumByDimNum(ctx.getModelId(), "Account") : accountNode.getNumber();
                    // Rounds to the scale for the currency and account. With scale 2, 10.005
                    // becomes 10.01 under HALF_UP.
                    line.setValue(line.getValue().setScale(CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), currencyNum, accNum).intValue(), RoundingMode.HALF_UP));
                }
                // The debug text lists the formula, the member form and the value, plus the trace
                // log when there is one.
                if (debugFormula != null) {
                    if (StringUtils.isEmpty(debugFormula.getLogStr())) {
                        line.setDebugFormula("=" + debugFormula.getF() + "\n=" + debugFormula.getM() + "\n=" + line.getValue());
                    } else {
                        line.setDebugFormula("=" + debugFormula.getF() + "\n=" + debugFormula.getM() + "\n=" + line.getValue() + "\n=" + debugFormula.getLogStr());
                    }
                }
            } catch (Throwable t) {
                // A failed line gets a null value and an error text. It then produces a row only
                // in debug mode.
                line.setValue(null);
                line.setDebugFormula(String.format(ResManager.loadKDString("公式计算结果异常，公式为%1$s ，异常信息为%2$s。", "InvElimGenerateService_24",
                        "fi-bcm-business"), debugFormula,
                        AdjustmentServiceHelper.toString_Adj(line.getStatus().hasException() ? line.getStatus().getException() : t)));
            }
        }
        // Rows are produced in debug mode, for balance lines, or for non-zero values; 0.00
        // compares equal to zero and is skipped.
        if (isDebugModel || line.getEntry().isBalanceLine() || (line.getValue() != null && BigDecimal.ZERO.compareTo(line.getValue()) != 0)) {
            // Float combinations are validated for the common-entry function before a row is
            // generated; fixed rows pass without a key.
            if(dimFloatPackKey == null || AdjustOperationHelper.checkDimFloatPackKey(ctx.getModelNum(), dimFloatPackKey, AdjustFunctionTypeEnum.FUNC_COMMON)) {
                line.addCalDyn(AdjustOperationHelper.genEntryDyna(ctx, unitOrgTreeNode, template, line, dimFloatPackKey));
            }
        }
    }

    private CalContext getCalContext(CalcLinePool<CalcLine> calcPool) {
        // The context uses the node's currency as its default currency and carries the ids below
        // as properties for formula functions.
        CalContext calContext = new CalContext(ctx.getModelNum(), null, ctx.getFyNum(),
                ctx.getPeriodNum(), ctx.getScenariodNum(), unitOrgTreeNode.getCurrency());

        calContext.setProperty("orgUnitId", unitOrgTreeNode.getId());
        calContext.setProperty("orgUnitNumber", unitOrgTreeNode.getNumber());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());

        // Default formula parameters are resolved through a handler that can read this group's
        // calc lines.
        calContext.setDefaultParamHandle(new AdjustDefaultFormulaValueHandler(calContext, calcPool));
        return calContext;
    }

    /**
     * Builds heads and rows from the calculated lines, one organisation at a time. Merge-process
     * templates share one head across all their organisations; other templates get one head per
     * organisation. Each organisation's rows are balance-checked, and heads left with no rows are
     * discarded.
     */
    public void buildCommonAdjustRecord(List<CommonAdjustTemplateModel> models, CalcLinePool calcPool) {
        // Collects the kept rows for each head id across all templates in the group.
        Map<Long, List<DynamicObject>> elimPk2Entries = new HashMap<>();

        // Buffers one organisation's rows until its balance check; it is cleared after each
        // organisation.
        List<DynamicObject> groupElimEntries = new ArrayList<>(16);
        DynamicObject elimTemp = null;
        for (CommonAdjustTemplateModel template : models) {
            // Reset per template so that a template never reuses another template's head.
            elimTemp = null;
            List<CalcLine> entries = calcPool.searchByTmpId(template.getId());
            if (CollectionUtil.isEmpty(entries)) {
                continue;
            }
            // 填充年、情景、期间维度成员
            fillTemplateModel(template);

            // Relation (merge) processes share one head across organisations.
            boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            // Lines are grouped by organisation, keeping the order in which organisations first
            // appear.
            Map<Long, List<CalcLine>> orgMap = new LinkedHashMap<>(16);
            // 同组织的放在一起
            entries.forEach(e -> {
                orgMap.computeIfAbsent(e.getOrgId(), k -> new ArrayList<>()).add(e);
            });

            AtomicInteger groupIndex = new AtomicInteger(1);
            AtomicInteger dseqIndex = new AtomicInteger(1);         // 由于一条行记录可以存在多条
            // Maps a group number to the first balance row and its line. The map is cleared after
            // each organisation.
            Map<String, Pair<DynamicObject, CalcLine>> balanceOpByGroupMap = new HashMap<>(16);
            // 创建分录行记录数据
            for (Map.Entry<Long, List<CalcLine>> group : orgMap.entrySet()) {
                // The first organisation of a merge template, and every organisation of any other
                // template, gets a new head.
                if (elimTemp == null || !hasMerge) {
                    // 创建抵消分录单头
                    elimTemp = AdjustOperationHelper.genHeadDyna(ctx, unitOrgTreeNode, template);
                    if (template.getPermClass() != null) {
                        // The permission class is recorded for saveData, which stores it after the
                        // head is saved.
                        permClassCopyMap.put(elimTemp.getLong("id"), template.getPermClass());
                    }
                    // Group and sequence counters restart with each new head.
                    adjusts.add(elimTemp);
                    // 重置组号
                    groupIndex.set(1);
                    // 重置序号
                    dseqIndex.set(1);
                }
                for (CalcLine line : group.getValue()) {
                    // Lines with no generated rows, such as zero values outside debug mode,
                    // contribute nothing.
                    if (CollectionUtil.isEmpty(line.getBatchChildCalDynList())) {
                        continue;
                    }
                    // The group number combines the head counter with the template row group, e.g.
                    // G1.A for template group A, or G1 when that is empty.
                    String groupNum = "G" + groupIndex.get();
                    // A missing groupnum is written into the row data as an empty string.
                    String templGroupNum = line.getEntry().getRowData().computeIfAbsent("groupnum", key -> "").toString();
                    if (StringUtils.isNotEmpty(templGroupNum)) {
                        groupNum = groupNum.concat(".").concat(templGroupNum);
                    }

                    // Every row is linked to the current head. Sequence numbers keep rising across
                    // all rows of that head.
                    for (DynamicObject invDyn : line.getBatchChildCalDynList()) {
                        invDyn.set("adjust", elimTemp);
                        // 保留原始分录组号
                        invDyn.set("groupnum", groupNum);
                        // 保留原始分录序号
                        invDyn.set("dseq", dseqIndex.getAndIncrement());
                    }
                    // Only the first balance row per group number is kept; later balance lines in
                    // the same group are skipped.
                    if (line.getEntry().isBalanceLine()) {
                        if (balanceOpByGroupMap.containsKey(groupNum)) {
                            continue;
                        } else {
                            balanceOpByGroupMap.computeIfAbsent(groupNum, num -> Pair.onePair(line.getBatchChildCalDynList().get(0), line));
                            groupElimEntries.add(line.getBatchChildCalDynList().get(0));
                        }
                    } else {
                        // Ordinary lines contribute every row they generated, including all float
                        // combinations.
                        groupElimEntries.addAll(line.getBatchChildCalDynList());
                    }
                }

                // 按组织进行平衡检查
                if (!groupElimEntries.isEmpty()) {
                    DynamicObject finalElimTemp = elimTemp;
                    // The callback runs for each group key whose debit and credit differ, with the
                    // difference in getDiffSum.
                    adjustBalanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, elimTemp, groupElimEntries, e -> {
                        Pair<DynamicObject, CalcLine> balLineDynPair = balanceOpByGroupMap.remove(e.getGroupKey());
                        // An unbalanced group without a balance row puts the head into temp-save,
                        // unless the template allows imbalance. Temp-saved heads are later
                        // excluded from auditing.
                        if (balLineDynPair == null) {
                            // 无平差行，置暂存态
                            if (BalanceTypeEnum.UNBALANCE.getIndex() != template.getBalancetype()) {
                                finalElimTemp.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                                noBlAdjustIds.add(finalElimTemp.getLong("id"));
                            }
                        } else {
                            // The balance line takes the difference, negated for the debit-plus
                            // direction. With a difference of 100, such a line gets -100, written
                            // to debit with credit 0.
                            balLineDynPair.p2.setValue(balLineDynPair.p2.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ?
                                    e.getDiffSum().negate() : e.getDiffSum());
                            // 是否多币种模板
                            if ("1".equals(template.getMultiplecurrency())) {
                                // Multi-currency templates fill the pre-conversion amounts; the
                                // others fill the amounts directly.
                                balLineDynPair.p1.set("cvtbeforedebit", balLineDynPair.p2.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ?
                                        balLineDynPair.p2.getValue() : 0L);
                                balLineDynPair.p1.set("cvtbeforecredit", balLineDynPair.p2.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ?
                                        0L : balLineDynPair.p2.getValue());
                                balLineDynPair.p1.set("cvtbeforesummoney", AdjustOperationUtils.handleSummoney(balLineDynPair.p1.getBigDecimal("cvtbeforedebit"), balLineDynPair.p1.getBigDecimal("cvtbeforecredit")));
                            } else {
                                // The amount goes to debit for the debit-plus direction and to
                                // credit otherwise; summoney is derived from the two.
                                balLineDynPair.p1.set("debit", balLineDynPair.p2.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? balLineDynPair.p2.getValue() : 0L);
                                balLineDynPair.p1.set("credit", balLineDynPair.p2.getEntry().getDc() == DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS ? 0L : balLineDynPair.p2.getValue());
                                balLineDynPair.p1.set("summoney", AdjustOperationUtils.handleSummoney(balLineDynPair.p1.getBigDecimal("debit"), balLineDynPair.p1.getBigDecimal("credit")));
                            }
                            // 重新处理平差行的金额方向
                            adjustBalanceCheckService.resetAdjustDataMoneyRedirect(balLineDynPair.p1);
                        }
                    });
                    // Balance rows still in the map belonged to balanced groups, so they are
                    // dropped from the organisation's rows.
                    groupElimEntries.removeAll(balanceOpByGroupMap.values().stream().map(p -> p.p1).collect(Collectors.toSet()));
                    // Rows are filed under the head id; merge heads gather rows from several
                    // organisations.
                    elimPk2Entries.computeIfAbsent(elimTemp.getLong("id"), k -> Lists.newArrayList()).addAll(groupElimEntries);
                    groupElimEntries.clear();
                }
                // Group numbers restart per organisation, so balance rows from one organisation
                // must not match groups of another.
                balanceOpByGroupMap.clear();
            }
        }
        
        // 无分录抵消的不生成单据
        Map<Long,CommonAdjustTemplateModel> modelMap = models.stream().collect(Collectors.toMap(RptAdjustTemplateModel::getId, p -> p));
        // Heads without rows are removed together with their permission class mapping. The kept
        // heads get their sequence numbers and owning organisations repaired.
        adjusts.removeIf(adjust -> {
            List<DynamicObject> adjustDatas = elimPk2Entries.get(adjust.getLong("id"));
            if (CollectionUtil.isEmpty(adjustDatas)) {
                this.permClassCopyMap.remove(adjust.getLong("id"));
                return true;
            }
            // 修复seq
            AdjustConvertUtil.resetSeq(adjustDatas,false);
            // 修复单头所属组织
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(adjust, adjustDatas, false);

            // The head's extend holds the template id. An unknown id defaults to applying the rate
            // conversion schemes.
            boolean applyRateCvt = modelMap.get(adjust.getLong("extend")) == null
                    ? true : modelMap.get(adjust.getLong("extend")).isApplyRateCvtSetSchemes();
            // 多币种数据创建
            this.entries.addAll(dealMutiCurrencyEntries(adjust, adjustDatas, applyRateCvt));
            return false;
        });
    }

    /**
     * Only non-leaf nodes with multi-currency heads get derived-currency rows. For a row in
     * currency 1 and a currency set {1,2,3}, the row is kept and copies for 2 and 3 are added,
     * then all are converted and rate-difference rows are created.
     */
    public List<DynamicObject> dealMutiCurrencyEntries(DynamicObject elim, List<DynamicObject> tempResult, boolean applyRateCvt) {
        if (!unitOrgTreeNode.isLeaf() && elim.getBoolean("multiplecurrency")) {
            List<DynamicObject> entries = new ArrayList<>(tempResult.size() * 3);
            for (DynamicObject dy : tempResult) {
                entries.add(dy);
                // The currency set depends only on the node and the head's business type, so it is
                // the same for every row.
                Set<Long> currencySet = AdjustConvertUtil.getMultipleCurrency(ctx.getModelId(), unitOrgTreeNode.getId(), elim.getString("bussnesstype"));
                for (Long curId : currencySet) {
                    if (!Objects.equals(IDUtils.toLong2(dy.getLong("currency")), curId)) {
                        DynamicObject otherCurrDy = AdjustOperationHelper.copyDynamicObject(dy, false);
                        otherCurrDy.set("currency", curId);
                        // Copies are marked as non-default currency so that they are told apart
                        // from the source row.
                        otherCurrDy.set("isdefaultcurrency", 0);
                        entries.add(otherCurrDy);
                    }
                }
            }
            // 计算衍生币金额
            adjConvertSer.setApplyRateCvtSetSchemes(applyRateCvt);
            adjConvertSer.batchConvert(entries);
            // The returned list contains the converted rows plus any rate-difference rows.
            return createRateDiffSer.createRateDiffSingleElim(entries, true);
        }
        // Leaf nodes and single-currency heads keep the rows as built.
        return tempResult;
    }

    /**
     * Points the template's Year, Scenario and Period dimension entries at the context's members;
     * other dimensions are left as they are.
     */
    private void fillTemplateModel(CommonAdjustTemplateModel templateModel) {
        templateModel.getCommDimensionEntries().forEach(com -> {
            Member m = new Member();
            if ("Year".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getFyId());
                com.setMember(m);
            } else if ("Scenario".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getScenarioId());
                com.setMember(m);
            } else if ("Period".equals(com.getDimension().getNumber())) {
                m.setId(ctx.getPeriodId());
                com.setMember(m);
            }
        });
    }

    // 保存
    public void saveData() {
        // The count includes every head saved, temp-saved and locked ones too, and accumulates
        // across groups.
        generatCount += adjusts.size();

        if (!adjusts.isEmpty()) {
            // Numbers are assigned to the heads before the batch write.
            AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", adjusts);
            // All heads share the entity type of the first one.
            BusinessDataWriter.save(adjusts.get(0).getDataEntityType(), adjusts.toArray());
            // 保存权限分类
            adjusts.forEach(adjust -> {
                // Only heads created from templates with a permission class have an entry here.
                Long permClassId = permClassCopyMap.get(adjust.getLong("id"));
                if (permClassId != null) {
                    PermClassEntityHelper.savePermClass(
                            "bcm_rptadjust",
                            adjust.getLong("id"), ctx.getModelId(),
                            permClassId);
                }
            });
        }
        if (!entries.isEmpty()) {
            // Rows are saved after their heads.
            SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
        }
        // 自动审核
        Set<Long> auditElimIds = adjusts.stream().filter(e -> {
            // Heads left unbalanced without a balance row are not audited.
            return !noBlAdjustIds.contains(e.getLong("id"));
        }).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Heads marked for automatic linkage only decide whether linkage is run; the linkage
        // itself is created for the audit candidates.
        List<Long> sourceIds = adjusts.stream().filter(e->AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(e.getString("linkcreatetype"))).map(e->e.getLong("id")).collect(Collectors.toList());
        Map<Long,Long> sourceId2LinkageIdMap = new HashMap<>(auditElimIds.size());
        if(!sourceIds.isEmpty()) {
            List<DynamicObject> toSaveRateDiffEntries = new ArrayList<>(16);
            // Creates linkage entries from the audit candidates as manual-linkage sources.
            LinkageDataCollector2 linkageDataCollector2 = LinkageFunction.create(ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId())
                    .createLink(auditElimIds, EntrySourceEnum.MANUALLINKAGECREATE, true);
            // Linkage rows are grouped by their head so that each head's currency mode is checked
            // once.
            linkageDataCollector2.getCreateLinkageDatas().stream()
                    .collect(Collectors.groupingBy(p -> (p.getBaseDataId("adjust"))))
                    .forEach((adjustId, linkEntries) -> {
                        AdjustDataBean<IDynamicObjectModel> bean = linkageDataCollector2.getLinkageHeads().get(adjustId);
                        // Multi-currency linkage heads also get rate-difference rows. Only the
                        // difference-type rows are collected for the separate save below.
                        if (bean != null && bean.getHead() != null && bean.getHead().getBoolean("multiplecurrency")) {
                            List<DynamicObject> rateDiffEntries = createRateDiffSer.createRateDiffSingleElim(DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", linkEntries), true);
                            entries.addAll(rateDiffEntries);
                            rateDiffEntries.stream()
                                    .filter(p -> AdjustConvertUtil.getDiffTest().test(p.getInt("entryrowtype")))
                                    .forEach(toSaveRateDiffEntries::add);
                        } else {
                            // Single-currency linkage rows are added to entries only for the lock
                            // check below.
                            entries.addAll(DynRowUtil.convertDynamicObjects("bcm_rptadjustdata", linkEntries));
                        }
                    });
            // Maps each source head to its new linkage head, for the lock and audit decisions.
            linkageDataCollector2.getNewLinkHeadList().forEach(newHead -> {
                sourceId2LinkageIdMap.put(newHead.getLong("linkagelinksource"), newHead.getLong("id"));
            });
            if(!CollectionUtil.isEmpty(toSaveRateDiffEntries)) {
                // 保存联动生成的汇兑差异分录
                SaveServiceHelper.save(toSaveRateDiffEntries.toArray(new DynamicObject[0]));
            }
        }
        String sign = ResManager.loadKDString("通用分录模板（生成新分录）", "AdjustBatchCreateCommonEntryOperation_16", "fi-bcm-business");
        // Checks data locks on all rows gathered, including linkage rows; the result rows are
        // keyed by head id.
        HashBasedTable<Long,Long,List<String>> newLockScope = AdjustOperationHelper.batchCheckOlapDataLock(sign, ctx, entries, null);
        Set<DynamicObject> toSaveStatusSet = new HashSet<>(16);
        // Reassigned per head; 0 means the head has no linkage head.
        Long linkId = 0L;
        for (DynamicObject elim : adjusts) {
            Long elimId = elim.getLong("id");
            linkId = sourceId2LinkageIdMap.getOrDefault(elimId, 0L);
            // Temp-saved heads stay out of the audit set.
            if (noBlAdjustIds.contains(elimId)) {
                auditElimIds.remove(elimId);
                continue;
            }
            // 分录被锁定
            if (newLockScope.containsRow(elimId)) {
                // A locked head is downgraded to saved, written back below, and left out of
                // auditing.
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                auditElimIds.remove(elimId);
                debugLogCollector.addErrorLog(
                        ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : ", "AdjustBatchCreateCommonEntryOperation_17", "fi-bcm-business"),
                        String.format(ResManager.loadKDString( "模板%1$s[%2$s]", "InvElimGenerateService_15", "fi-bcm-business"), elim.getString("extendfrom"),
                                newLockScope.row(elimId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            } else if (newLockScope.containsRow(linkId)) {
                // 分录的联动分录被锁定
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                // A head whose linkage head is locked is handled the same way, and all lock
                // details are listed.
                toSaveStatusSet.add(elim);
                auditElimIds.remove(elimId);
                debugLogCollector.addErrorLog(
                        ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : ", "AdjustBatchCreateCommonEntryOperation_17", "fi-bcm-business"),
                        String.format(ResManager.loadKDString("模板(联动)%1$s[%2$s]", "AdjustBatchCreateCommonEntryOperation_14", "fi-bcm-business"), elim.getString("extendfrom"),
                                newLockScope.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            } else if (LongUtil.isvalidLong(linkId)) {
                // An unlocked head with a valid linkage head has that linkage head audited too.
                auditElimIds.add(linkId);
            }
        }

        if (!toSaveStatusSet.isEmpty()) {
            // Persists the status downgrades made above.
            SaveServiceHelper.update(toSaveStatusSet.toArray(new DynamicObject[0]));
        }
        if (!auditElimIds.isEmpty()) {
            // Audits the remaining heads and their linkage heads in one call.
            AdjustCheckServiceHelper.doSysToMdd(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), auditElimIds, true);
        }
        debugLogCollector.end("");
        // Emptying the lists lets the next execution-order group start fresh.
        adjusts.clear();
        entries.clear();
    }

    // 执行过程
    private List<String> getProcesses() {
        // A copy is returned, so callers cannot change the specified list.
        if (this.specifiedProcess != null) {
            return new ArrayList<>(this.specifiedProcess);
        }
        List<String> process;
        switch (elimTemplateType) {
            case 1:
                // Type 1 covers every process except the ADJ-type ones.
                process = InvProcessEnum.getAllNumber();
                process.removeAll(InvProcessEnum.getAllADJNumber());
                break;
            case 2:
                // Type 2 covers the RAdj and ERAdj processes only.
                process = Lists.newArrayList("RAdj", "ERAdj");
                break;
            default:
                // Any other type uses this fixed five-process list.
                process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
        }
        return process;
    }

    /**
     * Must be set before generate. It then replaces the list chosen by elimTemplateType.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }
}
