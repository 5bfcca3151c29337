package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {

    private OrgDCContext _ctx;
    private int failacctSum = 0;
    private int tipLogSum = 0;
    private AtomicInteger successacctSum = new AtomicInteger(0);//成功条数
    private Map<String, String> dimNumMap;
    private DataTrace2FromService dtfs;
    boolean isOpenTrace;
    private int dcsize=10000;
    //数据取数错误日志每次只写一条
    private int batchlogsize = 1;
    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,OrgDataCollectService.class);
    /**
     * boolean or String,
     * isStringCheck为true:公式含有文本(String)时不报错
     * isStringCheck为false:公式含有文本(String)时报错
     */
    boolean isStringCheck = true;
    //查询的公式日志是否需要返回
    boolean errorLogLevel = false;
    //查询的公式日志是否需要返回(没有错误信息也需要返回日志)
    boolean errorloglevelIgnorelog = false;
    //是否区分0和空
    boolean iSDistZeroAndNull = false;
    //采集是否直接将单体的MyCompany维度线转换为合并报表下实体
    boolean isAutoConventMyCompany = false;
    int INIT_TEN = 10;

    /**
     * Works in two passes over the AcctJudgeFormula items. The first registers each expression
     * with the calculation service, then one batch calculation runs, and the second evaluates,
     * saves, traces and logs each formula. Other formula types only get their message cleared.
     */
    private void calculateOtherFormula(long tmpId, int accountreclass, List<AbstractFormula> allformulas, String currency,
                                       Sheet sheet) {
        ICalContext ctx = getCalCtx(accountreclass, tmpId, currency);
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        ctx.setProperty("isDistinguish0AndNull", iSDistZeroAndNull);
        CalculateService service = new CalculateService(ctx);
        //设置是否开启取数追溯
        service.setOpenTrace(isOpenTrace);
        Map<String, String> dim2Number = new HashMap<>();
        SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
        Map<Long, Map<String, String>> ctxmap = getTmpMemberMap();
        AtomicInteger success = new AtomicInteger();
        IDNumberTreeNode truePeriod = MemberReader
                .findPeriodMemberById(ctx.getCubeNumber(), Long.valueOf(_ctx.getPeriodId()));
        service.setIgnoreError(isStringCheck);
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        //用于收集非公式取值错误日志
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        for (AbstractFormula f : allformulas) {
            f.setMsg(null);
            if (!(f instanceof AcctJudgeFormula)) {
                continue;
            }

            String forstr = f.getFormulaStr();
            if (isStringCheck) {
                f.setMsg(null);
            }
            if (StringUtils.isEmpty(f.getMsg())) {
                Map<String, String> c = ctxmap.get(f.getTempleId());
                // dim2Number is cleared for each formula so one formula's row and column members
                // never carry over into the next.
                dim2Number.clear();
                // Row and column members are merged only when both arrays have the same length.
                // Keys are lowercased to match the copy built by getTmpMemberMap, and the merge
                // writes into that copy, never into _ctx.
                if (c != null && f.getRowcolMemNum().length == f.getRowcols().length) {
                    for (int i = 0; i < f.getRowcols().length; i++) {
                        c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH), f.getRowcolMemNum()[i]);
                    }
                    dim2Number.putAll(c);
                }
                ((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
                ((Map<String, String>) _ctx.getComMemMaps().get(f.getTempleId())).put("Period", truePeriod.getNumber());
            }
        }
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin batchCalculate",
                ctx.getOrg(), tmpId));
        // This must run after every expression is added in the first loop and before evalExpress
        // in the second loop.
        service.batchCalculate();
        LOGGER.debug(
                String.format("bcm_calculateByTemplate %s entity's template %s: end batchCalculate", ctx.getOrg(),
                        tmpId));

        AntlrParser parser = new AntlrParser(service.getCalculateEngine().getBigfel());
        Map<String, String> comMemMap = (Map<String, String>) _ctx.getComMemMaps().get(tmpId);
        // The associated members are cached for the thread under one fixed key, so later calls in
        // the same thread reuse the first load whatever the cube.
        Table<String, String, String> assoMembs = (Table<String, String, String>) ThreadCache
                .get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(ctx.getCubeNumber()));

        boolean myCompanyInPage = false;
        boolean isMyCompanyInPage = false; //card name MyCompany
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
            myCompanyInPage = true;
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
        }
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        Map<String, String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(INIT_TEN);
        // Formula value logs are gathered only when the engine returned log messages, error
        // logging is on and the ignore-log mode is off.
        boolean logLevel = !logMsgMap.isEmpty() && errorLogLevel && !errorloglevelIgnorelog;
        for (AbstractFormula f : allformulas) {
            if (!(f instanceof AcctJudgeFormula)) {
                continue;
            }

            if (StringUtils.isEmpty(f.getMsg())) {
                ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
                FelNode accts = parser.parse(resultStatus.getParseExpr());
                if (logLevel) {
                    String logStr = logMsgMap.get(accts.toString());
                    if (StringUtils.isNotEmpty(logStr)) {
                        logMsgs.add(getLog(f.getFormulaStr(), logStr, f.getTempleId(), f.getRowcols(),
                                f.getRowcolMemNum(), f.getCellID()));
                    } else if (CollectionUtils.isNotEmpty(resultStatus.getChildParseExpr())
                            && resultStatus.getChildParseExpr().size() > 1) {
                        for (String childExpr : ((AcctJudgeFormula) f).getResultStatus().getChildParseExpr()) {
                            String childLog = logMsgMap.get(childExpr);
                            if (StringUtils.isNotEmpty(childLog)) {
                                logMsgs.add(getLog(f.getFormulaStr(), childLog, f.getTempleId(), f.getRowcols(),
                                        f.getRowcolMemNum(), f.getCellID()));
                                break;
                            }
                        }
                    }
                }

                Object result = f.getResult();
                f.setMsg(null);
                if (isStringCheck) {
                    StringBuffer sb = new StringBuffer();
                    ExpressStatus ex = ((AcctJudgeFormula) f).getResultStatus();
                    // The weak format check runs only for expressions without an exception. Its
                    // message is left in msg for the number branch below.
                    if (ex.getException() == null) {
                        try {
                            FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                            f.setMsg(sb.toString());
                            sb.setLength(0);
                        } catch (Exception e) {
                            f.setMsg(e.getMessage());
                            logger.error("parse formal error:\n" + e);
                        }
                    }
                }

                Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());
                DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
                // myCompanyInPage is only ever set when isAutoConventMyCompany is true, so the
                // MyCompany part of this test always passes. dealFormulaMyCompany therefore runs
                // for every result that is not an Exception.
                if ((!myCompanyInPage || isAutoConventMyCompany && myCompanyInPage) && !(res instanceof Exception)) {
                    dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
                }
                if (res instanceof Number) {
                    double value = ((Number) service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
                    boolean isZero = false;
                    try {
                        // Double.compare treats -0.0 as different from 0, so a result of -0.0 is
                        // stored and traced rather than cleared like 0.0.
                        isZero = Double.compare(0, value) == 0;
                    } catch (Exception e) {
                        isZero = false;
                    }
                    // Unless zero and empty are kept apart, a zero result is saved as an empty
                    // cell and is not traced. Example: 0.0 with the flag off saves null, while 5.0
                    // saves 5.0.
                    if (!iSDistZeroAndNull && isZero) {
                        f.setResult(null);
                    } else {
                        f.setResult(value);
                    }
                    // The raw value goes to the result map even when the cell was saved as null,
                    // so a zero still reports 0.0 there.
                    result = value;
                    // A weak-check message from the first check counts the cell as failed, but the
                    // value is still saved.
                    if (StringUtils.isNotEmpty(f.getMsg())) {
                        logs.add(getLog(f));
                    } else {
                        success.getAndIncrement();
                    }
                    f.setMsg(null);
                    saveOneSpread(f);
                    if (iSDistZeroAndNull || !isZero) {
                        traceFormula(f, tmpId, dc);
                    }
                } else if (res instanceof Exception) {
                    String msg = DataCollectUtil.getErrorMsg((Exception) res);
                    f.setMsg(msg);
                    collectExceptionLogs(logs, tipLogs, f, res);
                } else if (res == null) {
                    if (iSDistZeroAndNull) {
                        f.setMsg(null);
                        f.setResult(null);
                        saveOneSpread(f);
                        traceFormula(f, tmpId, dc);
                    } else {
                        f.setMsg(ResManager.loadKDString("取值为空。", "OrgDataCollectService_1", "fi-bcm-business", new Object[0]));
                        logs.add(getLog(f));
                    }
                } else {
                    String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
                    if (_ctx.isHasDim()) {
                        //返回的字符串数据类型
                        Map<String, String> rowColMems = new HashMap<>(INIT_TEN);
                        rowColMems.putAll(comMemMap);
                        for (int i = 0; i < f.getRowcols().length; i++) {
                            rowColMems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
                        }
                        DataTypeEnum typeEnum = CellDataTypeUtil
                                .getCellDataType(_ctx.getModelId(), rowColMems, cachemap);
                        // A text value in a cell whose type is numeric or default is logged and
                        // skipped, so nothing is saved and the result map is not updated.
                        if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum
                                || DataTypeEnum.CURRENCY == typeEnum) {
                            logs.add(getLog(f.getFormulaStr(),
                                    String.format(ResManager
                                            .loadKDString("%s的取值与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]),
                                            value), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
                            continue;
                        }
                    }
                    result = value;
                    f.setMsg(null);
                    DataCollectServiceHelper
                            .saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), value,
                                    f.getOrgMemberNum(), _ctx, dcsize);
                    traceFormula(f, tmpId, dc);
                    success.getAndIncrement();
                }
                // The result map is keyed by formula text, so two formulas with the same text keep
                // only the last result.
                if (!_ctx.isHasDim()) {
                    _ctx.getResult().put(f.getFormulaStr(), result);
                }
            }
        }
        _ctx.setCachemap(cachemap);
        if (!logs.isEmpty()) {
            // All failures are counted, but only the first batchlogsize entries are written, which
            // is one per call.
            failacctSum += logs.size();
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());//写入公式错误日志
        }
        if (!tipLogs.isEmpty()) {
            // Tip logs are counted only when error logging is off, yet one is written either way.
            if (!errorLogLevel) {
                tipLogSum += tipLogs.size();
            }
            tipLogs = tipLogs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());//写入提示日志
        }
        if ((!logMsgs.isEmpty())) {
            logMsgs = logMsgs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());//公式中的取值日志
        }
        // This adds this call's successes to the running total.
        successacctSum.set(successacctSum.get() + success.get());
    }

    /**
     * Maps the formula's auto-convert setting to a MyCompany member. NO uses the associated member
     * if one exists, MCNONE gives MCNone and ECUR gives the org number. Any other setting, or a
     * result of $Cur, falls back to MyCompany.
     */
    private static String getRedirectMyCompany(Table<String, String, String> assoMembs, AbstractFormula f, String orgNum) {
        String redirectMyCompany = "MyCompany";
        if (PositionInfo.MyCompanyAutoConvent.NO.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs
                    .get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
        } else if (PositionInfo.MyCompanyAutoConvent.MCNONE.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = "MCNone";
        } else if (PositionInfo.MyCompanyAutoConvent.ECUR.getIndex() == f.getAutoConvent()) {
            redirectMyCompany = orgNum;
        }
        if ("$Cur".equals(redirectMyCompany)) {
            redirectMyCompany = "MyCompany";
        }
        return redirectMyCompany;
    }


    /**
     * A tmpId of 0 keeps the given currency and any other id uses the template currency. A tmpId
     * of 1 skips the template lookup. comMemMaps must hold an entry for tmpId, because Process is
     * read from it unconditionally.
     */
    private ICalContext getCalCtx(int accountareclass, long tmpId, String currency) {
        if (tmpId != 0) {
            currency = _ctx.getCurrency(tmpId);
        }
        ICalContext ctx = new CalContext(_ctx.getModelNum(), _ctx.getOrg(), _ctx.getFyNum(), _ctx.getPeriodNum(),
                _ctx.getScenariodNum(), currency);
        ctx.setProperty("accountreclass", accountareclass);
        // The org entity must have a parent member.
        ctx.setProperty("orgpnumber", MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId()).getParent().getNumber());
        if (_ctx.isIgnoreError()) {
            ctx.setProperty("rptignorerror", true);
        }
        ctx.setProperty("orgId", LongUtil.toLong(_ctx.getOrgId()));
        ctx.setProperty("dcsize",dcsize);
        // cellCal is the inverse of the model's cellCal config parameter.
        ctx.setProperty("cellCal", !ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "cellCal"));
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        ctx.setProperty("calErrorLogLevelIgnore", errorloglevelIgnorelog);
        if (tmpId != 1) {
            TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmpId);
            ctx.setProperty("template", template.getNumber());
            ctx.setProperty("templateId", tmpId);
            ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),
                    _ctx.getComMemMaps().get(tmpId).get("Process"));
        }
        // Process is set here for every tmpId, including 1, which skips the block above.
        ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),
                _ctx.getComMemMaps().get(tmpId).get("Process"));
        ctx.setProperty("noPermOrgs", _ctx.getNoPermOrgs());
        ctx.setProperty("rateOrgs", _ctx.getRateOgrs());
        return ctx;
    }

    /**
     * Fixed dimensions are entered first and row and column members override them. For a
     * translation currency, entity and currency are replaced by the translated pair. An entity on
     * the row or column is then put back, so only the currency stays translated. temCmdInfos must
     * hold an entry for temId.
     */
    private void traceFormula(AbstractFormula f, long temId, DataTraceFrom dc) {
        if (!isOpenTrace || dc == null) {
            return;
        }

        SaveCommandInfo info = _ctx.getTemCmdInfos().get(temId);
        Map<String, String> mems = new HashMap<>(f.getRowcols().length);
        info.getFixedDimensions().forEach(fix -> mems.put(fix.getName(), fix.getValue()));
        String originalOrg = null;
        for (int i = 0; i < f.getRowcols().length; i++) {
            mems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
            if (f.getRowcols()[i].equals(DimTypesEnum.ENTITY.getNumber())) {
                originalOrg = f.getRowcolMemNum()[i];
            }
        }
        if(CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))){
            Pair<String, String> p = TransMemberUtil
                    .transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()),
                            mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
            mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
            mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
        }
        if (originalOrg != null) {
            mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
        }
        dtfs.saveCellDataTemp(mems, dc, 1);
    }

    /**
     * Builds a copy of each template's member map with lowercased keys, so per-formula writes do
     * not touch _ctx. Keys that differ only in case collapse into one, and whichever is iterated
     * last wins.
     */
    private Map<Long, Map<String, String>> getTmpMemberMap() {
        Map<Long, Map<String, String>> allmap = new HashMap<>(_ctx.getComMemMaps().size());
        for (Map.Entry<Long, Map<String, String>> mp : _ctx.getComMemMaps().entrySet()) {
            Map<String, String> map = new HashMap<>(mp.getValue().size());
            for (Map.Entry<String, String> m : mp.getValue().entrySet()) {
                map.put(m.getKey().toLowerCase(Locale.ENGLISH), m.getValue());
            }
            allmap.put(mp.getKey(), map);
        }
        return allmap;
    }

}
