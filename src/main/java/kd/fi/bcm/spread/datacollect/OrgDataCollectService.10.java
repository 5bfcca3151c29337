package kd.fi.bcm.spread.datacollect;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.FloatExcelFormula;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * 组织数据收集服务
 */
public class OrgDataCollectService {
    private OrgDCContext _ctx;


    private int failacctSum = 0;
    private int tipLogSum = 0;
    private AtomicInteger successacctSum = new AtomicInteger(0);
    private DataTrace2FromService dtfs;
    boolean isOpenTrace;
    private int dcsize = 10000;
    /**
     * Caps the log rows written per save in saveFailLog and saveTipLog; the counters still count
     * all of them.
     */
    private int batchlogsize = 1;
    boolean isStringCheck = true;
    boolean errorLogLevel = false;
    /**
     * When false, zero and null values produce no trace record.
     */
    boolean iSDistZeroAndNull = false;
    int INIT_TEN = 10;

    /**
     * Fills referenced cells that are neither float formula cells nor already calculated. Lookup
     * order is the value under "=" plus the reference formula, then the sheet cell, then zero, so
     * a blank or unreadable reference computes as 0.
     */
    private void injectCellValues(CalculateService cs, List<FloatExcelFormula> floatExcels, Set<String> floatExcelCellNames, Map<String, Object> packKeyCellValue, Sheet sheet) {
        // inject normal cells values by pack key
        for (FloatExcelFormula ef : floatExcels) {
            if (ef.getReferencedCellRefs() == null)
                continue;
            for (FloatExcelFormula.CellRef cellRef : ef.getReferencedCellRefs()) {
                String cellName = ExcelUtils.xy2Pos(cellRef.getCol(), cellRef.getRow());
                if (floatExcelCellNames.contains(cellName)) {
                    continue;
                }
                // 如果已经包含，不用重新计算
                if (cs.getResultMap().containsKey(cellName)) continue;

                Object val = packKeyCellValue.get("=" + cellRef.getRefFormulaStr());
                if (val == null) {
                    try {
                        Cell refCell = sheet.getCell(cellRef.getRow(), cellRef.getCol());
                        if (refCell != null)
                            val = refCell.getValue();
                    } catch (Exception e) {
                        // A failing cell read counts as missing.
                        val = null;
                    }
                }
                if (val == null) {
                    val = BigDecimal.ZERO;
                }
                cs.getResultMap().put(cellName, val);
            }
        }
    }



    private List<Pair<List<ExpressStatus>, List<AbstractFormula>>> addBatchFormula(Map<String, List<AbstractFormula>> formulaByArea, List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula, List<String> areas, CollectCalculateService collectCalculateService) {
        List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls = new ArrayList<Pair<List<ExpressStatus>, List<AbstractFormula>>>(INIT_TEN);
        // One status/formula pair per area, in the order of areas; every area must have an entry
        // in formulaByArea.
        for (String area : areas) {
            List<ExpressStatus> statusList = new ArrayList<ExpressStatus>(INIT_TEN);
            List<AbstractFormula> batchCalFromula = new ArrayList<AbstractFormula>(INIT_TEN);
            collectCalFormula(formulaByArea.get(area), collectCalculateService, statusList, batchCalFromula, failFormula,tipFormula);
            Pair<List<ExpressStatus>, List<AbstractFormula>> pair = new Pair<List<ExpressStatus>, List<AbstractFormula>>(statusList, batchCalFromula);
            statusAndBatchFormuls.add(pair);
        }
        return statusAndBatchFormuls;
    }

    /**
     * 浮动维度范围相同的页签
     * key是主区域 value是相同的浮动范围的其他区域
     * @param area2scope
     */
    private static Map<String, List<String>> groupAreaByFloatDim(Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope) {
        // Two areas share a scope when they have the same dimension set and, per dimension,
        // equal-size member lists that contain each other, with order ignored. sameArea records
        // areas already placed, so each area lands in at most one group. An ungrouped area starts
        // its own group and is listed in it.
        Map<String, List<String>> sameScopeArea = new HashMap<>(16);
        ArrayList<String> sameArea = new ArrayList<String>();
        for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entity : area2scope.entrySet()) {
            Map<String, List<DynaMembScopeInfo>> scope = entity.getValue();
            Set<String> dims = scope.keySet();
            // 引用area
            String area = entity.getKey();
            for (Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entityScope : area2scope.entrySet()) {
                String scopeArea = entityScope.getKey();
                if (sameArea.contains(scopeArea)) continue;
                //同个区域
                if (ObjectUtils.equals(area, scopeArea)) {
                    sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>(10)).add(scopeArea);
                    sameArea.add(scopeArea);
                    continue;
                }
                Map<String, List<DynaMembScopeInfo>> scopeValue = entityScope.getValue();
                Set<String> scopeDims = scopeValue.keySet();
                //和引用不同的区域关联维度数量相等并且dims包含所有scopeDims的元素
                if (dims.size() == scopeDims.size() && dims.containsAll(scopeDims)) {
                    //代表同页签
                    boolean same = true;
                    for (String dim : dims) {
                        if(!same) break;
                        List<DynaMembScopeInfo> scopeInfos = scope.get(dim);
                        List<DynaMembScopeInfo> dynaMembScopeInfos = scopeValue.get(dim);
                        if (scopeInfos.size() != dynaMembScopeInfos.size() || !scopeInfos.containsAll(dynaMembScopeInfos)) {
                            same = false;
                        }
                    }
                    if (same) {
                        sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>()).add(scopeArea);
                        sameArea.add(scopeArea);
                    }
                }

            }
        }
        return sameScopeArea;
    }

    private Pair<List<String>, List<String>> dealMycompanyByRowCol(Table<String, String, String> assoMembs,
                                                                   boolean myCompanyInPage, boolean isMyCompanyInPage, String orgNum, AbstractFormula formula, String[] rowcols, String[] dimMems) {
        List<String> rowcolList = new ArrayList<>(INIT_TEN);
        List<String> rowcolMemNumlist = new ArrayList<>(INIT_TEN);
        CollectionUtils.addAll(rowcolList, rowcols);
        CollectionUtils.addAll(rowcolMemNumlist, dimMems);
        // Same rules as dealFormulaMyCompany, but without the "$ECur" substitution. New lists are
        // returned, and the formula and input arrays are not changed.
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        return new Pair<List<String>, List<String>>(rowcolList, rowcolMemNumlist);
    }

    /**
     * Only an entity float yields a member. In that case the first formula of the batch, with
     * placeholders filled from the key, supplies the entity at entityIndex, so the batch must be
     * non-empty. Otherwise the result is "".
     */
    private String getOrgNum(List<AbstractFormula> batchCalFromula, boolean isEntityFloat, int entityIndex, PackKey key) {
        String orgNum = "";
        if (isEntityFloat) {
            AbstractFormula formula = batchCalFromula.get(0);
            String[] rowcolMemNum = formula.getRowcolMemNum();
            String[] dimMems = fillDimMems(rowcolMemNum, key);
            orgNum = dimMems[entityIndex];
        }
        return orgNum;
    }
    private static void dealFormulaMyCompany(Table<String, String, String> assoMembs, boolean myCompanyInPage,
                                             boolean isMyCompanyInPage, AbstractFormula formula, String org1) {
        ArrayList<String> rowcolList = new ArrayList<>(10);
        String[] rowcols = formula.getRowcols();
        CollectionUtils.addAll(rowcolList, rowcols);
        // When MYCOMPANY is on the page and already among the row/col dims, the formula is left as
        // it is.
        if (myCompanyInPage && rowcolList.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            return;
        }
        boolean entityInPageView = true;
        if (rowcolList.contains(DimTypesEnum.ENTITY.getNumber())) {
            entityInPageView = false;
        }
        ArrayList<String> rowcolMemNumlist = new ArrayList<>(10);
        String[] rowcolMemNum = formula.getRowcolMemNum();
        CollectionUtils.addAll(rowcolMemNumlist, rowcolMemNum);
        // The org comes from the formula's ENTITY member when ENTITY is among the row/col dims,
        // otherwise from org1.
        String orgNum = entityInPageView ? org1
                : rowcolMemNumlist.get(rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber()));
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            // A "$ECur" redirect resolves to that org number.
            if("$ECur".equals(redirectMyCompany)){
                redirectMyCompany=orgNum;
            }
            rowcolMemNumlist.add(redirectMyCompany);
        } else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        // Rewrites the formula in place. Both arrays stay index-aligned, with dimension i paired
        // with member i.
        formula.setRowcols(rowcolList.toArray(new String[0]));
        formula.setRowcolMemNum(rowcolMemNumlist.toArray(new String[0]));
    }

    private void collectTraceData(ExpressStatus status, CollectCalculateService collectCalculateService,
                                  HashMap<String, String> protoComMems, String[] rowcols, String[] rowcolMemNum, Pair<Map<String, List<String>>, List<String>> formulaGlDims,
                                  Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems,
                                  Table<String, String, String> param2BcmDim, Object value) {
        if (isOpenTrace){
            boolean isZeroOrNull = false;
            try {
                // Only Number values can count as zero; a non-numeric value, or one that fails to
                // parse, is treated as non-zero and traced.
                isZeroOrNull = value == null || (value instanceof Number && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0);
            } catch (Exception e) {
                isZeroOrNull = false;
            }
            // Unless iSDistZeroAndNull is set, zero and null values produce no trace record.
            if (!iSDistZeroAndNull && isZeroOrNull ) {
                return;
            }
            // Works on a copy so the shared prototype members are not changed between calls.
            HashMap<String, String> mems = (HashMap<String, String>) protoComMems.clone();
            DataTraceFrom dc = collectCalculateService.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(rowcolMemNum), formulaGlDims, glDimToBcmDim, glDimBcmMem2GlMems, false,param2BcmDim);
            if (dc != null) {
                String originalOrg = null;
                for (int j = 0; j < rowcols.length; j++) {
                    mems.put(rowcols[j], rowcolMemNum[j]);
                    if (rowcols[j].equals(DimTypesEnum.ENTITY.getNumber())) originalOrg = rowcolMemNum[j];
                }
                if (CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(this._ctx.getModelId(), this._ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()), mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                    mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                    mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                }
                // An ENTITY member from the row/col dims overrides the translated entity; the
                // translated currency is kept either way.
                if (originalOrg!=null) mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
                dtfs.saveCellDataTemp(mems, dc, 1);
            }
        }
    }

    private void collectErrorMesg(long tmp, List<DynamicObject> logs, List<DynamicObject> tips, List<ExpressStatus> statusList, CollectCalculateService collectCalculateService,
                                  int i, String[] rowcols, String[] dimMems, String formulaStr) {
        Map<String, String> errorMsg = collectCalculateService.get_cs().getErrorMsg();
        Map<String, String> tipLogs = collectCalculateService.get_cs().getTipLogMsg();
        // Nothing can match when neither map has entries.
        if(errorMsg.size() == 0 && tipLogs.size() == 0){
            return;
        }
        // At most one log is added per call. The first child expression with an error gives a fail
        // log, otherwise the first with a tip gives a tip log; for the same expression the error
        // is checked first.
        for (String e : statusList.get(i).getChildParseExpr()) {
            if (errorMsg.get(e) != null) {
                logs.add(getLog(formulaStr, errorMsg.get(e),tmp,rowcols,dimMems,0));
                break;
            }
            if(tipLogs.get(e) != null) {
                tips.add(getTipLog(formulaStr, tipLogs.get(e),tmp,rowcols,dimMems,0));
                break;
            }
        }
    }

    private List<AbstractFormula> checkCM014(List<AbstractFormula> batchCalFromula) {
        return batchCalFromula.stream()
                .filter(
                        formula -> {
                            // With isStringCheck on, every formula is kept; otherwise formulas
                            // carrying a message are dropped.
                            if (isStringCheck || formula.getMsg() == null) return true;
                            return false;
                        }
                ).collect(Collectors.toList());
    }

    private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
        if (!logs.isEmpty()) {
            failacctSum += logs.size();
            // The counter includes every log, but only the first batchlogsize rows are written.
            // The reassignment is local, so the caller's list is unchanged.
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        // Formula-level fail logs are written even when there were no expression logs.
        saveLog(failFormula);
    }

    private void saveTipLog(List<AbstractFormula> tipFormula, List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            // With errorLogLevel set, tips are still written but not counted.
            if(!errorLogLevel) tipLogSum += tips.size();
            tips = tips.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
        }
        saveTipLog(tipFormula);
    }
    private void saveTip(List<DynamicObject> tips) {
        if (!tips.isEmpty()) {
            if(!errorLogLevel) tipLogSum += tips.size();
            BusinessDataWriter.save(tips.get(0).getDynamicObjectType(), tips.toArray());
            // Cleared so the caller can reuse the same list for the next batch.
            tips.clear();
        }
    }

    private void saveTipLog(List<AbstractFormula> tipFormula) {
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        tipFormula.forEach(f -> {
            tipLogs.add(getTipLog(f));

        });
        if (!tipLogs.isEmpty()) {
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
        }
        if(!errorLogLevel) tipLogSum += tipLogs.size();
    }

    private void collectCalFormula(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService,
                                   List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula, List<AbstractFormula> tipFormula) {
        for (AbstractFormula formula : batchCalList) {
            // A formula that already carries a message or a not-count message is not parsed again
            // and goes straight to the fail list.
            if (!StringUtils.isNotEmpty(formula.getMsg()) && !StringUtils.isNotEmpty(formula.getNotCountMsg())) {
                ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
                if (expressStatus.hasException()) {
                    // Notification exceptions become tips rather than failures; with errorLogLevel
                    // the text goes to the not-count message instead of the main message.
                    if(expressStatus.getException() instanceof NotificationException){
                        if(errorLogLevel){
                            formula.setNotCountMsg(expressStatus.getException().getMessage());
                        }else {
                            formula.setMsg(expressStatus.getException().getMessage());
                        }
                        tipFormula.add(formula);
                    }else {
                        formula.setMsg(expressStatus.getException().getMessage());
                        failFormula.add(formula);
                    }
                } else {
                    // statusList and batchCalFromula grow together, so index i of one matches
                    // index i of the other; collectErrorMesg reads statusList by that index.
                    statusList.add(expressStatus);
                    batchCalFromula.add(formula);
                }
            } else {
                failFormula.add(formula);
            }
        }
    }

    /**
     * Works on a copy so the formula's own member array keeps its "@" placeholders for the next
     * pack key. Each non-empty floating member fills the first "@" still left, in order; empty
     * members are skipped and use no slot. Example: ["A","@","@"] with members ["X","","Y"] gives
     * ["A","X","Y"]; members beyond the last "@" are ignored.
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        String[] cloneMems = rowcolMemNum.clone();
        // 用浮动成员依次替换占位符@
        for (String bcmMem : key.getBcmMems()) {
            if (StringUtil.isEmptyString(bcmMem))
                continue;
            for (int j = 0; j < cloneMems.length; ++j) {
                if ("@".equals(cloneMems[j])) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs, String[] cloneMems, String formulaStr, Object value) {
        // An exception passed as the value becomes a fail log and nothing is saved.
        if (value instanceof Exception) {
            logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value),tmp, rowcols,
                    (cloneMems),  0));
        } else {
            // 零值按空值保存
            if (value instanceof Number  && ((Number) value).doubleValue() == 0) {
                // The test uses doubleValue, so 0.00 and -0.0 both count as zero. Either branch
                // counts one success.
                DataCollectServiceHelper
                        .saveSpreadData(tmp, rowcols, (cloneMems), null, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
            } else {
                DataCollectServiceHelper
                        .saveSpreadData(tmp, rowcols, (cloneMems), value, _ctx.getOrg(), _ctx, dcsize);
                    successacctSum.getAndIncrement();
            }
        }
    }

    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult, Table<String, String, String> param2BcmDim) {
        ICollectResultHandle handle = new ICollectResultHandle() {
            @Override
            public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
                // Results that are not a Map leave the formula's value untouched.
                if (collects instanceof Map) {
                    // 支持批量的函数直接按业务成员组合取值
                    if (CollectCalculateHelp.batchSupportFormulas4bcm.contains(formula.getName().toLowerCase(Locale.ENGLISH))) {
                        String key = JSONArray.toJSONString(((PackKey) dynaKey).getBcmMems());
                        formula.setValue(((Map) collects).get(key));
                        return;
                    }
                    // 按映射后的键取值，多个键时累加
                    List<String> keys = dynaKey.getKey(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), param2BcmDim);
                    BigDecimal value = BigDecimal.ZERO;
                    // With several mapped keys a tip is recorded and the values are summed. Null
                    // entries are skipped, and a value that fails conversion is stored as the
                    // formula's exception while the rest are still added.
                    if (keys.size() > 1) {
                        String msg = String.format(ResManager.loadKDString("%1s \u6620\u5c04\u591a\u4e2a\u6838\u7b97\u7ef4\u5ea6\u6210\u5458 %2s\u3002", "OrgDataCollectService_12", "fi-bcm-business", new Object[0]), ((PackKey) dynaKey).getBcmMems(), String.join(",", keys));
                        formula.setTipLogMsg(msg);
                        for (String key : keys) {
                            try {
                                Object v = ((Map) collects).get(key);
                                if (v != null) {
                                    BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
                                    value = value.add(bigDecimal);
                                }
                            } catch (Exception e) {
                                formula.setException(e);
                            }
                        }
                        formula.setValue(value);
                    } else {
                        // A single key returns the raw map value without conversion; keys must
                        // hold at least one entry here.
                        formula.setValue(((Map) collects).get(keys.get(0)));
                    }
                }
            }
        };
        return handle;
    }



}
