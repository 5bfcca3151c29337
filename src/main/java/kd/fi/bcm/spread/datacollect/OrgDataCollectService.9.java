package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Collects values for one org's template formulas, grouped by float area. Formulas that allow it
 * are batch-collected per pack key and written to the cube, together with float Excel formulas.
 */
public class OrgDataCollectService {
    private OrgDCContext _ctx;
    private AtomicInteger successacctSum = new AtomicInteger(0);
    boolean isOpenTrace;
    private Sheet sheet;
    private SpreadManager spreadManager;
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    boolean openBatchCal = false;
    private Map<String, List<FloatExcelFormula>> area2FloatExcelFormulas = new HashMap<>();
    boolean isAutoConventMyCompany = false;
    boolean isFilterByOrg = false;
    int INIT_TEN = 10;
    private Map<String, Integer> batchCalFormulaSize;

    /**
     * 将不同的公式分类
     */
    private void groupFloatFormula(List<AbstractFormula> floatAcctList,
                                   List<AbstractFormula> acctList,
                                   List<AbstractFormula> batchCalList,
                                   AbstractFormula f) {
        if (openBatchCal && CollectCalculateHelp.canBatchCal(f)) {
            batchCalList.add(f);
        } else {
            floatAcctList.add(f);//非批量计算的还是走老流程
        }
        // Whichever branch is taken, f leaves acctList and ends up in exactly one of batchCalList
        // or floatAcctList.
        acctList.remove(f);
    }

    /**
     * 设置MyCompany的公式的穿透方式。
     */
    private void setMyCompanyAutoConvent2formula(
            HashMap<String, Integer> formulaArea2AutoConvent,
            AbstractFormula f, String floatarea,
            BasePointInfo base, PositionInfo position) {
        // The conversion mode is cached per float area, so the position scan runs at most once per
        // area that is found. A cached -1 means no conversion.
        if (formulaArea2AutoConvent.containsKey(floatarea)) {
            f.setAutoConvent(formulaArea2AutoConvent.get(floatarea));
        } else {
            collectFormulaArea2MyCompanyConvent(formulaArea2AutoConvent, f, floatarea, base,
                    position);
        }
    }

    /**
     * 填充MyCompany自动穿透方式至f与formulaArea2AutoConvent根据base区域信息与position 位置信息.
     */
    private void collectFormulaArea2MyCompanyConvent(HashMap<String, Integer> formulaArea2AutoConvent, AbstractFormula f,
                                                     String floatarea, BasePointInfo base, PositionInfo position) {
        //在网格的区域中查找浮动区域对应的base信息
        for (PositionInfo positionInfo : this.spreadManager.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                String spreadArea = basePointInfo.getOriginalDynaRange();
                if (SpreadAreaUtil.isInArea(floatarea, spreadArea)) {
                    base = basePointInfo;
                    position = positionInfo;
                    break;
                }
            }
            if (base != null) {
                break;
            }
        }
        // When no base point covers the area, only a message is set. Nothing is cached, so the
        // next formula of the same area scans again and the formula's conversion is left
        // unchanged.
        if (base == null) {
            //找不到浮动区域
            f.setMsg("Float area not exist");
            return;
        }
        // 行列中有MyCompany
        boolean myCompanyInRowCol = Arrays.asList(f.getRowcols()).contains(DimTypesEnum.MYCOMPANY.getNumber());
        // With MyCompany in rows/cols, ECUR applies only when its line is floated, hidden and
        // taken from Entity. Every other case stores -1.
        if (myCompanyInRowCol) {//MyCompany浮动、隐藏且取自Entity时按ECUR穿透，否则不穿透
            BasePointInnerLineInfo mcLine = base.getBasePointInnerLineInfo().stream()
                    .filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
            if (null != mcLine && mcLine.isFloated() && mcLine.isIshide() && ("Entity").equals(mcLine.getNumberfrom())) {
                f.setAutoConvent(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                formulaArea2AutoConvent.put(floatarea, PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
            } else {
                f.setAutoConvent(-1);
                formulaArea2AutoConvent.put(floatarea, -1);
            }
        } else {
            // Without MyCompany in rows/cols, the base point's mode for this position is used, but
            // only when auto conversion is enabled. Otherwise -1 is stored.
            if (isAutoConventMyCompany) {
                int autoConvent = base.getMyCompanyAutoConvent(position).getIndex();
                f.setAutoConvent(autoConvent);
                formulaArea2AutoConvent.put(floatarea, autoConvent);
            } else {
                f.setAutoConvent(-1);
                formulaArea2AutoConvent.put(floatarea, -1);
            }
        }
    }

    /**
     * 制造批量公式上下文的方法
     *
     * @param tmp              模版id
     * @param batchCalList     批量计算公式列表
     * @param glDimToBcmDim    总账与BCM维度映射
     * @param filterDimSetting 过滤维度的配置
     */
    protected void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList,
                                   Map<String, String> glDimToBcmDim, Map<String, Long> filterDimSetting,
                                   CommonParam commonParam, boolean isNeedFilterMember,
                                   Map<String, Map<String, String>> memberMappings) {
        //相同的浮动区域分在一组
        Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream()
                .collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
        //浮动区域，分浮动区域获取浮动维度、成员等信息（组内不同区域获取的浮动维度、成员等信息肯定是相同的）
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmp);
        // <float area,<float dim, member scope>> 不同的浮动区域的浮动维度和成员可能是不同的
        Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope =
                formulaByArea.keySet().stream().collect(Collectors.toMap(area -> area,
                        area -> AnalysisFormulaUtil.getFloatDimmScope(templateModel, area)));

        // Areas whose float dimensions and member scopes match are merged, so each merged group
        // gets a single calculate service and one batch collect.
        Map<String, List<String>> sameScopeArea = groupAreaByFloatDim(area2scope);
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: " +
                "finish groupAreaByFloatDim %d", _ctx.getOrg(), tmp, sameScopeArea.size()));

        //模型内所有关联存储成员
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache.get("assoMembInModel",
                () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getModelNum()));
        //页面维中是否包含MyCompany维度
        boolean myCompanyInPage = false;
        //页面维的MyCompany成员是否为MyCompany本身，而非具体成员
        boolean isMyCompanyInPage = false;
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        // Page-level MyCompany is considered only when auto conversion is enabled.
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            // This is true only when the page member is literally "MyCompany" and not a concrete
            // company member.
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
        }
        List<AbstractFormula> failFormula = Lists.newArrayList();
        List<AbstractFormula> tipFormula = Lists.newArrayList();
        List<DynamicObject> logs = new ArrayList<>(16);
        List<DynamicObject> tips = new ArrayList<>(16);
        Table<String, String, String> param2BcmDim = AnalysisFormulaUtil.getParam2BcmDim(_ctx.getModelId());
        for (List<String> areas : sameScopeArea.values()) {
            List<AbstractFormula> formulaList = new ArrayList<>(16);
            for (String area : areas) {
                formulaList.addAll(formulaByArea.get(area));
            }
            RefParamResult refParamResult = new RefParamResult();
            if (isNeedFilterMember) {
                refParamResult = CollectCalculateHelp.packRefParam4filter(formulaList, glDimToBcmDim, filterDimSetting,
                        commonParam, isFilterByOrg, memberMappings, this.batchCalFormulaSize);
            } else {
                refParamResult = CollectCalculateHelp.packRefParam(formulaList, glDimToBcmDim, param2BcmDim, filterDimSetting,
                        commonParam.getOrgNumber(), isFilterByOrg, memberMappings);
            }
            refParamResult.setPageDims(_ctx.getComMemMaps());
            // With neither ref params nor float params there is nothing to collect. The whole area
            // group is skipped, and only its first formula carries the message into failFormula.
            if (MapUtils.isEmpty(refParamResult.getRefParam()) && MapUtils.isEmpty(refParamResult.getFloatParam())) {
                AbstractFormula abstractFormula = formulaList.get(0);
                abstractFormula.setMsg(ResManager.loadKDString("无匹配的“浮动成员”，请检查“公式”和“维度映射“配置。",
                        "OrgDataCollectService_17", "fi-bcm-business", new Object[0]));
                failFormula.add(abstractFormula);
                continue;
            }

            CollectCalculateService collectCalculateService = getCollectCalculateService(tmp, accountreclass, currency,
                    refParamResult);
            // Formulas must be registered with the service before calculateCollect runs, because
            // the result set and the key-to-index map below come from that run.
            List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = addBatchFormula(formulaByArea, failFormula,
                    tipFormula, areas, collectCalculateService);
            //批量采集计算
            collectCalculateService.calculateCollect();
            //采集的结果集
            Map<String, Object> collectResultSet = collectCalculateService.getCollectResultSet();
            //key为公式key，value为公式参数对应采集index
            Map<String, Integer> formulaKey2ParamIndex = collectCalculateService.getFormulaKey2ParamIndex();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult, param2BcmDim);
            for (Pair<List<ExpressStatus>, List<AbstractFormula>> statusAndBatchFormul : statusAndBatchFormuls) {
                List<ExpressStatus> statusList = statusAndBatchFormul.p1;
                List<AbstractFormula> batchCalFromula = statusAndBatchFormul.p2;

                // Pack keys are built from the statuses registered by addBatchFormula and the
                // collected result set, so this must run after calculateCollect and before
                // statusList is cleared per key.
                List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList,
                        batchCalFromula, collectResultSet, _ctx.getModelId(),
                        refParamResult.getGlMem2BcmMems(), failFormula, formulaKey2ParamIndex,
                        param2BcmDim, memberMappings);

                //有效性校验部分
                batchCalFromula = checkCM014(batchCalFromula);
                if (batchCalFromula.isEmpty()) {
                    continue;
                }

                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: finish batchCaculateFormula, statusListSize %d",
                        _ctx.getOrg(), tmp, batchCalFromula.size()));
                HashMap<String, String> protoComMems = new HashMap<>(16);
                Map<String, String> comMems = _ctx.getComMemMaps().get(tmp);
                for (Map.Entry<String, String> entry : comMems.entrySet()) {
                    String dim=entry.getKey();
                    if (ObjectUtils.equals(dim,batchCalFromula.get(0).getRowcols())) {
                        continue;
                    }
                    protoComMems.put(dim, entry.getValue());
                }

                //按公式索引缓存公式的维度信息
                Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(INIT_TEN);
                for (int i = 0; i < batchCalFromula.size(); i++) {
                    Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFromula.get(i).getFormulaStr());
                    index2formulaGlDim.put(i, pair);
                }
                //整组公式的Entity维度成员是否为浮动（"@"）
                boolean isEntityFloat = false;
                //entity维度索引
                int entityIndex = -1;
                if (!batchCalFromula.isEmpty()) {
                    AbstractFormula f = batchCalFromula.get(0);
                    ArrayList<String> rowcolList = new ArrayList<>(INIT_TEN);
                    String[] rowcols = f.getRowcols();
                    CollectionUtils.addAll(rowcolList, rowcols);
                    // Entity position and float flag are taken from the first formula only and
                    // applied to the whole group. The member-number array is read at the same
                    // index as the dimension array. If Entity is not a row/col dimension,
                    // entityIndex stays -1 and the group is treated as non-floating.
                    entityIndex = rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber());
                    if (entityIndex != -1) {
                        ArrayList<String> rowcoMemlList = new ArrayList<>(INIT_TEN);
                        String[] rowcolMemNum = f.getRowcolMemNum();
                        CollectionUtils.addAll(rowcoMemlList, rowcolMemNum);
                        String entityNum = rowcoMemlList.get(entityIndex);
                        isEntityFloat = "@".equals(entityNum);
                    }
                }
                if (!isEntityFloat) {//一般非浮动公司的场景，MyCompany直接处理。
                    for (AbstractFormula f : batchCalFromula) {
                        if (myCompanyInPage && (!myCompanyInPage || !isAutoConventMyCompany)) {//非穿透的情况就直接找行列的MycCompany
                            continue;
                        }
                        dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
                    }
                }
                //提示信息记录
                Map<String, Pair<String, String>> tipLogMsg = collectCalculateService.getTipLogMsg();
                if (!tipLogMsg.isEmpty()) {
                    for (Map.Entry<String, Pair<String, String>> key2tip : tipLogMsg.entrySet()) {
                        Pair<String, String> formula2tip = key2tip.getValue();
                        tips.add(getTipLog(formula2tip.p1, formula2tip.p2,
                                tmp, new String[]{}, new String[]{}, 0));
                    }
                    // Collected tips are cleared from the service map after copying, so they are
                    // not added to the list again.
                    tipLogMsg.clear();
                    saveTip(tips);
                }

                //非提示类的错误信息记录为错误日志
                Map<String, Pair<String, String>> notTiperrorLogMsg = collectCalculateService.getNotTipErrorLogMsg();
                if (!notTiperrorLogMsg.isEmpty()) {
                    for (Map.Entry<String, Pair<String, String>> key2tip : notTiperrorLogMsg.entrySet()) {
                        Pair<String, String> formula2tip = key2tip.getValue();
                        logs.add(getLog(formula2tip.p1, formula2tip.p2, tmp,
                                new String[]{}, new String[]{}, 0));
                    }
                    // Same as for tips: error messages are cleared after copying, so they are not
                    // added to the list again.
                    notTiperrorLogMsg.clear();
                    saveTip(logs);
                }

                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: packKyesSize : %d个",
                        _ctx.getOrg(), tmp, packKeys.size()));
                //收集当前区域组中所有的浮动Excel公式
                List<FloatExcelFormula> allFloatExcels = new ArrayList<>();
                Set<String> floatExcelCellNames = new HashSet<>(16);
                for (String area : areas) {
                    List<FloatExcelFormula> floatExcels = area2FloatExcelFormulas.get(area);
                    if (floatExcels != null && !floatExcels.isEmpty()) {
                        allFloatExcels.addAll(floatExcels);
                    }
                }
                for (FloatExcelFormula ef : allFloatExcels) {
                    floatExcelCellNames.add(ef.getCellName());
                }

                // Initial capacity is the larger of 16 and the formula count. For example, 40
                // formulas give 40.
                Map<String, Object> packKeyCellValue = new HashMap<>(Math.max(16, batchCalFromula.size()));
                //对每一个packKey，按statusList顺序取值
                for (IPackKey key : packKeys) {
                    // statusList, the cell-value map and the service state are rebuilt for every
                    // pack key, and expressions are re-added in batchCalFromula order. This keeps
                    // statusList.get(i) paired with batchCalFromula.get(i). The pack keys
                    // themselves were already derived from the earlier statusList.
                    statusList.clear();
                    packKeyCellValue.clear();
                    collectCalculateService.reset();
                    collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
                    for (AbstractFormula formula : batchCalFromula) {
                        statusList.add(collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr()));
                    }
                    String orgNum = getOrgNum(batchCalFromula, isEntityFloat, entityIndex, (PackKey)key);
                    for (int i = 0; i < statusList.size(); i++) {
                        AbstractFormula formula = batchCalFromula.get(i);
                        String[] rowcols = formula.getRowcols();
                        String[] rowcolMemNum = formula.getRowcolMemNum();
                        String[] dimMems = fillDimMems(rowcolMemNum, (PackKey)key);
                        // MyCompany is rewritten per key only when the Entity member floats and a
                        // non-empty org number was resolved for this key. In the non-floating case
                        // it was already applied once per formula before the key loop.
                        if (!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) {
                            if (isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                                Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs,
                                        myCompanyInPage, isMyCompanyInPage,
                                        orgNum, formula, rowcols, dimMems);
                                rowcols = pair.p1.toArray(new String[0]);
                                dimMems = pair.p2.toArray(new String[0]);
                            }
                        }
                        String formulaStr = formula.getFormulaStr();
                        Object value = collectCalculateService.evalExpress(statusList.get(i), key, handle);
                        // A failing expression marks only its own formula as failed. Nothing is
                        // written for it, and the remaining formulas of the key still run.
                        if (value instanceof Exception) {
                            AbstractFormula abstractFormula = formula;
                            abstractFormula.setMsg(((Exception) value).getMessage());
                            failFormula.add(abstractFormula);
                            continue;
                        }
                        // Value write, trace capture and error-message collection use the same
                        // rowcols/dimMems, including any MyCompany rewrite applied above.
                        collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
                        collectTraceData(statusList.get(i), collectCalculateService, protoComMems,
                                rowcols, dimMems, index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim, value);
                        //错误日志收集
                        collectErrorMesg(tmp, logs, tips, statusList, collectCalculateService, i, rowcols, dimMems, formulaStr);
                        // Only successfully evaluated values reach this map, keyed by formula
                        // string. Two formulas with the same string share one entry and the later
                        // one wins. Failed formulas leave no value for the Excel formulas injected
                        // below.
                        packKeyCellValue.put(formulaStr, value);
                    }
                    // 浮动Excel公式：将同一packKey的采集值注入book，再逐单元格取值
                    if (!allFloatExcels.isEmpty()) {
                        CalculateService floatCs = collectCalculateService.get_cs();
                        // The book is cleared before this key's values are injected, and the Excel
                        // expressions are registered only after injection. Every float Excel
                        // formula in the area group is then evaluated once per pack key.
                        floatCs.clear();
                        injectCellValues(floatCs, allFloatExcels, floatExcelCellNames, packKeyCellValue, sheet);
                        List<ExpressStatus> floatStatusList = new ArrayList<>(16);
                        for (FloatExcelFormula ef : allFloatExcels) {
                            floatStatusList.add(floatCs.addCalculateExpress4Book(ef.getFormulaStr(), ef.getCellName()));
                        }
                        floatCs.batchCalculate();
                        for (int fi = 0; fi < floatStatusList.size(); fi++) {
                            FloatExcelFormula ef = allFloatExcels.get(fi);
                            try {
                                Object excelValue = floatCs.evalExpress(floatStatusList.get(fi));
                                // An Excel formula that evaluates to an exception, or throws,
                                // fails on its own. The other Excel formulas for the same key
                                // continue.
                                if (excelValue instanceof Exception) {
                                    ef.setMsg(ThrowableHelper.generatekernelMessageInfo((Exception) excelValue, 20));
                                    failFormula.add(ef);
                                    continue;
                                }
                                String[] efRowcols = ef.getRowcols();
                                String[] efDimMems = fillDimMems(ef.getRowcolMemNum(), (PackKey)key);
                                if (!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) {
                                    if (isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                                        Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs,
                                                myCompanyInPage, isMyCompanyInPage,
                                                orgNum, ef, efRowcols, efDimMems);
                                        efRowcols = pair.p1.toArray(new String[0]);
                                        efDimMems = pair.p2.toArray(new String[0]);
                                    }
                                }
                                collectValue2Olap(tmp, efRowcols, logs, efDimMems, ef.getFormulaStr(), excelValue);
                            } catch (Exception e) {
                                ef.setMsg(e.getMessage());
                                failFormula.add(ef);
                            }
                        }
                    }
                    // The whole formula list is counted once, and only while no success has been
                    // recorded yet and no log entry exists.
                    if (successacctSum.get() == 0 && logs.size() == 0) {
                        successacctSum.addAndGet(formulaList.size());
                    }
                }
            }
            LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's %s template finish packKey calculate",
                    _ctx.getOrg(), tmp));
        }
        // Failure and tip logs are saved once, after every area group has been processed.
        saveFailLog(failFormula, logs);
        saveTipLog(tipFormula, tips);
    }

}
