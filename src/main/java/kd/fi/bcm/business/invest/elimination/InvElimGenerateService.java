/*
 * Generates investment elimination adjustment records for one model, scenario, year, period and
 * organization by evaluating template formulas against shareholder and investee relationships.
 * generate() drives the flow: it loads relationships and templates, builds one calculation line
 * per template entry for each matching relationship in a shared CalcLinePool, deletes earlier
 * generated records, parses and batch-evaluates the formulas, then groups the results into heads
 * and entries and saves them in one transaction. The fields are filled by earlier steps and read
 * by later ones, and nothing clears them between calls. elimTemplateType (1, 2 or 3) chooses the
 * process list, the query filters and the currency used.
 */
package kd.fi.bcm.business.invest.elimination;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaDataCollectService;
import kd.fi.bcm.business.adjust.formula.model.DimFloatPackKey;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.BatchExpressStatus;
import kd.fi.bcm.business.adjust.model.CalcLinePool;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.model.InvestFormulaLog;
import kd.fi.bcm.business.invest.model.PFormulaExpressStatus;
import kd.fi.bcm.business.invest.model.PFormulaLogInfo;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestCalContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.Expression;

public class InvElimGenerateService {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimGenerateService.class);
    /**
     * Holds the model, scenario, year, period and organization ids and numbers, plus the currency
     * and detail entity. Every query and every generated record in this class is scoped by it.
     */
    private final GenerateContext ctx;

    private final List<InvElimTemplateModel> templates;
    private final List<RelaModel> relaModels;
    /**
     * Relationships keyed as "category_relationType", the same string buildCrossCalcModel builds
     * from a template's relaType pair. Insertion order is kept, so lines follow the order in which
     * relationships were loaded.
     */
    private LinkedHashMultimap<String/*关系分类_关系类型*/, RelaModel> relaTypeAndModelMap;
    /**
     * Lines indexed by template id. buildCrossCalcModel fills it, parseCalcExpression sets each
     * line's status, and buildElimRecord reads it back. It is also handed to the calculation
     * context and its default value handler.
     */
    private final CalcLinePool<InvCalcLine> calcPool = new CalcLinePool<>();
    private AdjustFormulaDataCollectService calcService;
    /**
     * Number of heads left after empty and locked heads are dropped in buildElimRecord. It
     * includes heads saved as temporary or plain save.
     */
    private int generatCount = 0;
    /**
     * Optional template id restriction. When it is non-empty it narrows the templates that are
     * loaded and the old records that are deleted (through checkrecord).
     */
    private Collection<Long> templateIds;
    /**
     * A set, so the same message added twice appears once in the joined result.
     */
    private Set<String> errMsg = new HashSet<>();
    /**
     * 1 filters by the organization number, 2 by the detail entity number with its currency, and 3
     * by the holder numbers together with the organization number.
     */
    private int elimTemplateType = 1;
    /**
     * Collects the holdCompanyNum of every relationship model (see buildRelaModels). It is read
     * only by the type-3 filters.
     */
    private final Set<String> invCompanyNumSet = new HashSet<>(16);
    /**
     * When non-null this list replaces the type-based process list in getProcesses.
     */
    private List<String> specifiedProcess = null;
    /**
     * Stays null when model parameter CM012 is off, and then every organization passes
     * checkAdjustPeriodStatus.
     */
    private Set<String> adjustPerStaSet;
    /**
     * extendfrom keys of the template and relationship pairs this run will generate. It is filled
     * only for type 2. When it is empty, deleteOldRecord does not narrow deletion by key.
     */
    private final Set<String> templateNum2RelaSet = new HashSet<>(2);

    /**
     * Only builds the context and empty lists. Relationships and templates are loaded later by
     * generate().
     */
    public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, cslId);
        this.templates = new ArrayList<>();
        this.relaModels = new ArrayList<>();
    }

    /**
     * A null or empty templateIds means no template restriction.
     */
    public InvElimGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, long cslId, boolean isNeedMonitorDataStatus, Collection<Long> templateIds) {
        this(modelId, scenarioId, fyId, periodId, unitId, cslId, isNeedMonitorDataStatus);
        this.templateIds = templateIds;
    }

    /**
     * Returns this for chaining. The currency number is what getUnitCurrency returns for types
     * other than 2, and it also drives the rounding scale in dealInvCalcLine.
     */
    public InvElimGenerateService addUnitCurrency(String number, long id) {
        ctx.setCurrencyInfo(number, id);
        return this;
    }

    /**
     * Records the head key in the same form packExtendFromKey writes onto new heads. This lets
     * deleteOldRecord remove only the type-2 records this run regenerates.
     */
    private void addtemplateNum2Rela(InvElimTemplateModel templateModel, RelaModel relaModel) {
        if (elimTemplateType == 2) {
            if (relaModel.dispenseTmplIds.isEmpty() && templateModel.isOnlyLinked()) {
                return;
            }
            templateNum2RelaSet.add(packExtendFromKey(templateModel, relaModel));
        }
    }

    public void setElimTemplateType(int type) {
        this.elimTemplateType = type;
    }

    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * p1 is used as the executing organization id and p2 as the entity number in the type-2
     * filters. It must be set before generate() when the type is 2.
     */
    public void setDetailEntity(Pair<Long, String> detailEntity) {
        ctx.setDetailEntity(detailEntity);
    }

    /**
     * p2 is the currency number the calculation context uses when the type is 2.
     */
    public void setDetailEntityCurrency(Pair<Long, String> detailEntityCurrency) {
        ctx.setDetailEntityCurrency(detailEntityCurrency);
    }

    /**
     * The order of steps matters here. The period status must be loaded before buildCrossCalcModel
     * reads it. The relationships fill invCompanyNumSet and relaModels, which deleteOldRecord and
     * queryHoldingCompany use. buildCrossCalcModel runs before deleteOldRecord because the template
     * keys it records narrow what deleteOldRecord removes. deleteOldRecord runs before
     * buildElimRecord because its locked extendfrom keys stop new heads with the same key from
     * being saved. The result pairs the number of saved heads with the newline-joined messages, or
     * null when there are none.
     */
    public Pair<Integer, String> generate() {
        // Start time for the elapsed-milliseconds metric recorded after the records are built.
        long start = System.currentTimeMillis();
        initAdjustPeriodStatus();
        // 构造关系模型以及模板，计算需要的上下文
        buildRelaModel();
        buildElimTemplateModel();
        initInvRelaCurrency();
        initCalService();

        // Needs relaModels from buildRelaModel, because it looks up an effective organization for
        // both sides of each relationship.
        ctx.setInvestCompanyMap(queryHoldingCompany());
        // 构建各总公司以及控股公司范围的计算
        buildCrossCalcModel();
        // Keys are the extendfrom values of locked earlier records that were kept, and values are
        // their messages. buildElimRecord drops new heads carrying these keys.
        Map<String, String> noNeedCreateSet = deleteOldRecord();
        // 构建结束之后，批量构建
        parseCalcExpression();
        buildElimRecord(noNeedCreateSet);

        // Records the elapsed time together with the scope and the comma-joined template numbers.
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.INV_TO_ADJUST,
                ImmutableMap.of("modelId", ctx.getModelNum(), "Entity", ctx.getOrgUnitNumber(), "process",
                        getProcesses().toString(), "sceneId", ctx.getScenariodNum(), "year", ctx.getFyNum(), "PERIOD",
                        ctx.getPeriodNum(), "templates",
                        templates.stream().map(InvElimTemplateModel::getNumber).collect(Collectors.joining(","))),
                System.currentTimeMillis() - start);
        // Must run before the join below so that the closed-period message is included.
        dealErrorMsg();
        // For example, with 3 saved heads and two messages, the result is (3, "msgA\nmsgB"). With
        // no messages the second element is null.
        return Pair.onePair(generatCount, errMsg != null && !errMsg.isEmpty() ? Joiner.on("\n").join(errMsg) : null);
    }

    /**
     * periodStatusOrgSet is filled by checkAdjustPeriodStatus during buildCrossCalcModel. All
     * those organizations go into one comma-joined message.
     */
    private void dealErrorMsg() {
        if (errMsg == null) {
            errMsg = new HashSet<>();
        }
        if (!periodStatusOrgSet.isEmpty()) {
            errMsg.add(String.format(ResManager.loadKDString("（组织%s期间未开启，相关分录无法生成。）", "InvElimGenerateService_1", "fi-bcm-business", new Object[0]), String.join(",", periodStatusOrgSet.toArray(new String[0]))));
        }
    }

    //region 初始化公式管理计算服务
    private void initCalService() {
        // getInvestCalContext builds a new context on every call, so the two arguments are
        // separate objects with the same settings.
        this.calcService = new AdjustFormulaDataCollectService(getInvestCalContext(), getInvestCalContext(), true);
    }

    private InvestCalContext getInvestCalContext() {
        // Type 2 reads getDetailEntityCurrency().p2, so that pair must have been set. The other
        // types use the unit currency added through addUnitCurrency.
        InvestCalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.getOrgUnitNumber(),
            ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), (elimTemplateType == 2 ? ctx.getDetailEntityCurrency().p2 : getUnitCurrency()));
        // The cslscheme id comes from the thread-cached formula context, so both contexts share
        // one lookup.
        calContext.setProperty("cslscheme", getInvestFormulaContext().getCslschemeId());
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());
        calContext.setProperty("yearId", ctx.getFyId());
        calContext.setProperty("periodId", ctx.getPeriodId());
        calContext.setProperty("scenarioId", ctx.getScenarioId());
        calContext.setProperty("orgId", ctx.getOrgUnitId());
        calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
        calContext.setProperty("calcPool", calcPool);
        // The default value handler gets the same calcPool, so defaults can be resolved from the
        // pooled lines.
        calContext.setDefaultParamHandle(new InvestDefaultFormulaValueHandler(calContext, calcPool));
        return calContext;
    }

    private String getUnitCurrency() {
        return ctx.getUnitCurrency();
    }

    //endregion

    //region 构建计算明细
    private void initAdjustPeriodStatus() {
        // The check runs only when model parameter CM012 is true. It gathers the organization
        // numbers in the current organization's member range and keeps those whose entry status is
        // open for this period.
        if (ConfigServiceHelper.getBoolParam(ctx.getModelId(), "CM012")) {
            Set<String> orgNums = QueryMemberDetailsHelper.queryMemberNumbersByRange("bcm_entitymembertree", ctx.getOrgUnitId(),
                    ctx.getOrgUnitNumber(), 50, Long.toString(ctx.getModelId()), DetailTypeEnum.MEMBERPERM);
            adjustPerStaSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(ctx.getModelId(), orgNums, ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), "entrystatus");
        }
    }

    /**
     * Returns false, and remembers the organization for dealErrorMsg, only when the check is
     * active and the organization is not open. For example, if "E01" is missing from
     * adjustPerStaSet, it returns false and "E01" is added to periodStatusOrgSet.
     */
    private boolean checkAdjustPeriodStatus(String orgNum) {
        if (adjustPerStaSet != null && !adjustPerStaSet.contains(orgNum)) {
            periodStatusOrgSet.add(orgNum);
            return false;
        }
        return true;
    }

    /**
     * Finds manually created records in the same scope and entry source that deleteOldRecord
     * queries. Their extendfrom keys let buildElimRecord avoid generating a head whose key a
     * manual record already uses.
     */
    private Map<Boolean, Set<String>> collectNotCreateTemplateData() {
        QFilter auditQf = new QFilter("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
        auditQf.and("entrysource", "=", "5");
        if (elimTemplateType == 3) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
        } else if (elimTemplateType == 2) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), Collections.singleton(ctx.getDetailEntity().p2), null));
        } else if (elimTemplateType == 1) {
            auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
        }
        Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(),
                ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), null, Collections.singletonList(auditQf));
        Map<Boolean, Set<String>> templateNum2RelaMap = new HashMap<>();
        // The key is true when the record's process is a relationship process and false otherwise.
        // This matches the isMerge lookup in buildElimRecord. Rows with an empty extendfrom are
        // ignored.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj", "bcm_rptadjust", "id,extendfrom,process",
                new QFilter("id", "in", adjustIdSet).toArray(), null)) {
            ds.forEachRemaining(row -> {
                String extendfrom = row.getString("extendfrom");
                if (!StringUtils.isEmpty(extendfrom)) {
                    templateNum2RelaMap.computeIfAbsent(OrgRelaProcessMembPool.isRelaProcess(row.getString("process")), k -> new HashSet<>(16)).add(extendfrom);
                }
            });
        }
        return templateNum2RelaMap;
    }

    /**
     * Evaluates the pooled lines of each template and groups the resulting entry objects by
     * relationship into heads, balancing each group. It then saves heads and entries in one
     * transaction and sets each head's status. noNeedCreateSet carries the keys of locked earlier
     * records that are kept instead of replaced.
     */
    private void buildElimRecord(Map<String, String> noNeedCreateSet) {
        // Both sides of every relationship are collected and given to the context before any entry
        // object is built.
        Set<String> companyNums = new HashSet<>();
        relaModels.forEach(r -> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        ctx.initMyOrICCompany(companyNums);
        List<DynamicObject> elims = new ArrayList<>();
        List<DynamicObject> elimEntries = new ArrayList<>();
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();

        Map<Boolean, Set<String>> noNeedCreateMap = collectNotCreateTemplateData();
        // Ids of heads that stayed unbalanced with no balance line, where the template does not
        // allow imbalance. They are later saved as temporary.
        Set<Long> noBalanceElimSet = new HashSet<>(templates.size());
        AdjustBalanceCheckService balanceCheckService = new AdjustBalanceCheckService(ctx.getModelId());

        // Linked, so heads and groups follow relationship insertion order. It is cleared for each
        // template.
        Map<RelaModel, List<InvCalcLine>> rela2LineMap = new LinkedHashMap<>(16);
        // Head id to all its entries. One head can collect several relationship groups when it is
        // reused (see the groupNum step).
        Map<Long, List<DynamicObject>> elimPk2Entries = new HashMap<>();
        for (InvElimTemplateModel template : templates) {
            rela2LineMap.clear();
            // For relationship processes the key ignores the relationship, so the manual-record
            // check happens once here. For other processes it happens per relationship below.
            boolean isMerge = OrgRelaProcessMembPool.isRelaProcess(template.getProcess());
            Set<String> noNeedCreate = noNeedCreateMap.getOrDefault(isMerge, Collections.emptySet());

            if (isMerge && noNeedCreate.contains(packExtendFromKey(template, null))) {
                continue;
            }
            // Empty when no relationship passed checkBindTemplate or when the template was skipped
            // for a closed period.
            Collection<InvCalcLine> entries = calcPool.searchByTmpId(template.getTemplateId());
            if (CollectionUtil.isEmpty(entries)) {
                continue;
            }
            // buildCrossCalcModel adds one line per entry for each relationship, so every entry of
            // a template that has lines appears as a key here.
            Map<InvElimTemplateEntry, List<InvCalcLine>> groupByEnties = entries.stream()
                    .collect(Collectors.groupingBy(l -> l.entry));
            // Opens a log point so that InvestFormulaLog.addErrorLog in dealInvCalcLine is
            // attached to this template. It is closed after the entry loop.
            InvestFormulaLog.createLogPoint(InvFormulaLogTypeEnum.InvTemplateFormulaLog.getLogType(), ctx.getModelId(),
                    ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getOrgUnitId(), template.getTemplateId());
            Set<ExpressStatus> toCalStatusSet = new HashSet<>(16);
            for (InvElimTemplateEntry entry : template.getEntries()) {
                toCalStatusSet.clear();
                Collection<InvCalcLine> formulaScopeList = groupByEnties.get(entry);
                // Balance lines and non-floating entries are evaluated one line at a time. A
                // balance line gets no value here, because its amount is set later from the
                // group's difference.
                if (entry.isBalanceLine() || !entry.isFloat()) {
                    formulaScopeList.forEach((l) -> {
                        rela2LineMap.computeIfAbsent(l.relaModel, (key) -> Lists.newArrayList()).add(l);
                        if (l.entry.isBalanceLine()) {
                            dealInvCalcLine(template, l, null, isDebugModel, null, calcService.trans2DataTraceFrom(l.getStatus()));
                        } else {
                            // The status is null when the rule expression was empty in
                            // parseCalcExpression. The value then stays null and no entry object
                            // is made unless debug is on.
                            dealInvCalcLine(template, l, null, isDebugModel, l.getStatus() == null ? null : calcService.evalExpress(l.getStatus()), calcService.trans2DataTraceFrom(l.getStatus()));
                        }
                    });
                    continue;
                }
                // A floating entry without a dimension scope yields nothing. Its lines are not
                // registered in rela2LineMap either.
                if (entry.getDimFloatScopePackage() == null || entry.getDimFloatScopePackage().isEmpty()) {
                    continue;
                }
                // Registers every line under its relationship, then keeps in the list only the
                // lines that can be batch-evaluated: BatchExpressStatus, or a floating
                // PFormulaExpressStatus. Removed lines stay in rela2LineMap. The removal changes
                // the list held by groupByEnties.
                formulaScopeList.removeIf(l -> {
                    rela2LineMap.computeIfAbsent(l.relaModel, (key) -> Lists.newArrayList()).add(l);
                    if (l.entry.isBalanceLine()) {
                        // 计算过程中的补平行，直接跳过，不参与计算，直接添加即可
                        return true;
                    }
                    if (l.getStatus() instanceof BatchExpressStatus) {
                        toCalStatusSet.add(l.getStatus());
                        return false;
                    }
                    if (l.getStatus() instanceof PFormulaExpressStatus && ((PFormulaExpressStatus) l.getStatus()).isFloat()) {
                        toCalStatusSet.add(l.getStatus());
                        return false;
                    }
                    return true;
                });

                if (formulaScopeList.isEmpty()) {
                    continue;
                }

                // The callback runs once per dimension key combination of the scope. p2 maps each
                // status to its value for that key, so one floating line can produce several entry
                // objects. A callback with a null key is ignored.
                calcService.evalBatchExpress(entry.getDimFloatScopePackage(), toCalStatusSet,
                        (resultPair) -> {
                            if (resultPair.p1 == null) {
                                return;
                            }
                            Map<ExpressStatus, Object> resiltMap = (Map) resultPair.p2;
                            for (InvCalcLine l : formulaScopeList) {
                                if (l.getStatus() instanceof BatchExpressStatus) {
                                    dealInvCalcLine(template, l, (DimFloatPackKey) resultPair.p1, isDebugModel,
                                            resiltMap.get(l.getStatus()), ((BatchExpressStatus) l.getStatus()).getDataTraceFrom());
                                } else if (l.getStatus() instanceof PFormulaExpressStatus) {
                                    dealInvCalcLine(template, l, (DimFloatPackKey) resultPair.p1, isDebugModel, resiltMap.get(l.getStatus()), ((PFormulaExpressStatus) l.getStatus()).getDataTraceFrom());
                                }
                            }
                        });
            }
            InvestFormulaLog.removeLogPoint();

            // With a reused head, groupNum numbers the relationship groups inside it. A new head
            // restarts at 1.
            int groupNum = 1;
            DynamicObject elim = null;

            List<DynamicObject> groupElimEntries = new ArrayList<>(entries.size());
            for (Map.Entry<RelaModel, List<InvCalcLine>> groupEntry : rela2LineMap.entrySet()) {
                if (!isMerge && noNeedCreate.contains(packExtendFromKey(template, groupEntry.getKey()))) {
                    continue;
                }
                // If the template's usedInvAdjElim flag is off, the first group creates a head and
                // later groups reuse it. For example, three relationships give one head with
                // groups 1, 2 and 3, and the head keeps the first relationship's key. If the flag
                // is on, each relationship gets its own head with group 1.
                if (elim != null && !template.isUsedInvAdjElimTmpl()) {
                    groupNum++;
                } else {
                    elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template, null, ctx);
                    elim.set("extendfrom", packExtendFromKey(template, groupEntry.getKey()));
                    elims.add(elim);
                    groupNum = 1;
                }
                // Holds the first balance line of the group and its entry object. Balance lines
                // met after it in the same group are skipped. Both holders are reset after use.
                AtomicReference<InvCalcLine> balanceEntryLineOp = new AtomicReference<>();
                AtomicReference<DynamicObject> balanceEntryDynOp = new AtomicReference<>();
                for (InvCalcLine line : groupEntry.getValue()) {
                    List<DynamicObject> invList = line.getBatchChildInvCalDynList();
                    if (CollectionUtil.isEmpty(invList)) {
                        continue;
                    }
                    for (DynamicObject invDyn : invList) {
                        // Ties every entry object of the line to the current head and group
                        // number.
                        invDyn.set("adjust", elim.getLong("id"));
                        invDyn.set("groupnum", String.valueOf(groupNum));
                    }
                    if (line.entry.isBalanceLine()) {
                        if (balanceEntryDynOp.get() != null) {
                            //此分录已经存在无需再进行此流程
                            continue;
                        }
                        balanceEntryLineOp.set(line);
                        balanceEntryDynOp.set(invList.get(0));
                        // 补平行存取当前的分录，借减贷为0，后续通过数据
                        groupElimEntries.add(invList.get(0));
                    } else {
                        groupElimEntries.addAll(invList);
                    }
                }
                if (groupElimEntries.isEmpty()) {
                    continue;
                }
                //构建补平分录
                InvCalcLine balLine = balanceEntryLineOp.get();
                DynamicObject balLineDyn = balanceEntryDynOp.get();
                balanceEntryLineOp.set(null);
                balanceEntryDynOp.set(null);
                // The callback gets the group's debit-minus-credit difference and fills the
                // balance line with it. For a difference of 100, a credit-side line (dc not 0)
                // gets credit 100 and debit 0. A debit-side line gets debit -100. Either way the
                // group then nets to zero.
                boolean isNoBalance = balanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, elim, groupElimEntries, e -> {
                    if (balLineDyn != null) {
                        balLine.setValue((balLine.getEntry().getDc() == 0) ? e.getDiffSum().negate() : e.getDiffSum());
                        balLineDyn.set("debit", (balLine.getEntry().getDc() == 0) ? balLine.getValue() : Long.valueOf(0L));
                        balLineDyn.set("credit", (balLine.getEntry().getDc() == 0) ? Long.valueOf(0L) : balLine.getValue());
                        balLineDyn.set("summoney", AdjustOperationUtils.handleSummoney(balLineDyn.getBigDecimal("debit"), balLineDyn.getBigDecimal("credit")));
                        balanceCheckService.resetAdjustDataMoneyRedirect(balLineDyn);
                    }
                });
                // A true result means the group is still unbalanced. If it is balanced, the
                // balance entry is not needed and is removed; removing null does nothing when the
                // group has none.
                if (isNoBalance) {
                    if (balLine == null && BalanceTypeEnum.UNBALANCE != template.getBalanceType()) {
                        noBalanceElimSet.add(elim.getLong("id"));
                    }
                } else {
                    groupElimEntries.remove(balLineDyn);
                }
                // Entries are sorted by their current dseq and then renumbered from 1. For
                // example, dseq 3, 7, 5 becomes 1, 2, 3 in the order 3, 5, 7.
                dealGroupElimEntriesOrder(groupElimEntries);
                elimPk2Entries.computeIfAbsent(elim.getLong("id"), (id) -> Lists.newArrayList()).addAll(groupElimEntries);

                // The list is reused for the next group, so it is cleared only after its contents
                // were copied into elimPk2Entries.
                groupElimEntries.clear();
            }
        }
        // Saving, linkage creation, lock checks and status updates all share one transaction.
        PlatUtil.executeWithTX(txHandle -> {
            List<Long> autoCreateAdjust = new ArrayList<>(elims.size());
            if (!elims.isEmpty()) {
                // Drops heads that got no entries, and heads whose key belongs to a kept locked
                // record. Their entries are discarded with them. Heads that remain get their
                // organization list repaired and their entry sequences reset, and they are queued
                // for linkage when their link create type is auto.
                elims.removeIf(elim -> {
                    boolean isRemove = false;
                    long elimId = elim.getLong("id");
                    List<DynamicObject> childEntries = elimPk2Entries.get(elimId);
                    if (CollectionUtil.isEmpty(childEntries) || noNeedCreateSet.containsKey(elim.getString("extendfrom"))) {
                        isRemove = true;
                    }
                    if (isRemove) {
                        elimPk2Entries.remove(elim.getLong("id"));
                        return true;
                    }
                    if (InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(elim.getString("linkcreatetype"))) {
                        autoCreateAdjust.add(elimId);
                    }
                    AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elim, childEntries, true);
                    AdjustConvertUtil.resetSeq(childEntries);
                    return false;
                });
                // 补充头默认设置
                AdjustUserConfigHelper.batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum.FUNC_INV, ctx.getModelId(), elims, elimPk2Entries);
                AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", elims);
            }

            // Flattened after the removals, so entries of dropped heads are never saved.
            elimPk2Entries.values().forEach(elimEntries::addAll);

            if (!elimEntries.isEmpty()) {
                // Entries are saved before their heads.
                SaveServiceHelper.save(elimEntries.toArray(new DynamicObject[0]));
            }
            if (!elims.isEmpty()) {
                SaveServiceHelper.save(elims.toArray(new DynamicObject[0]));
                List<Long> auditElimIds = new ArrayList<>(elimPk2Entries.size());
                Map<Long, Long> src2LinkIdMap = new HashMap<>(16);
                // The linkage records created for auto-linked heads are added to elimEntries, so
                // the lock check below also covers them. src2LinkIdMap maps each head to its
                // linkage record.
                if(!autoCreateAdjust.isEmpty()) {
                    LinkageDataCollector collector = new LinkageMappingService(ctx.getModelId(),
                        ctx.getFyId(), ctx.getScenarioId(), ctx.getPeriodId(), autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE).buildAutoElimLinkage();
                    src2LinkIdMap = collector.getSourceId2LinkageIdMap();
                    elimEntries.addAll(collector.getCreateLinkageDatas());
                    if(collector.getRetainHistoryLinkDatas() != null) {
                        elimEntries.addAll(Arrays.asList(collector.getRetainHistoryLinkDatas()));
                    }
                }
                String specialSourceKey = ResManager.loadKDString("权益模板（生成新分录）", "InvElimGenerateService_11", "fi-bcm-business");
                // Rows are record ids (a head or its linkage) whose data falls under a stage lock.
                // The lists hold the text shown in the message.
                HashBasedTable<Long, Long, List<String>> newLockScope = AdjustOperationHelper.batchCheckOlapDataLock(specialSourceKey, ctx, elimEntries, null);
                // 补充数据
                Set<DynamicObject> toUpdateStatusSet = new HashSet<>(16);
                Set<String> lockExtendfromSet = new HashSet<>(16);
                // The checks run in order. An unbalanced head becomes a temporary save. Otherwise,
                // a head whose own or linked data is locked becomes a plain save and is listed in
                // a message. Otherwise the head, and its linkage record if any, is passed on to
                // doSysToMdd.
                for (DynamicObject elim : elims) {
                    long elimId = elim.getLong("id");
                    if (BalanceTypeEnum.UNBALANCE.index != elim.getInt("balancetype") && noBalanceElimSet.contains(elimId)) {
                        elim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                        toUpdateStatusSet.add(elim);
                        continue;
                    }
                    // Defaults to 0 when the head has no linkage record.
                    long linkId = src2LinkIdMap.getOrDefault(elimId, 0L);
                    if (newLockScope.containsRow(elimId) || newLockScope.containsRow(linkId)) {
                        elim.set("status", RptAdjustStatusEnum.SAVE.status());
                        toUpdateStatusSet.add(elim);
                        lockExtendfromSet.add(String.format(newLockScope.containsRow(elimId) ? ResManager.loadKDString("模板%1$s[%2$s]", "InvElimGenerateService_15", "fi-bcm-business")
                            : ResManager.loadKDString("模板(联动)%1$s[%2$s]", "InvElimGenerateService_16", "fi-bcm-business"),
                                elim.getString("extendfrom"),newLockScope.row(elimId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                        continue;
                    }
                    auditElimIds.add(elimId);
                    if (LongUtil.isvalidLong(linkId)) {
                        auditElimIds.add(linkId);
                    }
                }
                if (!lockExtendfromSet.isEmpty()) {
                    errMsg.add(String.format(ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示：%s。", "InvElimGenerateService_22", "fi-bcm-business"), String.join(",", lockExtendfromSet)));
                }
                if(!toUpdateStatusSet.isEmpty()) {
                    SaveServiceHelper.update(toUpdateStatusSet.toArray(new DynamicObject[0]));
                }

                // Only the heads, and their linkage records, that were neither unbalanced nor
                // locked are passed on.
                if (!auditElimIds.isEmpty()) {
                    AdjustCheckServiceHelper.doSysToMdd(
                            ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), auditElimIds, true);
                }
            }

        });

        // Counts heads after the removals, including those downgraded to temporary or plain save.
        this.generatCount = elims.size();
    }

    /**
     * Turns one line's evaluated value into an entry object. It rounds the value, builds the debug
     * text, and records errors. An entry object is added when debug mode is on, when the line is a
     * balance line, or when the value is non-zero, and only if the floating key, when there is
     * one, passes the dimension check.
     */
    private void dealInvCalcLine(InvElimTemplateModel template, InvCalcLine line, DimFloatPackKey dimFloatPackKey, boolean isDebugModel, Object value, DataTraceFrom debugFormula) {
        if (line.getStatus() != null && !line.entry.isBalanceLine()) {
            try {
                // A failure recorded in the status, or an exception returned as the value, is
                // rethrown so both reach the same catch handling.
                if (line.status.hasException() || value instanceof Exception) {
                    throw line.status.hasException() ? line.status.getException() : (Exception) value;
                }
                line.value = InvestUtils.convertToBigDecimal(value);
                if (line.value != null) {
                    String accNum = line.getEntry().getAcct();
                    // An entry without a fixed account takes the Account member from the floating
                    // key, which is used to find the rounding scale.
                    if (StringUtils.isEmpty(accNum)) {
                        accNum = dimFloatPackKey.getMemNumByDimNum(ctx.getModelId(), "Account");
                    }
                    // The value is rounded HALF_UP to the currency scale. For example, with scale
                    // 2, 12.345 becomes 12.35.
                    line.value = line.value.setScale(CurrencyScaleHandler.getNewCurrencyScale(ctx.getModelId(), ctx.getScenariodNum(), ctx.getUnitCurrency(), accNum), RoundingMode.HALF_UP);
                }
                if (debugFormula != null) {
                    // The debug text holds, one per line, the formula, its member form, the value,
                    // the optional log, and for P formulas the detail calculation steps.
                    line.debugFormula = "=" + debugFormula.getF() + "\n=" + debugFormula.getM() + "\n=" + line.value;
                    if (!StringUtils.isEmpty(debugFormula.getLogStr())) {
                        line.debugFormula += ("\n=" + debugFormula.getLogStr());
                    }
                    if (line.getStatus() instanceof PFormulaExpressStatus) {
                        line.debugFormula = line.debugFormula + "\n" + ((PFormulaExpressStatus) line.getStatus()).plantDetailCalProcess();
                    }
                }
            } catch (Throwable t) {
                // The line is marked as an error and gets a null value, and its debug text is
                // replaced with the formula and exception message. It can still produce an entry
                // object below if debug mode is on.
                line.setHasError(true);
                line.value = null;
                line.debugFormula = String.format(
                        ResManager.loadKDString("公式计算结果异常，公式为%1$s ，异常信息为%2$s。", "InvElimGenerateService_24", "fi-bcm-business"), debugFormula,
                        AdjustmentServiceHelper.toString_Adj(t instanceof Exception ? (Exception) t : new Exception(t)));
            }
        }
        // For example, a value of 0 outside debug mode produces no entry object, while a balance
        // line always produces one so balancing can fill it in.
        if ((isDebugModel || line.entry.isBalanceLine() || (line.value != null && BigDecimal.ZERO.compareTo(line.value) != 0))
                && ((dimFloatPackKey == null) || AdjustOperationHelper.checkDimFloatPackKey(ctx.getModelNum(), dimFloatPackKey, AdjustFunctionTypeEnum.FUNC_INV))) {
            line.addInvCalDyn(InvElimRecorderGenHelper.genInvElimEntryDyna(ctx, line, template, dimFloatPackKey));
        }
        // Errors on lines without a dimension scope go to the investment formula log. They are
        // keyed by the relationship and by "#seq", plus "#key" when there is a floating key.
        // Errors on floating lines go only to the debug log.
        if (line.hasError) {
            if (line.getDimFloatScopePackage() == null) {
                InvestFormulaLog.addErrorLog(line.relaModel.getCategorized(), line.relaModel.getRelationType(), line.relaModel.holdCompanyNum, line.relaModel.invCompanyNum, "",
                        "#" + line.seq + (dimFloatPackKey == null ? "" : "#" + dimFloatPackKey.getKey()), line.ruleExpr, line.debugFormula);
            } else {
                log.debug(line.debugFormula);
            }
        }
    }

    /**
     * A relationship-process template gives "number(process)" and ignores relaModel, which may
     * then be null. Otherwise the result is "number(holder->investee)", for example "T01(H1->I1)".
     */
    private String packExtendFromKey(InvElimTemplateModel template, RelaModel relaModel) {
        if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
            return template.getNumber().concat("(").concat(template.getProcess()).concat(")");
        }
        return template.getNumber().concat("(").concat(relaModel.holdCompanyNum).concat("->").concat(relaModel.invCompanyNum).concat(")");
    }

    private void dealGroupElimEntriesOrder(List<DynamicObject> tempElimEntries) {
        tempElimEntries.sort(Comparator.comparingInt(e -> e.getInt("dseq")));
        for (int i = 0; i < tempElimEntries.size(); i++) {
            DynamicObject elimEntry = tempElimEntries.get(i);
            elimEntry.set("dseq", i + 1);
        }
    }

    /**
     * specifiedProcess is copied, so callers that narrow the list with retainAll do not change the
     * field. Type 3 and any value other than 1 or 2 fall through to the last list.
     */
    private List<String> getProcesses() {
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<String> process;
        if (elimTemplateType == 1) {
            process = InvProcessEnum.getAllNumber();
            process.removeAll(InvProcessEnum.getAllADJNumber());
        } else if (elimTemplateType == 2) {
            process = Lists.newArrayList("RAdj", "ERAdj");
        } else {
            process = Lists.newArrayList("IRpt", "ADJ", "EJE", "EOE", "EOther");
        }
        return process;

    }

    /**
     * Finds non-manual generated records in this run's scope, optionally narrowed by templateIds
     * and templateNum2RelaSet. Audited ones are checked for stage data locks. Locked records are
     * kept and reported, and all others are deleted. Returns the kept keys so buildElimRecord does
     * not recreate them.
     */
    private Map<String, String> deleteOldRecord() {
        Map<String, String> noNeedCreateSet = new HashMap<>(16);
        PlatUtil.executeWithTX((txHandle) -> {
            List<Long> allAdjustids = new ArrayList<>();
            QFilter auditQf = new QFilter("entrysource", "=", "5");
            if (elimTemplateType == 3) {
                // 2、删除集团公共维度指定分录方案的历史分录
                auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), invCompanyNumSet, Sets.newHashSet(ctx.getOrgUnitNumber())));
            } else if (elimTemplateType == 2) {
                //1、删除当前维度范围内指定分录方案的历史分录
                auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), Collections.singleton(ctx.getDetailEntity().p2), null));
            } else if (elimTemplateType == 1) {
                // 3、删除母公司个别维度指定分录方式的历史分录
                auditQf.and(AdjustmentServiceHelper.getAdjustDataQFByProcess(getProcesses(), null, Sets.newHashSet(ctx.getOrgUnitNumber())));
            }
            Set<Long> adjustIdSet = AdjustQueryServiceHelper.queryAdjustIds(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), null,
                    Collections.singletonList(auditQf));
            // Written only when watch-logger debug is on.
            if (WatchLoggerUtil.isDebug()) {
                log.error("elimTemplateType :" + elimTemplateType + ";qf : " + auditQf + ";rela : " + relaModels + ";templateNum2RelaSet : " + templateNum2RelaSet);
            }
            QFilter qFilter = new QFilter("id", "in", adjustIdSet);
            Map<Long, String> extendfromMap = new HashMap<>(16);
            if (!CollectionUtil.isEmpty(templateIds)) {
                qFilter.and("checkrecord", "in", templateIds);
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryInvDeleteAdj", "bcm_rptadjust", "id,extendfrom,linkagelinksource,status,sourcetype", qFilter.toArray(), null)) {
                ds.forEachRemaining(row -> {
                    // Manual records are never touched. A non-manual record is taken when no key
                    // narrowing applies, when it has an empty extendfrom, or when its key is one
                    // this run regenerates.
                    if (ElimRptAdjSourceTypeEnum.MANUAL.getValue() != row.getInteger("sourcetype").intValue()
                            && (templateNum2RelaSet.isEmpty() || StringUtils.isEmpty(row.getString("extendfrom")) || templateNum2RelaSet.contains(row.getString("extendfrom")))) {
                        allAdjustids.add(row.getLong("id"));
                        // Only audited records go through the lock check. Records with any other
                        // status are deleted directly.
                        if (RptAdjustStatusEnum.AUDIT.status().equals(row.getString("status"))) {
                            extendfromMap.put(row.getLong("id"), row.getString("extendfrom"));
                        }
                    }
                });
            }
            if (!allAdjustids.isEmpty()) {
                Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("权益模板（删除历史分录）", "InvElimGenerateService_10", "fi-bcm-business")
                        , ctx, extendfromMap.keySet(), null);

                // Iterates over a copy because locked ids are removed from allAdjustids inside the
                // loop.
                for (Long adjustId : new ArrayList<>(allAdjustids)) {
                    HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(adjustId);
                    String extendfrom = extendfromMap.get(adjustId);
                    // A record missing from the lock result, or one that is not audited, stays in
                    // the delete list.
                    if (detailTable == null || extendfrom == null) {
                        continue;
                    }
                    allAdjustids.remove(adjustId);
                    // A lock on the record's own row gets the template message. A lock found only
                    // through linked or shared records gets the linkage message built from all
                    // rows.
                    if (detailTable.containsRow(adjustId)) {
                        noNeedCreateSet.put(extendfrom, String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimGenerateService_15", "fi-bcm-business"),
                                extendfrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                    } else {
                        noNeedCreateSet.put(extendfrom, String.format(ResManager.loadKDString("模板(联动/共享)%1$s[%2$s]", "InvElimGenerateService_20", "fi-bcm-business"),
                                extendfrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                    }
                }
                if (!noNeedCreateSet.isEmpty()) {
                    errMsg.add(String.format(ResManager.loadKDString("以下模板%s对应的历史分录已经分阶段数据锁定，无法打回。", "InvElimGenerateService_23", "fi-bcm-business"), noNeedCreateSet.values()));
                }
                // Deletes everything left after the locked records were taken out.
                AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimGenerateService.deleteOldRecord", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), allAdjustids);
            }
        });
        return noNeedCreateSet;
    }
    //endregion

    private Map<String, Long> queryHoldingCompany() {
        Map<String, Long> map = new HashMap<>(relaModels.size() * 2);

        for (RelaModel rela : relaModels) {
            Long orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), ctx.getOrgUnitId(), rela.holdCompanyNum);
            if (orgId != 0L) {
                map.put(rela.holdCompanyNum, orgId);
            }
            orgId = InvestServiceHelper.queryEffectiveOrg(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                    ctx.getPeriodId(), ctx.getOrgUnitId(), rela.invCompanyNum);
            if (orgId != 0L) {
                map.put(rela.invCompanyNum, orgId);
            }
        }
        return map;
    }

    /**
     * Registers one expression per non-balance line with a rule, then evaluates them all in one
     * batchCalculate. All registration must finish before that call. Section entries are built as
     * a whole P formula and other entries as a walked expression. A parse failure is stored as an
     * ExpressStatus carrying the exception, which dealInvCalcLine later reports as an error.
     */
    private void parseCalcExpression() {
        InvestFormulaContext formulaCtx = getInvestFormulaContext();
        calcPool.forEach(line -> {
            if (line.entry.isBalanceLine()) {
                return;
            }
            try {
                // 解析公式
                if (ObjectUtils.isEmpty(line.ruleExpr)) {
                    return;
                }
                if (line.entry.isSection()) {
                    Pair<String, PFormulaLogInfo> resultPair = InvestFormulaParseHelper.
                            buildWholePChildFormula(getInvestFormulaContext(), line, l ->
                                    InvestFormulaParseHelper.walkExpress(formulaCtx, InvestFormulaParseHelper.parseFormula(line.ruleExpr), line));
                    line.status = calcService.addPFormulaCalculateExpress4Book(resultPair.p2, line.getLineId());
                } else {
                    Expression expr = InvestFormulaParseHelper.walkExpress(formulaCtx, InvestFormulaParseHelper.parseFormula(line.ruleExpr), line);
                    line.status = calcService.addCalculateExpress4Book(expr.toString(), line.getLineId());
                }
            } catch (Exception e) {
                line.status = new ExpressStatus(line.ruleExpr, e);
            }
        });
        calcService.batchCalculate();
    }

    private InvestFormulaContext getInvestFormulaContext() {
        // Cached in the thread cache under a key derived from ctx.hashCode(), so repeated calls in
        // the same thread reuse one context. The executing organization is the detail entity when
        // one is set, and otherwise the current organization.
        return (InvestFormulaContext) ThreadCache.get("InvestFormulaContext_" + ctx.hashCode(),
                () -> {
                    InvestFormulaContext context = new InvestFormulaContext(ctx.getModelId(), ctx.getScenarioId(),
                            ctx.getFyId(), ctx.getPeriodId());
                    context.setCslschemeId(OrgServiceHelper.getCslSchemeId(ctx.getOrgUnitId()));
                    context.setMergeOrgId(ctx.getOrgUnitId());
                    context.setExecuteOrgId(ctx.getDetailEntity() != null ? ctx.getDetailEntity().p1 : ctx.getOrgUnitId());
                    return context;
                });

    }

    /**
     * Numbers of organizations found closed by checkAdjustPeriodStatus. dealErrorMsg reports them.
     */
    private final Set<String> periodStatusOrgSet = new HashSet<>();

    /**
     * For each template, finds the relationships stored under its "category_type" key that pass
     * checkBindTemplate, and adds one line per entry to calcPool, numbering seq from 1 for each
     * relationship. For example, 2 relationships and 4 entries give 8 lines, with seq 1 to 4
     * twice. A relationship-process template is skipped entirely when the current organization's
     * period is closed.
     */
    private void buildCrossCalcModel() {
        VersionParam versionParam = new VersionParam(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId());
        for (InvElimTemplateModel template : templates) {
            if (OrgRelaProcessMembPool.isRelaProcess(template.getProcess())) {
                if (!checkAdjustPeriodStatus(ctx.getOrgUnitNumber())) {
                    continue;
                }
            }
            // Every floating scope of the template gets the same model, scenario, year and period
            // version before any line refers to it.
            template.getEntries().forEach((entry) -> {
                if (entry.getDimFloatScopePackage() != null) {
                    entry.getDimFloatScopePackage().setVersionParam(versionParam);
                }
            });
            for (RelaModel relaModel : relaTypeAndModelMap
                    .get(template.getRelaType().p1 + "_" + template.getRelaType().p2)) {
                if (!checkBindTemplate(template, relaModel)) {
                    continue;
                }
                addtemplateNum2Rela(template, relaModel);
                int seq = 1;
                for (InvElimTemplateEntry entry : template.getEntries()) {
                    InvCalcLine line = new InvCalcLine();
                    line.setDimFloatScopePackage(entry.getDimFloatScopePackage());
                    line.setUnitId(ctx.getOrgUnitId());
                    line.setExcuteOrgId(ctx.getDetailEntity() == null ? LongUtil.toLong(ctx.getOrgUnitId()) : ctx.getDetailEntity().p1);
                    // 填充上下文到计算公式体中
                    line.setCatalog(template.getRelaType().p1);
                    line.setRelationType(template.getRelaType().p2);
                    line.setProcess(template.getProcess());
                    line.setRuleExpr(entry.getRuleExpression());
                    line.setHolderId(relaModel.holdCompanyId);
                    line.setInvestId(relaModel.invCompanyId);
                    line.setHolder(relaModel.holdCompanyNum);
                    line.setInvest(relaModel.invCompanyNum);
                    // The line id is the string form of the line's hash code. parseCalcExpression
                    // registers the line's expression under this id.
                    line.setLineId(Integer.toString(line.hashCode()));
                    line.setUnitNum(ctx.getOrgUnitNumber());
                    line.entryId = entry.getEntryId();
                    line.relaModel = relaModel;
                    line.relaType = template.getRelaType();
                    line.entry = entry;
                    line.isCvtAlone = template.isCvtAlone();
                    line.seq = seq++;
                    calcPool.add(template.getTemplateId(), line);
                }
            }
        }

    }

    /**
     * Dispensed template ids, with 0 removed, restrict a relationship to those templates. If a
     * relationship has none, link-only templates are refused. For a direct relationship in the
     * relation category, the template is also refused when the relationship is confirmed, or when
     * the template's usedInvAdjElim flag differs from the relationship's isUsedInvRule. For
     * example, a template with the flag on and a relationship with isUsedInvRule off gives false.
     */
    private boolean checkBindTemplate(InvElimTemplateModel template, RelaModel relaModel) {
        Set<Long> dispenseTmplIds = relaModel.getDispenseTmpls().stream().map(p -> p.getLong("temp.id"))
                .collect(Collectors.toSet());
        dispenseTmplIds.remove(0L);
        if (!dispenseTmplIds.isEmpty() && !dispenseTmplIds.contains(template.getTemplateId())) {
            return false;
        }
        // 判断是否为联动模板
        if (dispenseTmplIds.isEmpty()) {
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return false;
            }
            // 如果模板勾选了'符合内部规则时使用逆抵模板'，仅包含勾选/未勾选的
            if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(relaModel.getCategorized())
                    && InvRelaTypeEnum.DirectRelaType.getType().equals(relaModel.getRelationType())) {
                // Both values are put only for relation-category models in buildRelaModels, which
                // is the only case that reaches this branch.
                boolean isUsedInvRule = (boolean) relaModel.get("isUsedInvRule");
                boolean isConfirmedInv = (boolean) relaModel.get("isConfirmedInv");
                return !(isConfirmedInv || template.isUsedInvAdjElimTmpl() != isUsedInvRule);
            }
        }
        return true;
    }

    /**
     * Keys of the form "parent!member" read by buildRelationMaps for indirect and multiple
     * relationships. It is loaded in buildRelaModel.
     */
    Set<String> noMerge;

    /**
     * Type 2 also narrows the relationships to direct ones whose shareholder is the detail entity.
     * Change-type relationships are added after the regular ones.
     */
    private void buildRelaModel() {
        this.relaTypeAndModelMap = LinkedHashMultimap.create();
        this.noMerge = MergeControlHelper.getNoMergeByNumber(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(),
                ctx.getPeriodId());
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("scenario", "=", ctx.getScenarioId());
        qf.add("year", "=", ctx.getFyId());
        qf.add("period", "=", ctx.getPeriodId());
        qf.add("orgunit.number", "=", ctx.getOrgUnitNumber());
        if (elimTemplateType == 2) {
            qf.add("shareholder.number", "=", ctx.getDetailEntity().p2);
            qf.add("invrelatype", "=", InvRelaTypeEnum.DirectRelaType.getType());
        }
        qf.add("isdelete", "=", "0");
        buildRelationMaps(qf);
        buildChangeRelaMaps(ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId());
    }

    /**
     * Each change-type relationship found for the organization's base member becomes a model in
     * the change_type category. Its relation type is the change type number, and its
     * usedInvAdjElim flag is false.
     */
    private void buildChangeRelaMaps(long scenarioId, long yearId, long periodId) {
        // 查询今年变更方案中的投资关系，则直接去生成
        Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());

        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper.loadGroupChangeTypeRelation(scenarioId, yearId, periodId, Lists.newArrayList("0"), selectedBaseOrgId, InvDynamicStockRatioConstant.getSelectFields());
        dynamicObjects.forEach(dy -> {
            String relaType = dy.getString("invchangetype.number");
            DynamicObjectCollection tmplEntries = dy.getDynamicObjectCollection("effecttemp");
            buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.change_type.getCode(), tmplEntries, dy, false);
        });

    }

    /**
     * Duplicates are merged by checkRepeat before the models are built. Confirmed direct
     * relationships are skipped. An indirect or multiple relationship is skipped when it has no
     * templates and its investee is listed in noMerge under its parent.
     */
    private void buildRelationMaps(QFBuilder qf) {
        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invrelation",
                qf.toArray()).values();
        Map<String, DynamicObject> temMap = checkRepeat(coll);
        for (DynamicObject dyna : temMap.values()) {
            boolean isUsedInvAdjElimTmpl = false;
            boolean isConfirmedInv = dyna.getBoolean("isconfirmed");
            String relaType = dyna.getString("invrelatype");
            boolean isUsedInvRule = dyna.getBoolean("isusedinvrule");
            DynamicObjectCollection tmplEntries = dyna.getDynamicObjectCollection("effecttemp");
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(relaType)) {
                // 已勾选确认的直接关系忽略
                if (isConfirmedInv) {
                    continue;
                }
                isUsedInvAdjElimTmpl = isUsedInvRule;
            } else if (InvRelaTypeEnum.INDirectRelaType.getType().equals(relaType)
                    || InvRelaTypeEnum.MultiRelaType.getType().equals(relaType)) {
                // The investee's tree node must exist and have a parent, because both are read
                // here to build the noMerge key.
                IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(),
                        dyna.getLong("investeecompany_id"));
                String pNumber = node.getParent().getNumber();
                String key = pNumber + "!" + node.getNumber();
                if ((tmplEntries == null || tmplEntries.isEmpty()) && noMerge.contains(key)) {
                    continue;
                }
            }
            buildRelaModels(relaType, InvRelationTypeConstant.CatalogEnum.relation.getCode(), tmplEntries, dyna,
                    isUsedInvAdjElimTmpl);
        }
    }

    /**
     * Builds one model per relationship row. It keeps only template rows of the elimination
     * template type that are not marked not applicable, and records the holder number in
     * invCompanyNumSet. The confirmation flags and the minimum scale are stored only for the
     * relation category.
     */
    private void buildRelaModels(String relaType, String categoried, DynamicObjectCollection tmplEntries,
                                 DynamicObject dyna, boolean isUsedInvAdjElimTmpl) {
        RelaModel model = new RelaModel();
        model.isUsedInvAdjElimTmpl = isUsedInvAdjElimTmpl;
        model.holdCompanyId = dyna.getLong("shareholder_id");
        model.holdCompanyNum = dyna.getString("shareholder.number");
        model.holdCompanyName = dyna.getString("shareholder.name");
        model.invCompanyId = dyna.getLong("investeecompany_id");
        model.invCompanyNum = dyna.getString("investeecompany.number");
        model.invCompanyName = dyna.getString("investeecompany.name");
        if (InvRelationTypeConstant.CatalogEnum.relation.getCode().equals(categoried)) {
            model.put("isUsedInvRule", dyna.getBoolean("isusedinvrule"));
            model.put("isConfirmedInv", dyna.getBoolean("isconfirmed"));
            model.put("minConfirmScale", dyna.getBigDecimal("minconfirmscale"));
        }
        model.setRelationType(relaType);
        model.setCategorized(categoried);
        this.invCompanyNumSet.add(model.holdCompanyNum);
        if (tmplEntries != null) {
            tmplEntries.forEach(e -> {
                if (!PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode()
                        .equals(e.getString("isexcept"))
                        && "bcm_invelimtemplatebase".equals(e.getString("temtype"))) {
                    model.dispenseTmpls.add(e);
                }
            });
        }
        relaModels.add(model);
        relaTypeAndModelMap.put(categoried + "_" + relaType, model);

    }

    private void initInvRelaCurrency() {

    }

    /**
     * Loads the templates assigned to the organization with bill status C that apply to the
     * scenario, optionally narrowed by templateIds. Each type has its own process filter, and each
     * template must be effective for the fiscal year and period. Returns true when no template was
     * loaded. Type 3 adds no process filter.
     */
    private boolean buildElimTemplateModel() {
        Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(ctx.getModelId(),
                ctx.getOrgUnitId(), "bcm_invelimtplassign");
        if (CollectionUtils.isEmpty(tplNumbers)) {
            return true;
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", ctx.getModelId());
        qf.add("billstatus", "=", "C");
        Set<Long> applySceneTmpls = CheckUtil.getApplySceneTmpls(ctx.getModelId(), ctx.getScenarioId(), "bcm_invelimtemplate");
        if (!CollectionUtil.isEmpty(templateIds)) {
            // The set from getApplySceneTmpls is narrowed in place.
            applySceneTmpls.retainAll(templateIds);
        }
        qf.add("id", "in", applySceneTmpls);
        List<String> process = getProcesses();
        if (elimTemplateType == 1) {
            // 仅保留调整类过程
            process.retainAll(Lists.newArrayList("ADJ", "EJE", "EOE", "EOther", "CCADJ", "CADJ"));
            // The first filter uses the narrowed list. The second calls getProcesses() again,
            // which returns a fresh list, so it sees the full process list.
            QFilter oldQF = new QFilter("adjustment", "=", "0").and("process", "=", 0L).or("process.number", "in", process);
            QFilter newQF = new QFilter("adjustment", "=", "1").and("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        } else if (elimTemplateType == 2) {
            process.retainAll(Lists.newArrayList("IRpt"));
            QFilter oldQF = new QFilter("adjustment", "=", "1").and("process", "=", 0L).or("process.number", "in", process);
            QFilter newQF = new QFilter("process.number", "in", getProcesses());
            qf.add(oldQF.or(newQF));
        }
        qf.add("billno", "in", tplNumbers);

        Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_invelimtemplate",
                qf.toArray()).values();
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(ctx.getModelId());
        for (DynamicObject dyna : coll) {
            // Only templates whose effective range covers the current year and period are kept.
            if (ConvertDifferenceHandle.isApply(ctx.getFyId(), ctx.getPeriodId(),
                    dyna.getDynamicObjectCollection("effective"), yearIdsList))
                templates.add(InvElimTemplateModel.load2Model(dyna));
        }
        return templates.isEmpty();
    }

    /**
     * Rows are visited in ascending relaseq and keyed by type, organization, holder and investee,
     * and the first row of each key is kept. A later duplicate copies its confirmation scales and
     * modified flag onto the kept row when checkModify is true, and otherwise copies only its
     * equity scale.
     */
    private Map<String, DynamicObject> checkRepeat(Collection<DynamicObject> coll) {
        Map<String, DynamicObject> temMap = new LinkedHashMap<>(coll.size());

        coll.stream().sorted(Comparator.comparingInt(p -> p.getInt("relaseq"))).forEach(dyna -> {
            String invkey = dyna.getString("invrelatype") + "->" + dyna.getString("orgunit.number") + "->"
                    + dyna.getString("shareholder.number") + "->" + dyna.getString("investeecompany.number");
            DynamicObject v = temMap.get(invkey);
            if (v != null) {
                if (checkModify(dyna)) {
                    v.set("confirmscale", dyna.getBigDecimal("confirmscale"));
                    v.set("minconfirmscale", dyna.getBigDecimal("minconfirmscale"));
                    v.set("ismodified", dyna.get("ismodified"));
                } else {
                    v.set("equvscale", dyna.getBigDecimal("equvscale"));
                }
            } else {
                temMap.put(invkey, dyna);
            }
        });
        return temMap;
    }

    /**
     * For relation types above 3 the equity scale is compared with minconfirmscale, and otherwise
     * with confirmscale. For example, with equity 0.6, confirm 0.6 and not marked modified, the
     * result is false. If either scale is null, compareTo throws.
     */
    private boolean checkModify(DynamicObject v) {
        BigDecimal equvscale = v.getBigDecimal("equvscale");
        BigDecimal confirmScale = v.getInt("invrelatype") > 3
                ? v.getBigDecimal("minconfirmscale")
                : v.getBigDecimal("confirmscale");
        return v.getBoolean("ismodified") || equvscale.compareTo(confirmScale) != 0;
    }

}
