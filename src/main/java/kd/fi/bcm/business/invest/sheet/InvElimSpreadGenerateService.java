/*
 * Generates elimination adjustment records (bcm_rptadjust heads with their entries) for one
 * organisation, scenario, year and period from investment working-paper templates. generate() runs
 * a fixed chain on one instance: it builds template entry models, loads shareholding and
 * change-type relations into relaTypeAndModelMap, and computes one value line per template entry
 * and matching relation into calcPool. It then groups those lines into heads and entries with an
 * optional balancing line. Finally, in a new transaction, it deletes earlier sheet-generated
 * adjustments and saves the new ones. Each step reads fields filled by the step before it, so the
 * order cannot change, and progress goes to an optional observer.
 */
package kd.fi.bcm.business.invest.sheet;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustClearServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.elimination.InvElimRecorderGenHelper;
import kd.fi.bcm.business.invest.elimination.model.GenerateContext;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateEntry;
import kd.fi.bcm.business.invest.elimination.model.InvElimTemplateModel;
import kd.fi.bcm.business.invest.elimination.model.RelaModel;
import kd.fi.bcm.business.invest.extdim.InvExtDataServiceHelper;
import kd.fi.bcm.business.invest.extdim.InvExtDataSpreadServiceHelper;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKey;
import kd.fi.bcm.business.invest.extdim.model.ExtendExtUniqueKeyTable;
import kd.fi.bcm.business.invest.extdim.model.InvEDResultCellTable;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.adjust.AdjustRepairDataServiceHelper;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.constant.invest.invlimsheet.InvExtDataConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetEntryConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Keeps all per-run results in instance fields that nothing resets, so one instance serves one
 * generate() call.
 */
public class InvElimSpreadGenerateService {
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimSpreadGenerateService.class);
    /**
     * Counts one unit for each template entry model built, then is flushed once with update()
     * after all processes are read.
     */
    protected AdjRecordLog adjLog = new AdjRecordLog();
    /**
     * 当前生成的上下文，包括组织在内的核心参数。
     */
    protected GenerateContext ctx;
    /**
     * One model per template entry record, filled by buildInvElimTemplateModel in process order;
     * its size also sets the progress step in incrementProgress.
     */
    protected List<InvElimTemplateModel> templates;
    /**
     * Last reported percentage; incrementProgress adds to it, so setProgress must store it even
     * when no observer is set.
     */
    private int progress;
    /**
     * Receives the progress message and the percentage on every progress change.
     */
    private ObjIntConsumer<String> observer;
    /**
     * 记录这次生成的 错误消息
     */
    private final Set<String> errMsg = new HashSet<>();
    /**
     * 指定过程
     */
    protected List<String> specifiedProcess = null;
    /**
     * Relations actually matched to a template in calculateExpression, including ones later
     * rejected by checkBindTemplate; buildElimRecord takes their holder and investee numbers to
     * initialise the context's companies.
     */
    protected Set<RelaModel>  relaModels = new HashSet<>(16);// 全部的关系对象
    /**
     * Filled first by buildRelaModel from stored relations and then, in calculateExpression,
     * lazily for relation infos that no stored relation matched; lookups rely on
     * InvShareRelationInfo equality.
     */
    private final HashMap<InvShareRelationInfo, RelaModel> relaTypeAndModelMap = new HashMap<>(16);
    /**
     * Template id to calculated lines in insertion order; as a set multimap it does not store a
     * line equal to one already held under the same template id.
     */
    protected LinkedHashMultimap<Long, InvCalcLine> calcPool;
    /**
     * Built in initCalService from the context's model, year, period, scenario and unit currency.
     */
    protected CalculateService calcService;
    /**
     * Heads built in buildElimRecord; heads left without entries are removed there, and saveData
     * removes heads whose extendfrom matches a locked historical record.
     */
    protected List<DynamicObject> elims = new ArrayList<>();
    /**
     * Entries of the kept heads; saveData later appends linkage entries so that they take part in
     * the lock check.
     */
    protected List<DynamicObject> elimEntries = new ArrayList<>();
    /**
     * Number of heads passed to save, returned as the first element of generate()'s tuple.
     */
    private  int generatCount = 0;
    /**
     * Template ids (the head's extend field) of the heads that were saved.
     */
    private Set<Long> sucessesIds = new HashSet<>();
    /**
     * bcm_linkadjust_mapping rows tying a generated entry to the extended-data entry id its value
     * came from; only rows whose head is saved are kept.
     */
    protected List<DynamicObject> elimEntriesLinkMapping = new ArrayList<>();


    /**
     * Without sheets, the sheet data is read from bcm_invlimsheetentity for the context's
     * organisation and processes.
     */
    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId);
        templates = new ArrayList<>();
    }
    /**
     * The given sheets supply template.id and data directly, and deleteOldData then only removes
     * historical heads of those templates.
     */
    public InvElimSpreadGenerateService(long modelId, long scenarioId, long fyId, long periodId, long unitId, List<DynamicObject> sheets) {
        this.ctx = new GenerateContext(modelId, scenarioId, fyId, periodId, unitId, sheets);
        templates = new ArrayList<>();
    }

    /**
     * Overrides the processes used both to pick templates and to pick historical heads to delete;
     * null restores the default list from getProcesses.
     */
    public void setSpecifiedProcess(List<String> process) {
        this.specifiedProcess = process;
    }

    /**
     * Returns (saved head count, saved template ids, newline-joined error messages or null when
     * there are none). Progress is set to 0, 20, 60, 80 and 90, and between 20 and 60 and after 60
     * each template adds 30 / template count, so the bar can step back when 80 is set.
     */
    public Tuple<Integer, Set<Long>, String> generate() {
        setProgress(0, ResManager.loadKDString("正在查询底稿对应模板分录配置。", "InvElimSpreadGenerateService_1", "fi-bcm-business"));
        // 1. 查询底稿模板对应的模板分录
        buildInvElimTemplateModel();

        setProgress(20, ResManager.loadKDString("正在根据分录明细配置从底稿中取值。", "InvElimSpreadGenerateService_2", "fi-bcm-business"));
        // 2.抽取底稿中分录的表达式的值
        initCalService();
        Map<Long, Set<InvShareRelationInfo>> temp2RelaInfos = buildRelatModel();
        calculateExpression(temp2RelaInfos);
        setProgress(60, ResManager.loadKDString("正在构造分录明细和分录头。", "InvElimSpreadGenerateService_3", "fi-bcm-business"));
        // 3.组装生成的数据
        Set<Long> noBalanceElimSet = buildElimRecord();
        setProgress(80, ResManager.loadKDString("正在删除历史分录。", "InvElimSpreadGenerateService_4", "fi-bcm-business"));
        // 4.入库
        // 在新事务中删除历史分录并保存新分录
        PlatUtil.executeWithTXNew(tx -> {
            Map<String, String> noNeedCreateSet = deleteOldData();
            setProgress(90, ResManager.loadKDString("正在保存新分录。", "InvElimSpreadGenerateService_5", "fi-bcm-business"));
            this.saveData(noBalanceElimSet, noNeedCreateSet);
        });
        // errMsg is a HashSet, so the order of the joined messages is not fixed.
        return Tuple.create(generatCount, sucessesIds, errMsg.isEmpty() ? null : Joiner.on("\n").join(errMsg));
    }

    /**
     * Passes null as the second CalContext argument; the organisation id and number travel as
     * extra properties.
     */
    private void initCalService() {
        CalContext calContext = new CalContext(ctx.getModelNum(),null,ctx.getFyNum(),ctx.getPeriodNum(),ctx.getScenariodNum(),
            ctx.getUnitCurrency());
        calContext.setProperty("orgUnitId", ctx.getOrgUnitId());
        calContext.setProperty("orgUnitNumber", ctx.getOrgUnitNumber());
        calcService = new CalculateService(calContext);
    }

    /**
     * Fills templates with one model per template entry record, attaching the sheet data, the
     * account positions and the template header fields the later steps read.
     */
    private void buildInvElimTemplateModel() {
        // Template id to the sheet's data string; a later sheet for the same template overwrites
        // an earlier one.
        Map<Long, String> tmp2spread = new HashMap<>(16);
        QFBuilder tempQF = new QFBuilder("model", "=", ctx.getModelId());
        tempQF.add("scenario", "=", ctx.getScenarioId());
        tempQF.add("year", "=", ctx.getFyId());
        tempQF.add("period", "=", ctx.getPeriodId());
        tempQF.add("entity.number", "=", ctx.getOrgUnitNumber());
        List<String> processes = getProcesses();
        tempQF.add("template.process.number", "in", processes);
        // Supplied sheets replace the query, so tempQF then only matters through the process loop
        // below.
        if (null != ctx.getSheets() && !ctx.getSheets().isEmpty()) {
            ctx.getSheets().forEach(p -> tmp2spread.put(p.getLong("template.id"), p.getString("data")));
        } else {
            DataSet ds = QueryServiceHelper.queryDataSet("buildInvElimTemplateModel",
                "bcm_invlimsheetentity","data,template",tempQF.toArray(),null);
            try {
                ds.forEachRemaining(p -> tmp2spread.put(p.getLong("template"), p.getString("data")));
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        // Only templates that appear in tmp2spread are loaded, so templates without sheet data
        // produce no models.
        Map<Object, DynamicObject> tempDyMap = BusinessDataServiceHelper.loadFromCache(tmp2spread.keySet().toArray(), "bcm_papertemplate");
        Map<String, List<DynamicObject>> tempGroupByProcess = tempDyMap.values().stream().collect(Collectors.groupingBy(k -> k.getString("process.number")));
        // For each template and extdimid, stores the x coordinate of the cell position when the
        // template's spreadtype is "2" and the y coordinate otherwise.
        Table<Long, String, Integer> accountPos = HashBasedTable.create();
        QFBuilder tempLayoutQF = new QFBuilder("template","in", tempDyMap.keySet());
        DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invsheetacclayout",
            "template,position,extdimid", tempLayoutQF.toArray(), null);
        try {
            ds.forEachRemaining(p -> {
                Point point = ExcelUtils.pos2Point(p.getString("position"));
                DynamicObject templateDy = tempDyMap.get(p.getLong("template"));
                // A layout row whose template is not among the loaded ones is ignored.
                if (templateDy != null) {
                    String spreadtype = templateDy.getString("spreadtype");
                    accountPos.put(p.getLong("template"), p.getString("extdimid"), isFlowRow(spreadtype) ? point.x : point.y);
                }
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        // Walking processes in getProcesses order makes templates grouped by process in that
        // order; processes with no loaded template are skipped.
        for (String process : processes) {
            List<DynamicObject> tempByProcess = tempGroupByProcess.get(process);
            if (CollectionUtils.isEmpty(tempByProcess)) {
                continue;
            }
            Set<Long> tempIds = tempByProcess.stream().map(t -> (Long) t.getLong("id")).collect(Collectors.toSet());
            QFBuilder tempEntrysQF = new QFBuilder("sheettemplate","in", tempIds);
            // The light query only finds the entry ids under these templates; the following load
            // reads the same records as full objects for InvElimTemplateModel.
            DynamicObjectCollection entrys = QueryServiceHelper.query("bcm_invsheetttplentrys","id,number,name", tempEntrysQF.toArray());
            Object[] idList = entrys.stream().map(id -> id.getLong("id")).toArray();
            DynamicObject[] sheetSet = BusinessDataServiceHelper.load(idList, BusinessDataServiceHelper.newDynamicObject("bcm_invsheetttplentrys").getDynamicObjectType());
            Arrays.stream(sheetSet).forEach(dy -> {
                // Always found, since the entries were queried by ids taken from tempDyMap.
                DynamicObject tmpDy = tempDyMap.get(dy.getLong("sheettemplate.id"));
                InvElimTemplateModel model = InvElimTemplateModel.trans2ModelFromSheetSet(dy);
                // Pair of (categorized code, relation type number); calculateExpression compares
                // both parts with each relation info to choose which relations feed this entry.
                Pair relaType = Pair.onePair(dy.getLong("relationtype.categorized"), dy.getString("relationtype.number"));
                model.setRelaType(relaType);
                model.setProcess(tmpDy.getString("process.number"));
                model.setProperty("isFlowRow", isFlowRow(tmpDy.getString("spreadtype")));
                model.setProperty("data", tmp2spread.get(dy.getLong("sheettemplate.id")));
                // Only the account positions of this entry's own template are attached.
                model.setProperty("accountPos", accountPos.row(dy.getLong("sheettemplate.id")));
                model.setProperty("templateid", tmpDy.getLong("id"));
                model.setProperty("templatenumber", tmpDy.getString("number"));
                model.setProperty("tempstatus", tmpDy.getString("status"));
                model.setProperty("dataModel", tmpDy.getString("extdimid.number"));
                model.setProperty("groupId", tmpDy.getLong("group"));
                templates.add(model);
                adjLog.addCount();
            });
        }
        adjLog.update();
    }

    public void setObserver(ObjIntConsumer<String> observer) {
        this.observer = observer;
    }

    public Set<String> getErrMsg() {
        return this.errMsg;
    }

    public GenerateContext getCtx(){
        return ctx;
    }


    /**
     * Only "2", in any case, counts as the flow-row layout; null or any other value gives false.
     */
    private boolean isFlowRow(String spreadtype) {
        return "2".equalsIgnoreCase(spreadtype);
    }

    /**
     * Fills calcPool with one line per template entry for each relation info that matches the
     * template's relation type and is bound to the template. Non-balance lines take their value
     * from the extended-data table of the template's data model, rounded to the account or
     * currency scale, while balance lines get their value later in buildElimRecord.
     */
    private void calculateExpression(Map<Long, Set<InvShareRelationInfo>>temp2RelaInfos) {
        // Account number to decimal places; accounts without an entry fall back to the currency
        // precision.
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(this.ctx.getModelId());
        this.calcPool = LinkedHashMultimap.create();
        int precision = getCurrencyPrecision();
        // 缓存已处理的关系Key，避免重复
        Set<String> relaStrs = new HashSet<>(16);
        // 根据数据模型分组方便批量查询
        Map<String, List<InvElimTemplateModel>> dataModelGroup = this.templates.stream().collect(Collectors.groupingBy(model -> (String) model.getProperty("dataModel")));
        // 根据数据模型编码查询扩展模型
        Map<String, DynamicObject> extendsModelByNum = QueryServiceHelper.query("bcm_extendsmodel", "id,number,extendsgroup.number,extendsgroup.id", new QFBuilder( "model", "=",ctx.getModelId()).and("number", "in", dataModelGroup.keySet()).toArray()).stream().collect(Collectors.toMap(p -> p.getString("number"), p -> p, (v1, v2) -> v1));
        for (String dataModel : dataModelGroup.keySet()) {
            DynamicObject dataModelDy = extendsModelByNum.get(dataModel);
            if(dataModelDy == null) {
                continue;
            }
            // Members keyed by id; a template entry's rule expression holds such an id as text.
            Map<Long, DynamicObject> extMems = InvExtDataServiceHelper.getSheetExtMemberByExtModel(ctx.getModelId(), dataModelDy.getLong("id"));
            List<InvElimTemplateModel> templateList = dataModelGroup.getOrDefault(dataModel, new ArrayList<>());
            // One value table per data model, limited to the context's scenario, year, period and
            // organisation.
            EdQueryComInfo edQueryComInfo = new EdQueryComInfo(ctx.getModelShowNum(), dataModelDy.getString("extendsgroup.number"), dataModelDy.getString("number"));
            edQueryComInfo.setExtselects(InvExtDataConstant.getSelectField());
            edQueryComInfo.addDimFilter("Scenario",this.ctx.getScenariodNum());
            edQueryComInfo.addDimFilter("Year",this.ctx.getFyNum());
            edQueryComInfo.addDimFilter("Period",this.ctx.getPeriodNum());
            edQueryComInfo.addFilter("org", ctx.getOrgUnitNumber());
            InvEDResultCellTable calValueTable = InvExtDataServiceHelper.getCalValueTable(edQueryComInfo);
            for (InvElimTemplateModel template : templateList) {
                // Duplicates are only suppressed within one template, so the same relation may
                // still feed several templates.
                relaStrs.clear();
                // buildRelatModel puts an entry for every template id, so each template finds its
                // set here.
                Set<InvShareRelationInfo> relationInfos = temp2RelaInfos.get(template.getTemplateId());
                for (InvShareRelationInfo relationInfo : relationInfos) {
                    // Both sides are turned into text so a numeric categorized code and its text
                    // form compare equal, e.g. 1 and "1".
                    if (!StringUtils.equals(String.valueOf(template.getRelaType().p1),
                        String.valueOf(relationInfo.getCategorized()))) {
                        continue;
                    }
                    if (!StringUtils.equals(String.valueOf(template.getRelaType().p2),
                        String.valueOf(relationInfo.getRelationType()))) {
                        continue;
                    }
                    // The key includes the unit org. Within one template, infos that differ in
                    // merge org are each kept.
                    if (!relaStrs.add(relationInfo.getCategorized() + "#" + relationInfo.getRelationType() + "#" + relationInfo.getUnitOrgNumber() + "#" + relationInfo.getShareholderNumber() + "#" + relationInfo.getInvestedCompanyNumber())) {
                        continue;
                    }
                    // A relation loaded from storage is reused with its dispense templates and
                    // flags. Otherwise a bare model is built from cached members, with the holder
                    // taken from InternalCompany and the investee and merge org taken from Entity,
                    // so it has no dispense templates.
                    RelaModel relaModel = this.relaTypeAndModelMap.computeIfAbsent(relationInfo, (a) -> {
                        RelaModel model = new RelaModel();
                        IDNumberTreeNode holderNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "InternalCompany", relationInfo.getShareholderNumber());
                        model.holdCompanyId = holderNode.getId();
                        model.holdCompanyNum = relationInfo.getShareholderNumber();
                        model.holdCompanyName = holderNode.getName();

                        IDNumberTreeNode investNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", relationInfo.getInvestedCompanyNumber());
                        model.invCompanyId = investNode.getId();
                        model.invCompanyNum = relationInfo.getInvestedCompanyNumber();
                        model.invCompanyName = investNode.getName();
                        model.mergeNum = relationInfo.getUnitOrgNumber();
                        model.mergeId = BcmThreadCache.findMemberByNum(ctx.getModelNum(), "Entity", relationInfo.getUnitOrgNumber()).getId();
                        model.setRelationType(relationInfo.getRelationType());
                        model.setCategorized(relationInfo.getCategorized());
                        return model;
                    });
                    // Recorded before the binding check, so companies of unbound relations are
                    // still initialised in buildElimRecord.
                    this.relaModels.add(relaModel);
                    if (!checkBindTemplate(template, relaModel)) { continue; }
                    for (InvElimTemplateEntry entry : template.getEntries()) {
                        InvCalcLine line = new InvCalcLine();
                        line.entryId = entry.getEntryId();
                        line.relaModel = relaModel;
                        line.relaType = template.getRelaType();
                        line.entry = entry;
                        line.seq = entry.getSeq();
                        line.process = template.getProcess();
                        String relationType = relaModel.getRelationType();
                        String categorized = relaModel.getCategorized();
                        // 平衡行可以是任何关系
                        if (entry.isBalanceLine()) {
                            this.calcPool.put(template.getTemplateId(), line);
                            continue;
                        }
                        // An entry whose rule expression names no member of this data model yields
                        // no line for this relation.
                        DynamicObject extMemDy = extMems.get(LongUtil.toLong(entry.getRuleExpression()));
                        if(extMemDy == null) {
                            continue;
                        }
                        // The value is looked up by member number plus the organisation, merge
                        // org, holder, investee, relation type and categorized code of this
                        // relation.
                        Pair<Long, Object> valuePair = calValueTable.getValuePair(new ExtendExtUniqueKey( extMemDy.getString("number"),
                            ctx.getOrgUnitNumber(),
                            relaModel.getMergeNum(),
                                relaModel.holdCompanyNum, relaModel.invCompanyNum,
                            relationType, categorized));
                        Long elimEntryId;
                        Object value;
                        // A missing cell or a cell holding an Exception counts as zero, while the
                        // entry id is kept when the cell exists.
                        if (valuePair == null) {
                            elimEntryId = null;
                            value = BigDecimal.ZERO;
                        } else {
                            value = valuePair.p2;
                            elimEntryId = valuePair.p1;
                            if (value instanceof Exception) {
                                value = BigDecimal.ZERO;
                            }
                        }
                        line.value = InvestUtils.convertToBigDecimal(value);
                        String accountNumber = line.getEntry().getAcct();
                        // 科目有单独精度时使用科目精度，否则使用币种精度
                        int scale = precision;
                        if (null != accountScale.get(accountNumber)) {
                            scale = accountScale.get(accountNumber);
                        }
                        line.value = line.value != null ? line.value.setScale(scale, RoundingMode.HALF_UP) : BigDecimal.ZERO;
                        line.elimEntryId = elimEntryId;
                        this.calcPool.put(template.getTemplateId(), line);
                    }
                }
                // Once a template's lines are built these properties are not read again, so
                // clearing them drops the sheet data held per template.
                template.clearProperty("data");
                template.clearProperty("isFlowRow");
                template.clearProperty("accountPos");
                incrementProgress(String.format(ResManager.loadKDString("分录【%1$s %2$s】明细行完成取数。", "InvElimSpreadGenerateService_6", "fi-bcm-business"), template.getNumber(), template.getName()));
            }
        }
    }



    /**
     * 收集各模板涉及的关系信息，并加载对应的持股关系和变动权益关系
     */
    private Map<Long, Set<InvShareRelationInfo>> buildRelatModel() {
        // Maps each template id to the relation infos found in its sheet and gathers their merge
        // org, holder and investee numbers. Those numbers filter stored relations, and each stored
        // relation and change-type relation is registered in relaTypeAndModelMap through
        // buildRelaModel.
        Map<Long, Set<InvShareRelationInfo>> temp2RelaInfo = new HashMap<>(16);
        Set<String> mergeSet = new HashSet<>();
        Set<String> holderSet = new HashSet<>();
        Set<String> investSet = new HashSet<>();
        for (InvElimTemplateModel template : this.templates) {
            ExtendExtUniqueKeyTable uniqueKeyTable = InvExtDataSpreadServiceHelper.collectExtDataUniqueKey(template.getTemplateId(), ctx.getOrgUnitNumber(), template.getSpreadManger(), null);
            temp2RelaInfo.put(template.getTemplateId(), uniqueKeyTable.getRelaInfoSet());
            for (InvShareRelationInfo relationInfo : uniqueKeyTable.getRelaInfoSet()) {
                mergeSet.add(relationInfo.getUnitOrgNumber());
                holderSet.add(relationInfo.getShareholderNumber());
                investSet.add(relationInfo.getInvestedCompanyNumber());
            }
        }
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.ctx.getModelId());
        qf.add("scenario", "=", this.ctx.getScenarioId());
        qf.add("year", "=", this.ctx.getFyId());
        qf.add("period", "=", this.ctx.getPeriodId());
        qf.add("isdelete", "=", "0");
        // The three IN lists are applied independently, so relations combining numbers from
        // different infos are loaded too; they only add unused map keys.
        qf.add("orgunit.number", "in", mergeSet);
        qf.add("shareholder.number", "in", holderSet);
        qf.add("investeecompany.number", "in", investSet);
        // Only relations not flagged as deleted are loaded; a later relation with an equal key
        // replaces an earlier one in the map.
        BusinessDataServiceHelper.loadFromCache("bcm_invrelation", qf.toArray()).values()
                .forEach(rela -> buildRelaModel(InvRelationTypeConstant.CatalogEnum.relation, rela));
        // 加载变动权益关系
        Long selectedBaseOrgId = TreeStructureServiceHelper.getEntityBaseMemberId(ctx.getOrgUnitId());
        InvDynamicStockRatioHelper
                .loadGroupChangeTypeRelation(this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), Lists.newArrayList("0"), selectedBaseOrgId,InvDynamicStockRatioConstant.getSelectFields())
                .forEach(rela -> buildRelaModel(InvRelationTypeConstant.CatalogEnum.change_type, rela));
        return temp2RelaInfo;
    }

    /**
     * Stored relations use orgunit and invrelatype and bring the rule flags, while change-type
     * relations use merge and invchangetype.number. dispenseTmpls keeps only effecttemp rows for
     * template entries that are not marked NOT_APPLICABLE.
     */
    private void buildRelaModel(InvRelationTypeConstant.CatalogEnum relation, DynamicObject rela) {
        RelaModel model = new RelaModel();
        model.holdCompanyId = rela.getLong("shareholder_id");
        model.holdCompanyNum = rela.getString("shareholder.number");
        model.holdCompanyName = rela.getString("shareholder.name");
        model.invCompanyId = rela.getLong("investeecompany_id");
        model.invCompanyNum = rela.getString("investeecompany.number");
        model.invCompanyName = rela.getString("investeecompany.name");
        if (InvRelationTypeConstant.CatalogEnum.relation == relation) {
            model.mergeNum = rela.getString("orgunit.number");
            model.mergeId = rela.getLong("orgunit.id");
            model.setRelationType(rela.getString("invrelatype"));
            model.put("isUsedInvRule", rela.getBoolean("isusedinvrule"));
            model.put("isConfirmedInv", rela.getBoolean("isconfirmed"));
            model.put("minConfirmScale", rela.getBigDecimal("minconfirmscale"));
        } else {
            model.mergeNum = rela.getString("merge.number");
            model.mergeId = rela.getLong("merge.id");
            model.setRelationType(rela.getString("invchangetype.number"));
        }
        model.setCategorized(relation.getCode());
        rela.getDynamicObjectCollection("effecttemp").forEach(e -> {
            if (!PaperTemplateScenarioSettingConstant.ExceptEnum.NOT_APPLICABLE.getCode().equals(e.getString("isexcept"))
                    && "bcm_invsheetttplentrys".equals(e.getString("temtype"))) {
                model.dispenseTmpls.add(e);
            }
        });
        // The key uses the current organisation as unit org together with the same five values an
        // InvShareRelationInfo from the sheets carries, which is what calculateExpression looks
        // up.
        relaTypeAndModelMap.put(new InvShareRelationInfo(ctx.getOrgUnitNumber(), model.getMergeNum(),
                model.getHoldCompanyNum(), model.getInvCompanyNum(), model.getRelationType(), model.getCategorized()),
                model);
    }

    /**
     * Binds a relation to a template entry. A 0 id in the dispense list is ignored. For example,
     * with dispense ids {0, 55}, entry 55 is bound and entry 56 is not. With no ids left, any
     * entry is bound unless it is marked only-linked.
     */
    private boolean checkBindTemplate(InvElimTemplateModel template, RelaModel relaModel) {
        Set<Long> dispenseTmplIds = relaModel.getDispenseTmpls().stream().map(p -> p.getLong("temp.id")).collect(Collectors.toSet());
        dispenseTmplIds.remove(0L);
        if (!dispenseTmplIds.isEmpty() && !dispenseTmplIds.contains(template.getTemplateId())) {
            return false;
        }
        if (dispenseTmplIds.isEmpty()) {
            boolean isOnlyLinked = template.isOnlyLinked();
            if (isOnlyLinked) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns calcPool into heads and entries, one relation group at a time, and computes a balance
     * line per group. It returns the ids of heads that stay out of balance without a balance line,
     * unless the template allows imbalance.
     */
    private Set<Long> buildElimRecord() {
        Set<String> companyNums = new HashSet<>();
        relaModels.forEach(r -> {
            companyNums.add(r.holdCompanyNum);
            companyNums.add(r.invCompanyNum);
        });
        ctx.initMyOrICCompany(companyNums);
        int groupNum = 0;
        // In debug mode zero-valued lines are kept as entries.
        boolean isDebugModel = DebugServiceHelper.isDebugInvElim();
        Set<Long> tempIds = templates.stream().map(InvElimTemplateModel::getTemplateId).collect(Collectors.toSet());
        // Templates that already have a manual adjustment created from them for this organisation
        // get no new head.
        Set<Long> noNeedCreateTemplate = collectNoNeedCreateTemplate(tempIds);
        Set<Long> noBalanceElimSet = new HashSet<>(templates.size());
        AdjustBalanceCheckService balanceCheckService = new AdjustBalanceCheckService(this.ctx.getModelId());
        List<DynamicObject>  groupElimEntries = new ArrayList<>(100);
        Map<Long, List<DynamicObject>> elimPk2Entries = new HashMap<>();
        for (InvElimTemplateModel template : this.templates) {
            Collection<InvCalcLine> entries = this.calcPool.get(template.getTemplateId());
            // Only templates with ENABLE status produce heads.
            if (!template.getProperty("tempstatus").equals(InvSheetTemplateConstant.BillStatusEnum.ENABLE.getCode())) {
                continue;
            }
            if (CollectionUtil.isEmpty(entries) || noNeedCreateTemplate.contains(template.getTemplateId())) {
                continue;
            }
            // Lines are grouped by relation key in insertion order, so each holder, investee,
            // merge org, relation type and category forms one group.
            Map<String, List<InvCalcLine>> groupByCal = entries.stream().collect(Collectors.groupingBy(line1 ->
                packRelaKey(this.ctx.getOrgUnitNumber(),line1.relaModel.mergeNum,line1.relaModel.holdCompanyNum,
                        line1.relaModel.getRelationType(),line1.relaModel.getCategorized(),line1.relaModel.invCompanyNum), LinkedHashMap::new,Collectors.toList()));
            DynamicObject elim = null;
            DynamicObject entry = null;
            for (Map.Entry<String, List<InvCalcLine>> group : groupByCal.entrySet()) {
                List<InvCalcLine> groupCals = group.getValue();
                // Normally one head per template with groups numbered 1, 2, 3 and so on. For
                // example, with groups A, B and C the head holds group numbers 1 to 3, but with
                // isUsedInvAdjElimTmpl every group gets its own head with group number 1.
                if (elim == null || template.isUsedInvAdjElimTmpl()) {
                    elim = genInvElimHeadDyna(template);
                    this.elims.add(elim);
                    groupNum = 1;
                } else {
                    groupNum++;
                }
                AtomicReference<InvCalcLine> balanceEntryLineOp = new AtomicReference<>();
                AtomicReference<DynamicObject> balanceEntryDynOp = new AtomicReference<>();
                for (InvCalcLine line : groupCals) {
                    // Zero or null values are dropped unless in debug mode; balance lines always
                    // pass.
                    if (!isDebugModel && !line.entry.isBalanceLine() && (line.value == null || line.value.compareTo(BCMConstant.Zero) == 0)) {
                        continue;
                    }
                    entry = genInvElimEntryDyna(elim, line, template, groupNum);
                    // Entries the helper could not build or whose entity is not a valid id are
                    // dropped.
                    if (entry == null || !LongUtil.isvalidLong(entry.get("entity"))) {
                        continue;
                    }
                    if (!line.entry.isBalanceLine()) {
                        groupElimEntries.add(entry);
                        // Only lines that came from a stored extended-data cell get a mapping row.
                        if (ObjectUtils.isNotEmpty(line.elimEntryId)) {
                            this.elimEntriesLinkMapping.add(genInvElimEntriesLickMapping(ctx.getModelId(), entry, elim, line.elimEntryId));
                        }
                    } else if (balanceEntryDynOp.get() == null) {
                        // 同一分组只保留第一条平衡行
                        balanceEntryLineOp.set(line);
                        balanceEntryDynOp.set(entry);
                        groupElimEntries.add(entry);
                    }
                }
                // groupElimEntries holds only the current group; it is cleared after the group is
                // attached to its head.
                if (!groupElimEntries.isEmpty()) {
                    InvCalcLine balLine = balanceEntryLineOp.get();
                    DynamicObject balLineDyn = balanceEntryDynOp.get();
                    // The holders are reset for the next group, and the current values are copied
                    // into locals so the callback below can use them.
                    balanceEntryLineOp.set(null);
                    balanceEntryDynOp.set(null);
                    DynamicObject finalElim = elim;
                    // When the group does not balance, the callback sets the kept balance line to
                    // the difference sum, negated and placed on the debit side when its direction
                    // is 0, and as given on the credit side otherwise, then recomputes summoney.
                    boolean isNoBalance = balanceCheckService.computeIfNoBalance(BalanceTypeEnum.BALANCE, elim, groupElimEntries, e -> {
                        if (balLineDyn != null) {
                            balLine.setValue(balLine.getEntry().getDc() == 0 ? e.getDiffSum().negate() : e.getDiffSum());
                            balLineDyn.set("debit", balLine.getEntry().getDc() == 0 ? balLine.getValue() : 0L);
                            balLineDyn.set("credit", balLine.getEntry().getDc() == 0 ? 0L : balLine.getValue());
                            balLineDyn.set("summoney", AdjustOperationUtils.handleSummoney(balLineDyn.getBigDecimal("debit"), balLineDyn.getBigDecimal("credit")));
                            balanceCheckService.resetAdjustDataMoneyRedirect(balLineDyn);
                            if (ObjectUtils.isNotEmpty(balLine.elimEntryId)) {
                                this.elimEntriesLinkMapping.add(genInvElimEntriesLickMapping(ctx.getModelId(), balLineDyn, finalElim, balLine.elimEntryId));
                            }
                        }
                    });
                    // A group that needed balancing but has no balance line marks its head, unless
                    // the template's balance type is UNBALANCE; a group already in balance loses
                    // its balance line entry.
                    if (isNoBalance) {
                        if (balLine == null && BalanceTypeEnum.UNBALANCE != template.getBalanceType()) {
                            noBalanceElimSet.add(elim.getLong("id"));
                        }
                    } else {
                        groupElimEntries.remove(balLineDyn);
                    }
                    // Several groups can add entries to the same head id when the template does
                    // not split heads per group.
                    elimPk2Entries.computeIfAbsent(elim.getLong("id"), a -> Lists.newArrayList()).addAll(groupElimEntries);
                    groupElimEntries.clear();
                }
            }
            // Group numbering restarts for each template.
            groupNum = 0;
            incrementProgress(String.format(ResManager.loadKDString("分录【%1$s %2$s】明细行完成构造。","InvElimSpreadGenerateService_7","fi-bcm-business"), template.getNumber(), template.getName()));
        }
        // Heads left with no entries are discarded. The rest get their belonging-org list repaired
        // from the entries and their entry sequence renumbered, and their entries are appended to
        // elimEntries.
        this.elims.removeIf(elim -> {
            List<DynamicObject> tempResult = elimPk2Entries.get(elim.getLong("id"));
            if (tempResult == null || tempResult.isEmpty()) {
                return true;
            }
            AdjustRepairDataServiceHelper.repairHeadBelongOrgListByDyna(elim, tempResult, false);
            AdjustConvertUtil.resetSeq(tempResult);
            elimEntries.addAll(tempResult);
            return false;
        });
        // 应用默认的设置
        AdjustUserConfigHelper.batchApplyDefaultLayoutSetting(AdjustFunctionTypeEnum.FUNC_INVPAPER, ctx.getModelId(), elims, elimPk2Entries);
        // 设置调整单的编号。
        AdjustOperationHelper.batchSetNumbers("bcm_rptadjust", elims);
        return noBalanceElimSet;
    }

    /**
     * 收集不需要生成的模板id集合：当前组织下已存在由这些模板生成的手工调整单
     */
    private Set<Long> collectNoNeedCreateTemplate(Set<Long> tempPks) {
        // Searches for entries created from investment sheets whose head is a manual adjustment of
        // this organisation and names one of the given templates in checkrecord. The checkrecord
        // values of those heads are returned as template ids. An empty input returns an empty set
        // without querying.
        HashSet<Long> noNeedCreateTemplate = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(tempPks)) {
            QFilter auditQf = new QFilter("entrysource", "=", EntrySourceEnum.INVSHEETCREATE.getValue()+"")
                    .and("adjust.sourcetype", "=", ElimRptAdjSourceTypeEnum.MANUAL.getValue()+"")
                    .and("adjust.entity.number", "=", ctx.getOrgUnitNumber())
                    .and("adjust.checkrecord", "in", tempPks);
            Map<Long, Set<Object>> adjustMap = AdjustmentServiceHelper.collectAdjust(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), null, auditQf);
            Set<Long> adjustIdSet = new HashSet<>(16);
            adjustMap.values().forEach(idSet -> idSet.stream().forEach(id -> adjustIdSet.add((Long) id)));
            DataSet ds = QueryServiceHelper.queryDataSet("queryNoCreateInvAdj",  "bcm_rptadjust", "id,extendfrom,process,checkrecord",
                new QFilter("id", "in", adjustIdSet).toArray(), null);
            try {
                ds.forEachRemaining(row -> {
                    String checkrecord = row.getString("checkrecord");
                    // Heads with an empty checkrecord are ignored.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(checkrecord)) {
                        noNeedCreateTemplate.add(LongUtil.toLong(checkrecord));
                    }
                });
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return noNeedCreateTemplate;
    }

    /**
     * Finds earlier sheet-generated heads of this organisation, period and processes, limited to
     * the supplied sheets' templates when there are any. Audited heads under a stage data lock are
     * kept, every other one is deleted, and the result maps the extendfrom of each kept head to a
     * lock description.
     */
    private Map<String, String> deleteOldData() {
        QFBuilder tempQF = new QFBuilder("model", "=", this.ctx.getModelId());
        tempQF.and("scenario", "=", this.ctx.getScenarioId());
        tempQF.and("year", "=", this.ctx.getFyId());
        tempQF.and("period", "=", this.ctx.getPeriodId());
        tempQF.and("entity.number", "=", this.ctx.getOrgUnitNumber());
        tempQF.and("process", "in", getProcesses());
        tempQF.and("sourcetype", "=", Integer.toString(ElimRptAdjSourceTypeEnum.SHEETINV.getValue()));
        List<Long> pks = new ArrayList<>(16);
        Map<Long, String> extendfromMap = new HashMap<>(16);
        if (!CollectionUtil.isEmpty(ctx.getSheets())) {
            tempQF.and("extend", "in", ctx.getSheets().stream().map(template -> template.getLong("template.id")).collect(Collectors.toSet()));
        }
        DataSet ds = AdjustQueryServiceHelper.queryAdjustElimDataSet(
                Arrays.asList("id", "sourcetype", "extend", "extendfrom", "status","linkagelinksource"), tempQF, null, -1);
        try {
            ds.forEachRemaining(entry -> {
                pks.add(entry.getLong("id"));
                // Only audited heads go through the lock check; all other found heads are deleted
                // regardless of locks.
                if (RptAdjustStatusEnum.AUDIT.status().equals(entry.getString("status"))) {
                    extendfromMap.put(entry.getLong("id"), entry.getString("extendfrom"));
                }
            });
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        Map<String, String> noNeedCreateSet = new HashMap<>(16);
        if (!pks.isEmpty()) {
            Map<Long, HashBasedTable<Long, Long, List<String>>> delLockScope = AdjustOperationHelper.batchCheckOlapDataLockByLinkIds(ResManager.loadKDString("权益底稿-生成分录接口（删除历史分录）", "InvElimSpreadGenerateService_9", "fi-bcm-business"), ctx, extendfromMap.keySet(), null);
            // Iterates a copy because locked heads are removed from pks inside the loop.
            for (Long adjustId : new ArrayList<>(pks)) {
                HashBasedTable<Long, Long, List<String>> detailTable = delLockScope.get(adjustId);
                String extendFrom = extendfromMap.get(adjustId);
                // Heads without lock details or without an audited extendfrom stay in pks and are
                // deleted.
                if (detailTable == null || extendFrom == null) {
                    continue;
                }
                pks.remove(adjustId);
                // A row for the head itself means the head's own data is locked, and the message
                // lists those locked dimension members. Otherwise the lock sits on a linked record
                // and the message uses the linked-record wording.
                if (detailTable.containsRow(adjustId)) {
                    noNeedCreateSet.put(extendFrom, String.format(ResManager.loadKDString("模板%1$s[%2$s]", "InvElimSpreadGenerateService_10", "fi-bcm-business"), extendFrom, detailTable.row(adjustId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                } else {
                    // 模板(联动/关联)20010[周期,实体]
                    noNeedCreateSet.put(extendFrom, String.format(ResManager.loadKDString("模板(联动/关联)%1$s[%2$s]", "InvElimSpreadGenerateService_11", "fi-bcm-business"), extendFrom, detailTable.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
                }
            }
            // All locked templates are reported in one message.
            if (!noNeedCreateSet.isEmpty()) {
                this.errMsg.add(String.format(ResManager.loadKDString("以下底稿分录设置%s对应的历史分录已经分阶段数据锁定，无法打回", "InvElimSpreadGenerateService_17", "fi-bcm-business"), noNeedCreateSet.values()));
            }
            // 删除历史分录
            AdjustClearServiceHelper.batchDeleteAutoAdjust("InvElimSpreadGenerateService.deleteOldData", ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), pks);
        }
        return noNeedCreateSet;
    }

    /**
     * Drops new heads whose extendfrom matches a kept locked historical head, then saves heads,
     * their entries and mapping rows, building linkage entries for heads marked auto-create. It
     * then checks stage locks on the new data, turns locked heads back to SAVE status and passes
     * the remaining head ids and linkage ids to doSysToMdd.
     */
    private void saveData(Set<Long> noBalanceElimSet, Map<String, String> noNeedCreateSet) {
        List<Long> allElimIds = new ArrayList<>(this.elims.size());
        List<Long> autoCreateAdjust = new ArrayList<>(this.elims.size());
        this.elims.removeIf(elim -> {
            // extendfrom has the form template number plus organisation in brackets, so it matches
            // the keys deleteOldData built from the historical heads.
            if (noNeedCreateSet.containsKey(elim.getString("extendfrom"))) {
                return true;
            }
            if(InvSheetEntryConstant.LinkCreateTypeEnum.AUTOCREATEADJUST.getValue().equals(elim.getString("linkcreatetype"))){
                autoCreateAdjust.add(elim.getLong("id"));
            }
            allElimIds.add(elim.getLong("id"));
            sucessesIds.add((Long) elim.get("extend"));
            return false;
        });
        if (!this.elims.isEmpty()) {
            // The count covers only heads left after the locked-template filter.
            this.generatCount = this.elims.size();
            SaveServiceHelper.save(this.elims.toArray(new DynamicObject[]{}));
        }
        // Entries of dropped heads are discarded; this list is saved before linkage entries are
        // added, so the later additions only take part in the lock check.
        this.elimEntries.removeIf(e -> !allElimIds.contains(DynUtils.getBaseId("saveData",e,"adjust")));
        if(!this.elimEntries.isEmpty()){
            SaveServiceHelper.save(this.elimEntries.toArray(new DynamicObject[]{}));
        }
        Map<Long, Long> sourceId2LinkageIdMap = Collections.emptyMap();
        if(!autoCreateAdjust.isEmpty()){
            // 自动生成联动分录
            LinkageDataCollector linkageDataCollector = LinkageMappingService.newObject(autoCreateAdjust, EntrySourceEnum.INVLINKAGECREATE).buildAutoElimLinkage();
            // Maps a source head id to its linkage head id, used below to check locks and to sync
            // the linkage head.
            sourceId2LinkageIdMap = linkageDataCollector.getSourceId2LinkageIdMap();
            this.elimEntries.addAll(linkageDataCollector.getCreateLinkageDatas());
            if (linkageDataCollector.getRetainHistoryLinkDatas() != null) {
                this.elimEntries.addAll(Arrays.asList(linkageDataCollector.getRetainHistoryLinkDatas()));
            }
        }


        // 创建联动映射关系
        elimEntriesLinkMapping.removeIf(m -> !allElimIds.contains(DynUtils.getBaseId("saveData", m, "elim")));
        if(!elimEntriesLinkMapping.isEmpty()){
            SaveServiceHelper.save(elimEntriesLinkMapping.toArray(new DynamicObject[]{}));
        }

        // The lock table's rows are head ids, so a row for a head or its linkage head means that
        // data is locked.
        HashBasedTable<Long, Long, List<String>> newLockScope = AdjustOperationHelper.batchCheckOlapDataLock(ResManager.loadKDString("权益底稿-生成分录接口（生成新分录）", "InvElimSpreadGenerateService_13", "fi-bcm-business"), ctx, this.elimEntries, null);
        Set<DynamicObject> toSaveStatusSet = new HashSet<>(16);
        Long linkId = 0L;
        Set<String> lockExtendfromSet = new HashSet<>(16);
        for (DynamicObject elim : this.elims) {
            Long elimId = elim.getLong("id");
            // 0 stands for no linkage head.
            linkId = sourceId2LinkageIdMap.getOrDefault(elimId,  0L);
            // Heads left out of balance are saved but not synced.
            if (noBalanceElimSet.contains(elimId)) {
                allElimIds.remove(elimId);
            } else if (newLockScope.containsRow(elimId) || newLockScope.containsRow(linkId)) {
                elim.set("status", RptAdjustStatusEnum.SAVE.status());
                toSaveStatusSet.add(elim);
                allElimIds.remove(elimId);
                Long lockRowId = newLockScope.containsRow(elimId) ? elimId : linkId;
                lockExtendfromSet.add(String.format(newLockScope.containsRow(elimId)?ResManager.loadKDString("模板%1$s[%2$s]", "InvElimSpreadGenerateService_10", "fi-bcm-business"):ResManager.loadKDString("模板(联动)%1$s[%2$s]", "InvElimSpreadGenerateService_14", "fi-bcm-business"), elim.getString("extendfrom"),newLockScope.row(lockRowId).values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));
            }else if(LongUtil.isvalidLong(linkId)){
                allElimIds.add(linkId);
            }
        }
        if (!lockExtendfromSet.isEmpty()) {
            this.errMsg.add(String.format(ResManager.loadKDString("存在分录数据已经分阶段锁定，已自动转为保存，如下所示 : %s", "InvElimSpreadGenerateService_16", "fi-bcm-business"), String.join(",", lockExtendfromSet)));
        }
        if (!toSaveStatusSet.isEmpty()) {
            SaveServiceHelper.update(toSaveStatusSet.toArray(new DynamicObject[]{}));
        }
        // Sync runs only when at least one head id remains.
        if (!allElimIds.isEmpty())
            AdjustCheckServiceHelper.doSysToMdd(this.ctx.getModelId(), this.ctx.getScenarioId(), this.ctx.getFyId(), this.ctx.getPeriodId(), allElimIds, true);
    }

    /**
     * Reads the scale set for the organisation's currency on the scenario; with no row or no scale
     * it uses 2 decimal places.
     */
    private int getCurrencyPrecision() {
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model.id", "=", this.ctx.getModelId());
        QFilter scenarioFilter = new QFilter("id", "=", this.ctx.getScenarioId());
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", this.ctx.getUnitCurrency());
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        return dimObj.getInt("scale");
    }

    /**
     * The specified list is copied so callers' lists are not changed. Otherwise all unit
     * elimination processes are flattened and "ERAdj" is appended; the same list filters both the
     * templates read and the historical heads deleted.
     */
    private List<String> getProcesses() {
        if (specifiedProcess != null) {
            return new ArrayList<>(specifiedProcess);
        }
        List<List<String>> elimProcess = MergeControlHelper.getUnitElimProcesses(this.ctx.getModelId());
        List<String> process = new ArrayList<>(10);
        elimProcess.forEach(process::addAll);
        process.add("ERAdj");
        return process;
    }

    /**
     * The SHEETINV source type and the extend and extendfrom values are what deleteOldData and
     * saveData later match on. For example, template number T01 in organisation E100 gives
     * extendfrom "T01(E100)".
     */
    private DynamicObject genInvElimHeadDyna(InvElimTemplateModel template) {
        DynamicObject elim = InvElimRecorderGenHelper.genInvElimHeadDyna(template,null,ctx);
        elim.set("journaltype", template.getJournaltype());
        elim.set("sourcetype", ElimRptAdjSourceTypeEnum.SHEETINV.getValue()+"");
        elim.set("extend", template.getProperty("templateid"));
        elim.set("extendfrom", template.getNumber() + "(" + ctx.getOrgUnitNumber() + ")");
        return elim;
    }

    /**
     * Links the helper-built entry to its head and group; merge is taken from the head's entity
     * only when the entry has an entity, and a null from the helper passes through.
     */
    private DynamicObject genInvElimEntryDyna(DynamicObject elim, InvCalcLine line, InvElimTemplateModel template, int groupNumber) {
        DynamicObject entry = InvElimRecorderGenHelper.genInvElimEntryDyna(this.ctx, line, template,null);
        if(entry != null){
            entry.set("adjust",elim.getLong("id"));
            entry.set("groupnum", String.valueOf(groupNumber));
            entry.set("entrysource", 0);
            if(entry.get("entity") != null){
                entry.set("merge",elim.get("entity"));
            }
            return entry;
        }else{
            return null;
        }
    }

    /**
     * The parts are joined in the order org, merge, holder, investee, relation type, category,
     * which differs from the parameter order. For example ("E1","M1","H1","R","1","I1") gives
     * "E1->M1->H1->I1->R->1".
     */
    public static String packRelaKey(String belongOrg,String mergeNum, String holder, String relationType,
                                     String categorized, String invest) {
        StringJoiner joiner = new StringJoiner("->");
        joiner.add(belongOrg).add(mergeNum).add(holder).add(invest).add(relationType).add(categorized);
        return joiner.toString();
    }

    /**
     * A cell with no stored category defaults to the relation code, which is written back to the
     * cell before being returned.
     */
    public static String getCategorized(Cell rltCell) {
        if (rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()) == null) {
            rltCell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
        return (String) rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
    }
    /**
     * Builds an unsaved mapping row with biztype "1" that points to the head and entry objects and
     * stores the extended-data entry id as linkid.
     */
    protected DynamicObject genInvElimEntriesLickMapping(long modelId, DynamicObject entry, DynamicObject elim, Long elimEntryId) {
        DynamicObject linkadjust = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
        linkadjust.set("model", modelId);
        linkadjust.set("elim", elim);
        linkadjust.set("linkid", elimEntryId);
        linkadjust.set("elimentry", entry);
        linkadjust.set("biztype", "1");
        return linkadjust;
    }

    /**
     * The value is stored before the observer check so incrementProgress keeps counting without an
     * observer.
     */
    private void setProgress(int progress, String progressMsg) {
        this.progress = progress;
        if (observer == null) {
            return;
        }
        observer.accept(progressMsg, progress);
    }

    /**
     * Uses integer division, so with 4 templates each step adds 7 (20, 27, 34, 41, 48) and with
     * more than 30 templates each step adds 0; it is only called inside loops over templates, so
     * the count is never zero.
     */
    private void incrementProgress(String progressMsg) {
        int newProgress = this.progress + (30 / this.templates.size());
        setProgress(newProgress, progressMsg);
    }

}
