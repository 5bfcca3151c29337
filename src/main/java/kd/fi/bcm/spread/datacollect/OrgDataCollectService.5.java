package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromNoDimService;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.excel.DimsReq;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

public class OrgDataCollectService {


    /** 上下文 - 私有化 */
    private OrgDCContext _ctx;

    private DataTrace2FromService dtfs;
    private DataTrace2FromNoDimService dtfs_noDim;
    boolean isOpenTrace;
    private SpreadManager spreadManager;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    private boolean isCalStaging = false;

    /**分析维度类型*/
    private static DimTypesEnum[] CHECKDIMTYPES;


    /**
     * 只针对当期和年初计算一级缓存
     */
    private void squeezeDataOfCurrPeriodOrYDT(TemplateModel t ){
        // 表外取数不走此功能

        if (isFromRpt()) {
            return ;
        }
        try {
            Pair<Long, String> squeezeModel = Pair.onePair(_ctx.getModelId(), _ctx.getModelNum());// 模型
            Pair<Long, String> squeezeEntity = Pair.onePair(_ctx.getOrgId(), _ctx.getOrg());// 实体
            Pair<Long, String> squeezeFy = Pair.onePair(_ctx.getFyId(), _ctx.getFyNum());// 财年
            Pair<Long, String> squeezePeriod = Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriodNum());// 期间
            Pair<Long, String> squeezeScenario = Pair.onePair(_ctx.getScenarioId(), _ctx.getScenariodNum());// 场景
            // The currency has no id here, only the EC number.
            Pair<Long, String> squeezeCurrency = Pair.onePair(null, _ctx.getEc()); // 币别暂用EC
            ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(t, squeezeModel, squeezeEntity, squeezeFy, squeezePeriod,
                    squeezeScenario, squeezeCurrency, false);
        } catch (Exception ex) {
            logger.error("公式取数后执行倒挤失败", ex);
        }
    }

    private DynamicObject genTip(Long tmp, String msg) {
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx, msg);
        log.set("template", tmp);
        log.set("org", _ctx.getBaseOrgId());// 基础实体ID
        log.set("type", DataCollectLogEnum.TIP.index);

        return  log;
    }

    private void collectErrorLog(Long tmp, List<DynamicObject> logs, List<DynamicObject> tips, ErrorMsg errorMsg) {
        DynamicObject log = DataCollectServiceHelper.getLog(_ctx, errorMsg.getError());
        log.set("dims", errorMsg.getDims());
        log.set("datafrom", errorMsg.getFormula());
        log.set("template", tmp);
        log.set("org", _ctx.getBaseOrgId());
        log.set("cellid", errorMsg.getCellid());
        // Type 0 marks an error and goes to the error log list with the helper's default type; any
        // other type is kept on the record and goes to the tips list.
        if(errorMsg.getType()!=0){
            log.set("type", errorMsg.getType());
            // 提示页签
            tips.add(log);
        }else{
            // 错误日志
            logs.add(log);
        }
    }


    private String getCurrency(TemplateModel t) {
        String currency = null;
        if(_ctx.getComMemMaps().get(t.getId())!=null) {
            currency = (String) _ctx.getComMemMaps().get(t.getId())
                    .get(DimTypesEnum.CURRENCY.getNumber());
        }

        // 适配“本位”不需要换算的场景
        if (StringUtils.isEmpty(currency) || "EC".equals(currency)) {
            currency = _ctx.getEc();
        }

        // 兼容历史数据 兼容本位币种
        if ("DC".equals(currency)) {

            // Historical "DC" values are turned into a real currency through the org-and-currency
            // lookup with the "EIRpt" process; only the currency half of the result is used.
            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(),
                "EIRpt", "DC", _ctx.getFyId(), _ctx.getPeriodId());
            currency = msg.p2;
        }
        return currency;
    }


    /**
     *  根据过滤区成员生成维度请求（含自定义维度和分析维度）
     * @param currency 币别
     * @param ctx 上下文
     * @return 维度请求
     */
    private DimsReq genDimsReq(String currency,OrgDCContext ctx){
        // The filter area is read from the spread manager field, so it must be loaded before any
        // request is built.
        if(spreadManager == null){
            throw new KDBizException(ResManager.loadKDString("报表模型有问题, 请重新取数。", "OrgDataCollectService_18",
                "fi-bcm-business", new Object[0]));
        }

        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(ctx.getModelId());

        Map<String, String> userDefinedDim2mem = new HashMap<>(16);
        // Only dimensions with a non-empty member in the filter area enter the request; a
        // dimension left blank is absent from the map, not mapped to an empty string.
        for (String userDefineDim : userDefines.keySet()) {
            String userDefineMem = SpreadMemUtil.getMemFromFilter(spreadManager, userDefineDim);
            if (StringUtils.isNotEmpty(userDefineMem)) {
                userDefinedDim2mem.put(userDefineDim, userDefineMem);
            }
        }

        Map<String, String> checkDim2mem = new HashMap<>(16);
        for (DimTypesEnum checkdimtype: CHECKDIMTYPES) {
            String mem = SpreadMemUtil.getMemFromFilter(spreadManager, checkdimtype.getNumber());
            if (StringUtils.isNotEmpty(mem)) {
                checkDim2mem.put(checkdimtype.getNumber(), mem);
            }
        }
        DimsReq dimsReq =  new DimsReq(ctx.getModelId(), ctx.getModelNum(), ctx.getOrgId(), ctx.getOrg(), ctx.getFyId(), ctx.getPeriodId(), ctx.getScenarioId(), currency, userDefinedDim2mem, checkDim2mem);
        String process = SpreadMemUtil.getMemFromFilter(spreadManager, DimTypesEnum.PROCESS.getNumber());
        // Process and audit trail are set only when the filter area names them; otherwise the
        // request keeps its defaults.
        if (StringUtils.isNotEmpty(process)) {
            dimsReq.setProcess(process);
        }
        String audit = SpreadMemUtil.getMemFromFilter(spreadManager, DimTypesEnum.AUDITTRIAL.getNumber());
        if (StringUtils.isNotEmpty(audit)) {
            dimsReq.setAudit(audit);
        }
        return dimsReq;
    }


    private DynamicObject[] queryRecord(Long tmp, String currency) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scene", "=", _ctx.getScenarioId());
        qfBuilder.add("fyear", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        // Currency is matched by number, not id, and only normal reports are loaded.
        qfBuilder.add("currency.number", "=", currency);
        qfBuilder.add("entity", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", tmp);
        qfBuilder.add("reporttype", "=", ReportType.NORMAL.index);

        DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
            "template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qfBuilder.toArray());
        return doc;
    }


    private void deleteDateCollectLog(Long tmp) {
        // Every log of this org and template is removed, whatever the period, scenario or
        // currency.
        QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
        deleteQf.and("template","=",tmp);
        DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
    }

    /**
     * 保存单元格的来源追溯数据，保存后移除单元格上的追溯信息
     */
    private void collectDataTrace(Long tmp, Sheet sheet) {
        // Trace is collected only when tracing is on and this is not a staging calculation;
        // otherwise cells keep their datatrace entries untouched.
        if (isOpenTrace && !isCalStaging) {
            // Caches of relative-to-specific conversions, shared by all cells of this sheet, so
            // each relative member such as "LastYear" or "LastPeriod" is resolved at most once per
            // call.
            HashMap<String, String> periodMap = new HashMap<>(16);
            HashMap<String, String> yearMap = new HashMap<>(16);
            sheet.iteratorCells(cell -> {
                if (cell.getUserObject().containsKey("datatrace")) {
                    if (cell.isMdDataDomain()) {
                        if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
                            DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
                            // A fresh copy of the template's common members for each cell, so one
                            // cell's dimension overrides never reach the next cell or the context.
                            Map<String, String> map = new HashMap<>((Map) _ctx.getComMemMaps().get(tmp));
                            Recorder<String> originalOrg = new Recorder<>(null);
                            cell.getMemberFromUserObject().forEach(m -> {
                                String memb = m.getNumber();
                                map.put(m.getDimension().getNumber(), memb);
                                if (m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                                    originalOrg.setRecord(memb);
                                }
                                if (m.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                                    // 相对财年转换为具体财年
                                    if ("CurrentYear".equals(memb) || "LastYear".equals(memb)) {
                                        String year = memb;
                                        if (yearMap.containsKey(memb)) {
                                            year = yearMap.get(memb);
                                        } else {
                                            // An unresolved relative year falls back to the member
                                            // as written.
                                            year = (String) PeriodUtils.trans2SpecificFy(_ctx.getModelNum(),
                                                    _ctx.getFyNum(), memb).orElse(memb);
                                            yearMap.put(memb, year);
                                        }
                                        map.put(m.getDimension().getNumber(), year);
                                    }
                                } else if (m.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())
                                        && ("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb))) {
                                    // 相对期间转换为具体期间
                                    String period = memb;
                                    if (periodMap.containsKey(memb)) {
                                        period = periodMap.get(memb);
                                    } else {
                                        period = (String) PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(),
                                                _ctx.getPeriodNum(), memb, false).get();
                                        periodMap.put(memb, period);
                                    }
                                    map.put(m.getDimension().getNumber(), period);
                                }
                            });
                            // Org and currency are resolved from the context org together with the
                            // map's process and currency, and both are overwritten here; the
                            // cell's own entity is applied after this so that it wins.
                            Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(),
                                    _ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()),
                                    map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                            map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                            map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                            // 单元格上指定了实体时以单元格实体为准
                            if (originalOrg.getRecord() != null) {
                                map.put(DimTypesEnum.ENTITY.getNumber(), originalOrg.getRecord());
                            }
                            // The trailing 1 is passed the same way in both the multidimensional
                            // and plain-cell paths.
                            dtfs.saveCellDataTemp(map, dc, 1);
                        } else {
                            logger.debug("OrgDataCollectService cell.get(datatrace) class: "
                                    + cell.getUserObject("datatrace").getClass() + " value: "
                                    + cell.getUserObject("datatrace").toString());
                        }
                    } else if (cell.getUserObject("datatrace") instanceof DataTraceFrom) {
                        DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
                        Map<String, String> map = new HashMap<>((Map) _ctx.getComMemMaps().get(tmp));
                        // 非多维区域只保留场景、财年、期间、实体、币别
                        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next().getKey();
                            if (!"Scenario".equals(key) && !"Year".equals(key) && !"Period".equals(key)
                                    && !"Entity".equals(key) && !"Currency".equals(key)) {
                                iterator.remove();
                            }
                        }
                        Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(),
                                _ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()),
                                map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
                        map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                        map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                        // Row, column and template are stored with "r", "c" and "t" prefixes, so
                        // the stored location of row 3, column 5 in template 100 reads r3, c5,
                        // t100.
                        map.put("row", "r" + cell.getRow());
                        map.put("col", "c" + cell.getCol());
                        map.put("tmp", "t" + tmp);
                        dtfs_noDim.saveCellDataTemp(map, dc, 1);
                    }
                    // The entry is removed once handled, whether it was saved, skipped by type or
                    // logged, so a later pass never sees it again.
                    cell.getUserObject().remove("datatrace");
                }
            });
        }
    }

    /**
     * 收集模板中的取数公式
     */
     public void collectFormulas(TemplateModel templateModel) {
        // The pair is an org id and a template id for the org-specific template.
        Pair<Long, Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(_ctx.getModelId(), _ctx.getBaseOrgId(), templateModel.getId());
        long mytempalteOrgId = individuationOrgAndTemplate.p1;
        long mytmpId = individuationOrgAndTemplate.p2;
        DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(templateModel.getModelId(), mytempalteOrgId, mytmpId);

        if (orgTemplate != null) {

            // A local manager, separate from the field that genDimsReq reads.
            SpreadManager spreadManager = null;
            //勾选了新参数，使用新版实体模板，使用原始数据处理
            if (ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate")
                    && StringUtil.isEmptyString(orgTemplate.getString("data"))){
                spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
                SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager, templateModel.getModelId(), mytmpId, mytempalteOrgId, true);
            } else {
                String data = orgTemplate.getString("data");
                if (StringUtils.isEmpty(data)) {
                    throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "OrgDataCollectService_11",
                            "fi-bcm-business", new Object[0]));
                }
                spreadManager = JsonSerializerUtil.toSpreadManager(data);
            }
            // Formulas are taken only from the org template; the integration rules below are not
            // consulted in this branch.
            packFormulas(AnalysisFormulaUtil.getFormulaDyo(spreadManager, templateModel.getId(),
                    _ctx.getCurrency(templateModel.getId()),true));
        } else {
            // 获取模板中需要取数的公式
            Set<String> formulaIds =IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(templateModel.getId()), String.valueOf(_ctx.getModelId()), String.valueOf(_ctx.getBaseOrgId()));

            // The query runs only for a non-empty id set, so no "in" filter with an empty list is
            // issued.
            if(formulaIds.size() > 0){
                QFilter filter = new QFilter("id", "in", formulaIds);
                List<DynamicObject> ruleList = new ArrayList<DynamicObject>(formulaIds.size());
                String fields = "id,datafrom,template,dimkey,membkey,currency,cellid,floatarea";

                ruleList.addAll(QueryServiceHelper.query("bcm_intergration_entity", fields, filter.toArray()));

                packFormulas(ruleList);
            }
            // 获取模板中需要取数的公式 ——带出当前模板单元格
            packFormulas(AnalysisFormulaUtil.getFormulaDyo(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()), templateModel.getId(), _ctx.getCurrency(templateModel.getId()),true));
        }


    }


}
