package kd.fi.bcm.spread.datacollect;
import com.google.common.base.Joiner;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFormulaLogTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import kd.fi.bcm.spread.util.DataCollectUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;

public class OrgDataCollectService {
    private OrgDCContext _ctx;
    private List<AbstractFormula> formulas = new ArrayList<>();
    private Date collectTime;
    private int failacctSum = 0;
    private AtomicInteger successacctSum = new AtomicInteger(0);
    /**
     * Batch threshold for float calculation, also passed on when saving spread data.
     */
    private int dcsize = 10000;
    private Sheet sheet;

    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);
    private long tmpId;
    boolean isNeedFilterMember = false;
    boolean isFilterByOrg = false;
    boolean isXHEpm = true;

    /**
     * If member numbers and row/col dimensions differ in count, the log keeps only the template
     * dimension text and the default ERROR type. Otherwise a ",short:member" pair is appended for
     * each row/col dimension.
     */
    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols, String[] rowcolMemNum, int cellid, char type) {
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        StringBuilder dims = new StringBuilder(getDimensionText(tmpId, this._ctx.getOrg()));
        if (rowcolMemNum.length != rowcols.length) {
            return log;
        }
        for (int i = 0; i < rowcols.length; i++) {
            dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':').append(rowcolMemNum[i]);
        }
        log.set("dims", dims.toString());
        log.set("type", Character.valueOf(type));
        return log;
    }

    private DynamicObject packLog(String formula, String error, long tmpId, int cellid) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set("model", Long.valueOf(this._ctx.getModelId()));
        log.set("collecttime", this.collectTime);
        log.set("collector", this._ctx.getUserId());
        log.set("fy", Long.valueOf(this._ctx.getFyId()));
        log.set("period", Long.valueOf(this._ctx.getPeriodId()));
        log.set("scenario", Long.valueOf(this._ctx.getScenarioId()));
        if (StringUtils.isNotEmpty(error)) {
            // Messages longer than 2000 characters are cut, e.g. a 2500-character error is stored
            // as its first 2000.
            log.set("error", (error.length() > 2000) ? error.substring(0, 2000) : error);
        }
        log.set("datafrom", formula);
        log.set("template", Long.valueOf(tmpId));
        log.set("org", Long.valueOf(this._ctx.getBaseOrgId()));
        log.set("cellid", Integer.valueOf(cellid));
        // Defaults to ERROR; getLog overrides the type only when the dimensions could be paired.
        log.set("type", Character.valueOf(DataCollectLogEnum.ERROR.index));
        log.set("logtype", InvFormulaLogTypeEnum.ReoprtFormulaLog.getLogType());
        return log;
    }


    /**
     * Only formulas without a message are saved. A save failure does not propagate; it becomes the
     * formula's message, so the formula can be logged as failed.
     */
    private void saveOneSpread(AbstractFormula f) {
        try {
            if (StringUtils.isEmpty(f.getMsg())) {
                DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getResult(), f.getOrgMemberNum(), this._ctx, this.dcsize);
            }
        } catch (Exception e) {
            f.setMsg(ResManager.loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-business", new Object[0]));
        }
    }

    /**
     * All logs are written in one save, using the type of the first log. Every formula passed in
     * counts as failed.
     */
    public void saveLog(List<AbstractFormula> formulas) {
        if (CollectionUtils.isEmpty(formulas))
            return;
        List<DynamicObject> logs = new ArrayList<>(16);
        formulas.forEach(f -> logs.add(getLog(f)));
        if (!logs.isEmpty()) {
            BusinessDataWriter.save(((DynamicObject)logs.get(0)).getDynamicObjectType(),
                    logs.toArray());
        }
        this.failacctSum += formulas.size();
    }

    /**
     * Same as saveLog, but these formulas do not count toward failacctSum.
     */
    public void saveUnCountLog(List<AbstractFormula> formulas) {
        if (CollectionUtils.isEmpty(formulas))
            return;
        List<DynamicObject> logs = new ArrayList<>(16);
        formulas.forEach(f -> logs.add(getUnCountLog(f)));
        if (!logs.isEmpty()) {
            BusinessDataWriter.save(((DynamicObject)logs.get(0)).getDynamicObjectType(),
                    logs.toArray());
        }
    }

    public int getFailacctSum() {
        return this.failacctSum;
    }

    public int getSuccessacctSum() {
        return this.successacctSum.get();
    }

    public List<AbstractFormula> getFormulas() {
        return this.formulas;
    }


    /**
     * Buffers formulas and calculates them in chunks of at least dcsize. The owner must call run()
     * once at the end, because anything under the threshold is only calculated then.
     */
    protected class BatchFormulaList {
        private List<AbstractFormula> acctFloatList = new ArrayList<>();
        private long tmp;
        private int accountreclass;
        private String currency;
        private Sheet sheet;

        int size() {
            return this.acctFloatList.size();
        }

        BatchFormulaList(long tmp, int accountreclass, String currency, Sheet sheet) {
            this.tmp = tmp;
            this.accountreclass = accountreclass;
            this.currency = currency;
            this.sheet = sheet;
        }

        void add(AbstractFormula formula) {
            this.acctFloatList.add(formula);
            checkAndRun();
        }

        void addAll(Collection<? extends AbstractFormula> c) {
            this.acctFloatList.addAll(c);
            checkAndRun();
        }

        // calculates the pending formulas once the batch size is reached
        private void checkAndRun() {
            // A single addAll can push the batch well past dcsize before this check runs, so one
            // calculation may cover more than dcsize formulas. For example, 9000 pending plus an
            // addAll of 5000 calculates all 14000 at once.
            if (this.acctFloatList.size() >= dcsize)
                run();
        }

        private void run() {
            if (!this.acctFloatList.isEmpty()) {
                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin calculateOtherFormula", _ctx.getOrg(), tmpId));
                calculateOtherFormula(this.tmp, this.accountreclass, this.acctFloatList, this.currency, this.sheet);
                LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateOtherFormula", _ctx.getOrg(), tmpId));
                // The list is cleared only after the calculation, so the next batch starts empty.
                // Calling run() again on an empty list does nothing, so flushing twice is
                // harmless.
                this.acctFloatList.clear();
            }
        }
    }


    /**
     * Expands only when exactly one float dimension is given; otherwise nothing is added. Each
     * member replaces every '@' both in the formula text and in the member key, giving one formula
     * per member.
     */
    public static void analyNotAcctFormula(BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs) {
        if (dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    String datafrom = formula.getFormulaStr();
                    datafrom = datafrom.replaceAll("@", floatMember);
                    String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
                    membkey = membkey.replaceAll("@", floatMember);
                    AbstractFormula dy = getFloatFormula(formula, datafrom, membkey);
                    acctFloatList.add(dy);
                }
            }
        }
    }


    /**
     * Recursively expands parameterised float formulas across dims, where layer is the index into
     * dims. Each level fills one dimension, and only the last level hands formulas to the batch.
     * With two dims of 3 and 4 members, this yields 12 formulas. A dimension with no usable
     * parameter stops that branch and only logs an error.
     */
    public static void analyParamFloatFormula(List<String> dims, Map<String, Set<String>> dim2mems, Map<String, List<String>> dim2params, AbstractFormula formula, int layer, BatchFormulaList resultFormulas, List<AbstractFormula> logs) {
        int dimSize = dims.size();
        if (layer == dimSize)
            return;
        String formulaStr = formula.getFormulaStr();
        String dim = dims.get(layer);
        List<String> params = dim2params.get(dim);
        int paramIndex = getParamIndex(formula, logs, formulaStr, params);
        if (paramIndex == -1)
            return;
        String param = params.get(paramIndex);
        // The pipe is escaped because the text is used as a regex; only "param|@" is replaced, not
        // other '@' in the formula.
        String regex = param + "\\|@";
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> rowcols = Arrays.asList(formula.getRowcols());
        int index = rowcols.indexOf(dim);
        int layerIndex = dimSize - 1;
        for (String mem : dim2mems.get(dim)) {
            String tmpFormula = formulaStr.replaceAll(regex, param + "|" + mem);
            String[] cloneRowColMem = (String[])rowcolMemNum.clone();
            cloneRowColMem[index] = mem;
            AbstractFormula newFormula = getFloatFormula(formula, tmpFormula, cloneRowColMem);
            if (layer == layerIndex) {
                resultFormulas.add(newFormula);
                continue;
            }
            analyParamFloatFormula(dims, dim2mems, dim2params, newFormula, layer + 1, resultFormulas, logs);
        }
    }

    /**
     * Returns the first parameter whose "param|@" occurs in the formula. Otherwise it logs an
     * error and returns -1. No parameters, or an '@' with no matching parameter, both report a
     * missing dimension mapping. A formula without '@' reports a missing parameter mapping.
     */
    private static int getParamIndex(AbstractFormula formula, List<AbstractFormula> logs, String formulaStr, List<String> params) {
        if (CollectionUtils.isEmpty(params))
            return returnErrorIndex(formula, logs,
                    ResManager.loadKDString("参数缺少维度映射。", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (formulaStr.contains(param + "|@"))
                return i;
        }
        if (formulaStr.contains("@"))
            return returnErrorIndex(formula, logs,
                    ResManager.loadKDString("参数缺少维度映射。", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        return returnErrorIndex(formula, logs,
                ResManager.loadKDString("维度缺少参数映射。", "OrgDataCollectService_16", "fi-bcm-business", new Object[0]));
    }


    /**
     * The -1 tells the caller to abandon this branch; the error formula is kept in logs.
     */
    private static int returnErrorIndex(AbstractFormula formula, List<AbstractFormula> logs, String msg) {
        AbstractFormula logDy = genFormulaLog(formula, formula.getFormulaStr(), msg);
        logs.add(logDy);
        return -1;
    }


    /**
     * The member key is split back on '|'. Positions line up with rowcols only if no member number
     * contains '|'.
     */
    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String membkey) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(membkey.split("\\|"));
        return formulaModel;
    }


    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String[] cloneRowColMem) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(cloneRowColMem);
        return formulaModel;
    }

    /**
     * Re-parses the substituted text with the base formula's parameters and copies the template,
     * org, rowcols, cell and auto-convert settings. Member numbers are set by the callers.
     */
    private static AbstractFormula genFormula(AbstractFormula baseFormula, String datafrom) {
        AbstractFormula formulaModel = ParseFormula.parse(datafrom, baseFormula.getParams(), new AccountCheckParser());
        formulaModel.setTempleId(baseFormula.getTempleId());
        formulaModel.setOrgMemberId(baseFormula.getOrgMemberId());
        formulaModel.setOrgMemberNum(baseFormula.getOrgMemberNum());
        formulaModel.setRowcols(baseFormula.getRowcols());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setAutoConvent(baseFormula.getAutoConvent());
        return formulaModel;
    }

    /**
     * Splits the formulas into old-style float formulas, new batch-account formulas and the rest,
     * then calculates them. It returns error logs as p1 and tip logs as p2.
     */
    private Pair<List<AbstractFormula>, List<AbstractFormula>> anayFloatAndCaculateFormula(final long tmp, final int accountreclass,
                                                                                           Collection<AbstractFormula> allformulas, final String currency,
                                                                                           final Sheet sheet, Map<String, Long> filterDimSetting) {
        LOGGER.debug(String.format("bcm_calculateByTemplate %s entity's template %s: begin anayFloatAndCaculateFormula", this._ctx.getOrg(), tmp));
        List<AbstractFormula> allFloatFormulas = new ArrayList<>(allformulas);
        List<AbstractFormula> formulaByoldVersion = new ArrayList<>(16);
        List<AbstractFormula> formulaByNewBatchAcct = new ArrayList<>(16);


        DimensionMapModel dimensionMapModel = new DimensionMapModel(this._ctx.getModelId());
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
        final HashMap<String, Integer> formulaArea2AutoConvent = new HashMap<>(16);


        allformulas.forEach(f -> {
            String floatarea = f.getFloatarea();

            if (StringUtils.isNotEmpty(floatarea)) {
                final BasePointInfo base = null;
                PositionInfo position = null;
                // Only float-area formulas containing '@' are grouped; all others stay in
                // allFloatFormulas.
                if (f.getFormulaStr().contains("@")) {
                    setMyCompanyAutoConvent2formula(formulaArea2AutoConvent, f, floatarea, base, position);

                    groupFloatFormula(formulaByoldVersion, allFloatFormulas, formulaByNewBatchAcct, f);
                }
            }
        });


        CommonParam commonParam = new CommonParam();
        String year = "";
        String org1 = this._ctx.getOrg();
        String cube = MemberReader.findModelNumberById(this._ctx.getModelId());


        commonParam.setCube(cube);
        if (this.isNeedFilterMember) {
            // The whole parameter setup is in one try block. A failure at any step leaves the
            // later fields of commonParam unset, and collection continues.
            try {
                String fyNum = this._ctx.getFyNum();


                // The first two characters of the year number are dropped, and the rest must parse
                // as an integer.
                year = fyNum.substring(2);
                commonParam.setComFy(Integer.parseInt(year));

                String periodNum = this._ctx.getPeriodNum();
                if (PeriodUtils.isStandardPeriod(periodNum)) {
                    // Quarter and half-year periods use the expmonth of the period member rather
                    // than a converted number.
                    if (periodNum.contains("Q_Q") || periodNum.contains("HF"))



                    {
                        QFilter modelFilter = new QFilter("model", "=", this._ctx.getModelId());
                        QFilter periodnumberFilter = new QFilter("number", "=", periodNum);
                        DynamicObject periodObj = QueryServiceHelper.queryOne("bcm_periodmembertree", "expmonth, effmonth", new QFilter[] {periodnumberFilter, modelFilter});
                        commonParam.setComPeriod(periodObj.getString("expmonth"));
                    } else {
                        commonParam.setComPeriod(PeriodUtils.trans2IntPeriod(periodNum).toString());
                    }
                } else if (NumberUtils.isNumber(periodNum)) {
                    try {
                        // Normalises numeric periods, e.g. "03" becomes "3". A value too large for
                        // an int is kept as it is.
                        int periodInt = Integer.parseInt(periodNum);
                        commonParam.setComPeriod(String.valueOf(periodInt));
                    } catch (Exception e) {
                        commonParam.setComPeriod(periodNum);
                    }
                } else {
                    commonParam.setComPeriod(periodNum);
                }

                String oriPeriod = this._ctx.getPeriodNum();
                Map<String, String> dimMemMapByNum4Period = DataCollectUtils.getDimMemMapByNum(this._ctx.getModelId(), Collections.singletonList(oriPeriod), "Period");
                // A mapped period replaces the current one and clears the scope. A mapping of the
                // form "a,b" instead sets a two-period scope and the adjust flag. Mappings with
                // more than two parts leave the period unchanged.
                if (!oriPeriod.equals(dimMemMapByNum4Period.get(oriPeriod))) {
                    String replacePeriod = dimMemMapByNum4Period.get(oriPeriod);
                    if (!replacePeriod.contains(",")) {
                        commonParam.setComPeriod(replacePeriod);
                        commonParam.setScopePeriods(null);
                    } else {
                        String[] periods = replacePeriod.split(",");
                        if (periods.length == 2) {
                            commonParam.setScopePeriods(Arrays.asList(new String[] {periods[0], periods[1]}));
                            commonParam.setAdjustPeriod(true);
                        }
                    }
                }
                Long orgId = MemberReader.findEntityMemberByNum(cube, org1).getId();
                String accountBookType = SpecialCalLogic.getAccountBookType(orgId);
                commonParam.setBookTypeNumber(accountBookType);

                Map<String, String> dimMemMapByNum = DataCollectUtils.getDimMemMapByNum(this._ctx.getModelId(), Collections.singletonList(org1), "Entity");
                commonParam.setOrgNumber(dimMemMapByNum.get(org1));
            } catch (Exception e) {
                logger.error(e);
            }
        }

        Set<String> floatDimNumber = AnalysisFormulaUtil.getFloatDimNumber(tmp);
        Map<String, Map<String, String>> memberMappings = AnalysisFormulaUtil.getMemberMapping(floatDimNumber, this._ctx.getModelId());


        if (formulaByNewBatchAcct.size() > 0) {
            List<AbstractFormula> needFilterFormula = new ArrayList<>(16);
            List<AbstractFormula> notNeedFilterFormula = new ArrayList<>(16);
            if (this.isNeedFilterMember) {
                // Formulas using functions that must not be member-filtered are split off and
                // calculated with the filter flag off, before the filtered ones.
                for (AbstractFormula formula : formulaByNewBatchAcct) {
                    AtomicBoolean containNotFilter = new AtomicBoolean(false);
                    CollectCalculateHelp.functionTypeCheck(formula.getFormulaStr(), containNotFilter, CollectCalculateHelp.containNotNeedFilterMember());
                    if (containNotFilter.get()) {
                        notNeedFilterFormula.add(formula);
                        continue;
                    }
                    needFilterFormula.add(formula);
                }
                if (CollectionUtils.isNotEmpty(notNeedFilterFormula)) {
                    collectFloatCal(tmp, accountreclass, currency, notNeedFilterFormula, glDimToBcmDim, filterDimSetting, commonParam, false, memberMappings);
                }

                if (CollectionUtils.isNotEmpty(needFilterFormula)) {
                    collectFloatCal(tmp, accountreclass, currency, needFilterFormula, glDimToBcmDim, filterDimSetting, commonParam, true, memberMappings);
                }
            } else {
                collectFloatCal(tmp, accountreclass, currency, formulaByNewBatchAcct, glDimToBcmDim, filterDimSetting, commonParam, false, memberMappings);
            }
        }


        BatchFormulaList acctFloatList = new BatchFormulaList(tmp, accountreclass, currency, sheet);

        List<AbstractFormula> logs = new ArrayList<>(16);
        List<AbstractFormula> tipLogs = new ArrayList<>(16);
        // Grouping by float area means the dimension-member map is loaded once per area, not once
        // per formula.
        Map<String, List<AbstractFormula>> formulaByFloatArea = (Map)formulaByoldVersion.stream().collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
        for (Map.Entry<String, List<AbstractFormula>> area2formulas : formulaByFloatArea.entrySet()) {
            String floatArea = area2formulas.getKey();
            Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(tmp, floatArea, filterDimSetting);
            List<AbstractFormula> formulas = area2formulas.getValue();
            for (AbstractFormula formula : formulas) {
                Map<String, List<String>> floatDim2ParamMap = AnalysisFormulaUtil.getFloatDim2ParamMap(this._ctx.getModelId());
                List<List<String>> dimValue = new ArrayList<>();
                Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTips = generateFloatAcctDy(glDimToBcmDim, acctFloatList, formula, dimToMembs, dimValue, floatDim2ParamMap, this.isNeedFilterMember, commonParam, this.isFilterByOrg, memberMappings, this.isXHEpm);

                logs.addAll(errorAndTips.p1);
                tipLogs.addAll(errorAndTips.p2);
            }
        }
        // The formulas left in allFloatFormulas go into the same batch after all expansions. The
        // final run() must come last, because it calculates whatever stayed below dcsize.
        acctFloatList.addAll(allFloatFormulas);
        acctFloatList.run();
        return new Pair(logs, tipLogs);
    }
}
