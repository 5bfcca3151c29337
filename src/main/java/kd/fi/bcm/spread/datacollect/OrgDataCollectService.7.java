package kd.fi.bcm.spread.datacollect;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrgDataCollectService {

    private static final Log log = LogFactory.getLog(OrgDataCollectService.class);
    /**
     * 当前组织采集上下文环境
     **/
    private OrgDCContext _ctx;

    private Map<Long, DynamicObject> reportMap;
    private List<AbstractFormula> formulas = new ArrayList<>();
    /**
     * 单个组织成功采集的金额行次数量
     */
    private AtomicInteger successacctSum = new AtomicInteger(0);


    /**
     * 单次插入数据量
     */
    private int dcsize = 10000;

    private Sheet sheet;
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    private boolean isCalStaging = false;

    boolean iSDistZeroAndNull = false;

    boolean isAutoConventMyCompany = false;

    int INIT_TEN = 10;

    /**
     * 将内存中 sheet 的属性和取值按单元格保存，如果存在错误则填充到日志
     *
     * @param tmp          当前模板
     * @param t            模板模型
     */
    protected Pair<List<DynamicObject>, List<DynamicObject>> collectSheetToSave(Long tmp, TemplateModel t) {
        // Errors and tips are kept apart and returned as the pair's first and second lists.
        List<DynamicObject> logs = new ArrayList<>(INIT_TEN);
        List<DynamicObject> tipLogs = new ArrayList<>(INIT_TEN);
        //获取损益科目科目类型
        Set<String> lossAndCashflowAccountSet =  getLossAndCashflowAccountType(_ctx.getModelId());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        Map<String, DataTypeAcctCacheInfo> cachemap = this._ctx.getCachemap();

        String cube = MemberReader.findModelNumberById(t.getModelId());
        // The table is loaded through ThreadCache, so later calls on the same thread reuse it. As
        // read below, the row is a dimension number, the column a member and the value the member
        // it is associated with.
        Table<String, String,String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        boolean myCompanyInPage = false;
        String  redirectMyCompany = "";
        boolean entityInPage = false;

        // 判断主体是否在不同维中
        List<ViewPointDimensionEntry> viewDimension = t.getViewPointDimensionEntries();
        // The entity counts as "in page" if it appears in the view point, page or page property
        // entries. Any one match is enough, so the later scans are skipped once it is found.
        if (!viewDimension.isEmpty()) {
            for (ViewPointDimensionEntry dimEntry : viewDimension) {
                if (null != dimEntry.getDimension()) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            List<PageDimensionEntry> pageDimension = t.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            for (PageDimPropEntry v : t.getPagePropEntries()){
                Dimension dimension = v.getDimension() ;
                if (dimension != null && DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())){
                    entityInPage = true;
                }
            }
        }
        if(isAutoConventMyCompany){
            if (comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())) {
                myCompanyInPage = true;
                if ("MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()))){
                    // 我的公司关联 主体时，取数到我的公司的单元格要修改为相应的主体 这样子取到的就是原本取到的
                    redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                    // "$ECur" becomes the current org only when the entity is fixed for the whole
                    // sheet. Otherwise it stays "$ECur" and is resolved per cell from the cell's
                    // own entity member.
                    if ("$ECur".equals(redirectMyCompany) && entityInPage ) {//关联的是组织
                        redirectMyCompany = this._ctx.getOrg();
                    }
                    // "$Cur" points back to MyCompany itself, so the member is kept unchanged.
                    if ("$Cur".equals(redirectMyCompany)) {
                        redirectMyCompany = "MyCompany";
                    }
                }
            }
        }
        // The lambda below can only capture effectively final locals, hence these copies.
        boolean finalMyCompanyInPage = myCompanyInPage;
        String finalRedirectMyCompany = redirectMyCompany;
        boolean finalEntityInPage = entityInPage;
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula()) {
                // Only cells with a formula take part. Values without one are neither saved nor
                // counted.
                int cid = cell.getUserObject("cid", 0);
                String formula = cell.getFormula();
                //非浮点型数据则存储
                if (cell.isMdDataDomain() && (!CollectCalculateHelp.isFloatFormula(formula) || (cell.getFormula().toLowerCase().startsWith("v_data") && !cell.getFormula().contains(".@")))) {
                    List<String> rowcols = new ArrayList<>();
                    List<String> rowcolMemNum = new ArrayList<>();
                    cell.getMemberFromUserObject().forEach(m -> {
                        rowcols.add(m.getDimension().getNumber());
                        rowcolMemNum.add(m.getNumber());
                    });
                    String errormsg = checkDimMember(this._ctx.getComMemMaps().get(t.getId()), rowcols, rowcolMemNum, lossAndCashflowAccountSet);
                    //维度存在时才取数
                    if (StringUtils.isNotEmpty(errormsg)) {
                        logs.add(getLog(cell.getFormula(), errormsg, tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid));
                    } else if (cell.getValue() instanceof Exception) {
                        DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp,
                                rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid);
                        collectExceptionLogs(logs, tipLogs, cell, log);
                    } else {
                        Object value = cell.getValue();
                        if(isAutoConventMyCompany ){
                            // mycompany的值也需要在本地还原
                            if (finalMyCompanyInPage && StringUtils.isNotEmpty(finalRedirectMyCompany)) {
                                if (finalEntityInPage ){//关联的是组织
                                    // rowcols and rowcolMemNum stay parallel: index i of
                                    // rowcolMemNum is the member of dimension rowcols[i]. The
                                    // member is appended here and its dimension at the end of this
                                    // block.
                                    rowcolMemNum.add( finalRedirectMyCompany );
                                }
                                else if ("$ECur".equals(finalRedirectMyCompany)){//当"MyCompany"关联的是"$ECur",我的公司为组织导致的循环关联的情况
                                    // This relies on the entity dimension being among the cell's
                                    // row and column dimensions.
                                    int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber() );
                                    rowcolMemNum.add( rowcolMemNum.get(index) );
                                }
                                else {//复杂类型
                                    rowcolMemNum.add( finalRedirectMyCompany );
                                }
                                rowcols.add( DimTypesEnum.MYCOMPANY.getNumber() );
                            }
                            //不在同一维度的处理
                            if(!finalMyCompanyInPage){
                                // If MyCompany is on a row or column with member "MyCompany", it
                                // is replaced in place with its associated member, resolved the
                                // same way as the page case.
                                int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                                if(myCompanyIndex != -1 && "MyCompany".equals(rowcolMemNum.get(myCompanyIndex))) {
                                    String rediectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                                    if ("$ECur".equals(rediectMyCompany) ){//关联的是组织
                                        if(finalEntityInPage) {
                                            rediectMyCompany = this._ctx.getOrg();
                                        }//故其他维度取出来肯定不是动态，所以else到此即可
                                        else {
                                            int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                            rediectMyCompany = rowcolMemNum.get(index);
                                        }
                                    }
                                    if( "$Cur".equals(rediectMyCompany) ){
                                        rediectMyCompany = "MyCompany";
                                    }
                                    rowcolMemNum.set(myCompanyIndex, rediectMyCompany);
                                }
                            }
                        }
                        //非数值的取值需校验单元格数据类型
                        if (cell.getValue() != null && !(cell.getValue() instanceof Number)) {
                            Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
                            // Page members override the cell's own members of the same dimension.
                            // The redirected MyCompany member is then put last so the type lookup
                            // sees the stored member.
                            memberFromUserObjectDimNumbers.putAll(comMemMap);
                            int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                            if(myCompanyIndex != -1) {//防止越界
                                memberFromUserObjectDimNumbers.put(DimTypesEnum.MYCOMPANY.getNumber(), rowcolMemNum.get(myCompanyIndex));
                            }
                            DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers, cachemap);
                            if (DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum) {
                                logs.add(getLog(cell.getFormula(), String.format(ResManager.loadKDString("%s的取值与单元格数据类型不一致。",
                                        "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(),
                                        cell.getRow()), cid));
                                cell.setValue(null);
                                return;
                            }
                        }else if(!this.iSDistZeroAndNull && cell.getValue()!=null && ((Number)cell.getValue()).doubleValue() == 0){
                            value = null;//不区分零值与空值时，值为0按空值入库
                        }
                        //如果模板没有开启分期采集 意味着需要入库
                        if(!this.isCalStaging){
                            // With staging on, the cell is only flagged "csv" here and is saved
                            // later from the file.
                            DataCollectServiceHelper.saveSpreadData(t.getId(), rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), value,
                                    this._ctx.getOrg(), this._ctx, dcsize);
                        }else{
                            //否则做标记，数据存入csv文件再入库
                            cell.setUserObject("csv", true);
                        }
                        // This counts saved and staged cells alike.
                        successacctSum.incrementAndGet();
                    }

                } else if (cell.getValue() instanceof Exception) {
                    DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid);
                    collectExceptionLogs(logs, tipLogs, cell, log);
                    cell.setValue(null);
                } else if (!CollectCalculateHelp.isFloatFormula(formula)) {
                    successacctSum.incrementAndGet();
                }
                // This ensures no Exception value is left in the sheet, including from the branch
                // that logs it.
                if (cell.getValue() instanceof Exception) {
                    cell.setValue(null);
                }
            }
        });
        // The cache may have been filled by the data type lookups, so it is written back to the
        // context.
        this._ctx.setCachemap(cachemap);
        Pair<List<DynamicObject>, List<DynamicObject>> errorAndtips = new Pair<>(logs, tipLogs);
        return errorAndtips;
    }



    /**
     * A NotificationException becomes a tip log. Any other result becomes an error log.
     */
    private void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, AbstractFormula f, Object res) {
        if(res instanceof NotificationException) {
            tipLogs.add(getTipLog(f));
        } else {
            logs.add(getLog(f));
        }
    }

    /**
     * This sets the type on the given log before routing it by the cell's exception kind.
     */
    private static void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, Cell cell, DynamicObject log) {
        if(cell.getValue() instanceof NotificationException) {
            log.set("type", DataCollectLogEnum.TIP.index);
            tipLogs.add(log);
        } else {
            log.set("type", DataCollectLogEnum.ERROR.index);
            logs.add(log);
        }
    }

    private void excuteBizRules(String cur, long tid){
        BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
        logger.debug("Report_Refresh, EIRpt exec start");
        // The ERAdj rules run only if the EIRpt run returned true.
        boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY,tid, BizRuleExecMethodEnum.TEMP_SAVE,eiprtParam);
        logger.debug("Report_Refresh, EIRpt exec end");
        if(bizRuleExcResult) {
            BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
            logger.debug("Report_Refresh, ERAdj exec start");
            BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.RPT_ONLY, tid, BizRuleExecMethodEnum.TEMP_SAVE, eradjParam);
            logger.debug("Report_Refresh, ERAdj exec end");
        }
    }

    /**
     * The parameter fixes entity, year, period, scenario, currency and the given process member
     * for the rule run.
     */
    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
        BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), cur);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), _ctx.getOrg());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFyId(), _ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriodId(), _ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, _ctx.getScenarioId(), _ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(_ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }

    private String getValue(DynamicObject record, TemplateModel t, String field) {
        String value = record.getString(field);
        if (StringUtils.isEmpty(value)) {
            // Only "spreadjson" and "data" fall back to the template. Other fields are returned as
            // read, even if empty.
            if ("spreadjson".equals(field)) {
                value = t.getRptSpreadJson();
            }
            else if ("data".equals(field)) {
                value = t.getRptData();
            }
        }
        return value;
    }

    /**
     * 验证并获取需要计算的台账对象
     */
    private void checkModel(IDNumberTreeNode orgNode, List<Long> tmpids) {
        // Both are set only on the first call. Later calls keep the first template ids and
        // reports.
        if (this._ctx.getAllExcuteTempIds() == null) {
            this._ctx.setAllExcuteTempIds(tmpids);
        }
        if (reportMap == null)
            reportMap = DataCollectServiceHelper.getReports( this._ctx, orgNode.getId(), orgNode.getNumber(), this._ctx.getAllExcuteTempIds());
    }

    private void caculateWithoutTmp() {
        // HashMultimap keeps one copy of equal formulas per org, and the orgs are visited in no
        // fixed order.
        Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
        for (AbstractFormula f : formulas) {
            orgformula.put(f.getOrgMemberNum(), f);
        }
        for (String org : orgformula.keySet()) {
            String cur = null;
            // The currency comes from the entry under key 0 if it exists, otherwise it is null.
            if (this._ctx.getComMemMaps().containsKey(0l)){
                cur = this._ctx.getComMemMaps().get(0l).get(DimTypesEnum.CURRENCY.getNumber());
            }
            calculateOtherFormula(1l, 0, Lists.newArrayList(orgformula.get(org)), cur, null);
        }
    }


    /****
     * 创建报表台账并保存, 状态为编制中
     * @param orgTemplate 前一条组织模板数据
     */
    private DynamicObject getNewReport(long orgId, TemplateModel t, DynamicObject orgTemplate) {

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set("currency", _ctx.getCurrencyId(t.getId()));
        record.set("entity", orgId);
        record.set("model", _ctx.getModelId());
        record.set("template", t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        // The previous org template's data is used when it is non-empty. Otherwise the value goes
        // through getValue, which falls back to the template's report data.
        String data = orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")) ? orgTemplate.getString("data") : getValue(record, t, "data");
        record.set("data", data);

        // The saved instance, not the unsaved record, is cached and returned. reportMap must
        // already be set (see checkModel), and an earlier report for the same template is
        // replaced.
        Object[] save = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        reportMap.put(t.getId(), (DynamicObject) save[0]);
        return (DynamicObject) save[0];
    }

    /****
     * 根据提示对象构建提示日志,
     * @param f 生成台账时，根据公式创建的抽象类
     */
    private DynamicObject getTipLog(AbstractFormula f) {
        DynamicObject log = getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
        log.set("type", DataCollectLogEnum.TIP.index);

        return log;
    }

    private DynamicObject getLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    private DynamicObject getUnCountLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getNotCountMsg(), f.getTempleId(),
                f.getRowcols(), f.getRowcolMemNum(), f.getCellID());
    }

    /**
     * 获取日志对象
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String point, int cellid) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        log.set("dims", point);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }


    /**
     * 获取错误日志对象
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, error, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.ERROR.index);
    }

    /**
     * 获取提示日志对象
     */
    private DynamicObject getTipLog(String formula, String tip, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid) {
        return getLog(formula, tip, tmpId, rowcols, rowcolMemNum, cellid, DataCollectLogEnum.TIP.index);
    }


}
