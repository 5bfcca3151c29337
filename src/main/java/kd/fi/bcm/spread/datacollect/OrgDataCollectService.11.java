package kd.fi.bcm.spread.datacollect;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.AssistValueExistParam;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ObjectUtils;

public class OrgDataCollectService {


    /**
     * Builds a calculation context for one template, reading cell values from this sheet and
     * passing the reference, float and V-data parameters as named properties.
     */
    private CollectCalculateService getCollectCalculateService(long tmp, int accountreclass, String currency,
            RefParamResult refParamResult) {
        ICalContext ctx = getCalCtx(accountreclass, tmp, currency);
        ctx.setExternalDataProvider(new SheetDataProvider(this.sheet));
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        ctx.setProperty("is_calc_collect_float_param", refParamResult.getFloatParam());
        ctx.setProperty("v_data_return_dims", refParamResult.getVDataDims());
        ctx.setProperty("v_data_variable_dims", refParamResult.getInParams());
        ctx.setProperty("v_data_page_dims", refParamResult.getPageDims());
        ctx.setProperty("formulasize", batchCalFormulaSize);
        // Every formula runs through the special account handling before it is calculated.
        ctx.setFormulaHandle(f -> {
            return SpecialCalLogic.dealAccountForAcct(ctx, f);
        });
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        return collectCalculateService;
    }

    /**
     * Expands one ACCT float formula into concrete formulas in acctFloatList, one per member
     * combination that has mapped accounting values. Returns the error logs and the tip logs.
     * dimValue belongs to the caller and is appended to.
     */
    protected Pair<List<AbstractFormula>, List<AbstractFormula>> generateFloatAcctDy(
            Map<String, String> glDimToBcmDim, BatchFormulaList acctFloatList, AbstractFormula formula,
            Map<String, Set<String>> dimToMembs, List<List<String>> dimValue,
            Map<String, List<String>> floatDim2ParamMap, boolean isNeedFilterMember, CommonParam commonParam,
            boolean isFilterByOrg, Map<String, Map<String, String>> memberMappings, boolean isXHEpm) {
        List<AbstractFormula> logs = new ArrayList<>(10);
        List<AbstractFormula> tipLogs = new ArrayList<>(10);
        Pair<List<AbstractFormula>, List<AbstractFormula>> errorAndTip = new Pair<>(logs, tipLogs);
        String acct = formula.getFormulaStr();
        AtomicBoolean isAcct = new AtomicBoolean(false);
        CollectCalculateHelp.functionTypeCheck(acct, isAcct, startsWithAcct());
        // A formula that does not use ACCT is expanded directly only when there is a single float
        // dimension. Otherwise it is rejected unless it contains a parameter float function.
        if (!isAcct.get()) {
            if (dimToMembs.size() == 1) {
                analyNotAcctFormula(acctFloatList, formula, dimToMembs);
                return errorAndTip;
            } else {
                AtomicBoolean isParamFloatFormula = new AtomicBoolean(false);
                CollectCalculateHelp.functionTypeCheck(acct, isParamFloatFormula, containParamFloatFormula());
                if (!isParamFloatFormula.get()) {
                    AbstractFormula logDy = genFormulaLog(formula, acct,
                            ResManager.loadKDString("公式只支持单个浮动。", "OrgDataCollectService_13",
                                    "fi-bcm-business"));
                    logs.add(logDy);
                }
            }
        } else {
            Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
            AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
            List<String> bcmDimSeq = new ArrayList<>();
            Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
            for (String key : pair.p2) {
                if (dimToMembs.get(glDimToBcmDim.get(key)) != null) {
                    List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
                    // Each BCM dimension adds one member list to dimValue, so the cartesian
                    // product does not repeat it. A later GL dimension on the same BCM dimension
                    // is stored in gldim2DimIndex with the index of the first one, and reuses that
                    // column's member.
                    if (!bcmDimSeq.contains(glDimToBcmDim.get(key))) {// 维度只计算一次
                        bcmDimSeq.add(glDimToBcmDim.get(key));
                        dimValue.add(floatMembs);
                    } else {
                        /**
                         * 如果A1科目写为ACCT("p_acct", "KD_add_c,kd_add,KD_add_a", ...)，会存在科目链对应多个核算维度的情况。
                         */
                        gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                    }
                }
            }
            // None of the formula's GL dimensions has float members, so nothing is generated.
            if (dimValue.isEmpty()) {
                return errorAndTip;
            }
            List<List<String>> result = new ArrayList<>();
            // Cartesian product of the float member lists. For example, two dimensions with 2 and
            // 3 members give 6 combinations, each a list aligned with dimValue.
            AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
            List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
            Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
            // Gather every member each GL dimension takes across all combinations. This allows one
            // call to getAssgrpMapValue instead of one per combination. Aliased dimensions take
            // the value at their shared column.
            for (List<String> list : result) {// 笛卡尔积
                for (int i = 0; i < list.size(); i++) {
                    assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
                }
                for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                    for (int i = 0; i < pair.p2.size(); i++) {
                        if (pair.p2.get(i).equals(entry.getKey())) {
                            assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>())
                                    .add(list.get(entry.getValue()));
                        }
                    }
                }
            }

            // 刷新过滤的成员
            Map<String, Set<String>> filterMems4CF = getFilterMems4CF(isNeedFilterMember, commonParam, acct, pair,
                    formula);
            // getFilterMems4CF reports failures through formula.setMsg. Such a formula gets one
            // error log and no generated formulas.
            if (!StringUtil.isEmptyString(formula.getMsg())) {
                AbstractFormula logDy = genFormulaLog(formula, acct, formula.getMsg());
                logs.add(logDy);
                return errorAndTip;
            }

            // 根据核算组合获取核算值
            HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap,
                    null, commonParam.getOrgNumber(), isFilterByOrg, glDimToBcmDim, memberMappings);
            Set<String> glDims = new HashSet<>(16);
            for (List<String> list : result) {
                HashMultimap<String, String> group = HashMultimap.create();
                int dimMemListSize = list.size();
                for (int i = 0; i < dimMemListSize; i++) {
                    String glDim = pair.p2.get(i);
                    // 为每一个维度成员找到对应的核算组合
                    String key = String.join("_#-", glDim, list.get(i));
                    Set<String> filterMems = filterMems4CF.get(glDim);
                    Set<String> vals = orgToAssgrpMap.get(key);
                    for (String val : vals) {
                        // A null filter set means this dimension is not filtered and every value
                        // is accepted. A present but empty set rejects every value.
                        if (filterMems != null) {
                            if (filterMems.contains(val)) {
                                group.put(pair.p1.get(i), String.join("|", glDim, val, list.get(i)));
                            }
                        } else {
                            group.put(pair.p1.get(i), String.join("|", glDim, val, list.get(i)));
                        }
                        // The parameter is marked as covered even when the filter dropped all of
                        // its values.
                        glDims.add(pair.p1.get(i));
                    }
                }
                for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                    for (int i = 0; i < pair.p2.size(); i++) {
                        String glDim = pair.p2.get(i);
                        if (glDim.equals(entry.getKey())) {
                            String s = list.get(entry.getValue());
                            // 为每一个维度成员找到对应的核算组合
                            String key = String.join("_#-", glDim, s);
                            Set<String> vals = orgToAssgrpMap.get(key);
                            Set<String> filterMems = filterMems4CF.get(glDim);
                            for (String val : vals) {
                                if (filterMems != null) {
                                    if (filterMems.contains(val)) {
                                        group.put(pair.p1.get(i), String.join("|", glDim, val, s));
                                    }
                                } else {
                                    group.put(pair.p1.get(i), String.join("|", glDim, val, s));
                                }
                                glDims.add(pair.p1.get(i));
                            }
                        }
                    }
                }
                int groupSize = group.size();
                // Keep a combination only when it gathered at least as many values as it has
                // members. The test counts entries, not dimensions, so one dimension with several
                // mapped values can make up for another with none.
                if (groupSize > 0 && groupSize >= dimMemListSize) {
                    replaces.add(group);
                }
            }
            // Release the combinations; only the replacement groups are still needed.
            result.clear();
            // Formulas are generated only when every parameter in p1 got at least one accounting
            // value. Otherwise the method returns with no formulas and no logs, and that case is
            // not reported.
            if (pair.p1.size() == glDims.size()) {
                for (String s : pair.p1) {
                    if (!glDims.contains(s)) {
                        return errorAndTip;
                    }
                }
                // 所有的参与核算的维度都有对应的实际科目
                String dimkey = Joiner.on("|").join(formula.getRowcols());
                String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
                for (HashMultimap<String, String> replace : replaces) {
                    String tipMsg = "";
                    // Split again for each combination, so every one starts from the original "@"
                    // placeholders and not from the previous combination's replacements.
                    String[] dims = dimkey.split("\\|");
                    String[] mems = membkey.split("\\|");
                    String datafrom = formula.getFormulaStr();
                    String notAcctFloatMem = " ";
                    for (Map.Entry<String, String> entry : replace.entries()) {
                        String[] params = entry.getValue().split("\\|");
                        for (int i = 0; i < mems.length; i++) {
                            // "@" marks the floating row or column member. It takes the member of
                            // the GL dimension that maps to this position's BCM dimension.
                            if ("@".equals(mems[i])) {
                                for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
                                    if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                        String param = params[2];
                                        notAcctFloatMem = params[2];
                                        mems[i] = param;
                                    }
                                }
                            }
                        }
                        // Join all values of the same GL dimension under this parameter. For
                        // example, "dim|v1" plus v2 gives "dim|v1,v2", and the tip then lists the
                        // extra values.
                        StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                        List<String> glMems = new ArrayList<>(5);
                        for (String v : replace.get(entry.getKey())) {
                            String[] subparams = v.split("\\|");
                            if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
                                astMembStr.append(",");
                                astMembStr.append(subparams[1]);
                                glMems.add(subparams[1]);
                            }
                        }
                        if (!glMems.isEmpty()) {
                            glMems.add(params[2]);
                            tipMsg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。",
                                    "OrgDataCollectService_12", "fi-bcm-business"), params[2],
                                    String.join(",", glMems));
                        }
                        // Replace the parameter reference "|param" in the formula with the GL
                        // dimension and its joined values.
                        datafrom = datafrom.replace("|" + entry.getKey(), "|" + astMembStr);
                    }
                    // Any "@" still in the text takes the last mapped float member. If none was
                    // mapped, it stays " ", and the formula is skipped below.
                    if (isXHEpm && datafrom.contains("@")) {
                        datafrom = datafrom.replace("@", notAcctFloatMem);
                    }
                    String memberkey = String.join("|", mems);
                    if (StringUtils.isNotEmpty(memberkey)) {
                        memberkey = memberkey + "|";
                    }
                    // The tip goes on a separate copy. The formula itself is still added.
                    if (StringUtils.isNotEmpty(tipMsg)) {
                        AbstractFormula logDy = getFloatFormula(formula, datafrom, memberkey);
                        logDy.setMsg(tipMsg);
                        tipLogs.add(logDy);
                    }
                    AbstractFormula dy = getFloatFormula(formula, datafrom, memberkey);
                    if (isXHEpm && dy.getFormulaStr().contains("@")) {
                        continue;
                    }
                    acctFloatList.add(dy);
                }
            }
            replaces.clear();
        }
        return errorAndTip;
    }

    /**
     * acctcf(org,note,"Ha@CARDAC_CF","credit|right",year,period,"sum")
     * 根据收集参数和公式生成过滤的成员
     * 
     * @param isNeedFilterMember
     * @param commonParam
     * @param acct
     * @param pair
     * @param formula
     * @return Map<String, Set < String>>
     */
    protected static Map<String, Set<String>> getFilterMems4CF(boolean isNeedFilterMember, CommonParam commonParam,
            String acct, Pair<List<String>, List<String>> pair, AbstractFormula formula) {
        // An empty result means no filtering. It stays empty when filtering is off, or when the
        // formula contains a function that turns it off.
        Map<String, Set<String>> filterGlDim2Mems = new HashMap<>(16);
        if (isNeedFilterMember) {
            Map<String, AssistValueExistParam> groupFilterParams = new HashMap<>(16);
            AtomicBoolean containNotFilter = new AtomicBoolean(false);
            CollectCalculateHelp.functionTypeCheck(acct, containNotFilter,
                    CollectCalculateHelp.containNotNeedFilterMember());
            if (!containNotFilter.get()) {
                try {
                    Expression expression = AnalysisFormulaUtil.parseExpression(acct);
                    AnalysisFormulaUtil.handleExpression(expression, e1 -> {
                        FunctionExpr functionExpr = (FunctionExpr) e1;
                        String funcionName = functionExpr.getFuncionName().toLowerCase();
                        Set<String> needFilterMemberFormulaNums = DataCollectUtil.getNeedFilterMemberFormulaNums();
                        // Only acctcf calls whose third argument (quotes removed) contains "|@"
                        // take part in filtering.
                        if ("acctcf".equals(funcionName) && needFilterMemberFormulaNums.contains(funcionName)
                                && functionExpr.getParameters().get(2).toString().replaceAll("\"", "").contains("|@")) {
                            String org1 = commonParam.getOrgNumber();
                            String book = commonParam.getBookTypeNumber();
                            String cfNum = null;
                            String year = null;
                            String period = null;
                            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                                Object paramObj = functionExpr.getParameters().get(i);
                                if (paramObj != null) {
                                    // 由于这里可能会返回PeriodExpr，这样参数没有逛号
                                    String param = paramObj.toString();
                                    // String literals give their unquoted value. Other expressions
                                    // use toString.
                                    if (paramObj instanceof StringExpr) {
                                        param = ((StringExpr) paramObj).getValue();
                                    }
                                    // An organization argument switches the book to that
                                    // organization's account book type, when it has one. An
                                    // explicit book argument at index 1 is read later and wins.
                                    if (i == 0 && !StringUtils.isBlank(param)) {
                                        org1 = param;
                                        Long orgId = MemberReader.findEntityMemberByNum(commonParam.getCube(), param).getId();
                                        // 参加公式财务组织节点需要切换成参加公式核算组织才能取值
                                        String accountBookType = SpecialCalLogic.getAccountBookType(orgId);
                                        if (!StringUtil.isEmptyString(accountBookType)) {
                                            book = accountBookType;
                                        }
                                    }
                                    // 核算账簿上下文
                                    if (i == 1 && !StringUtils.isBlank(param)) {
                                        book = param;
                                    }
                                    // 仅获取带有“@”的参数
                                    if (i == 2 && param.contains("@")) {
                                        String[] split = param.split("\\|");
                                        if (split.length > 1) {
                                            cfNum = split[0];
                                        }

                                    }
                                    // A year of "0" is ignored, so the year stays null.
                                    if (i == 4 && !"0".equals(param)) {
                                        year = param;
                                    }
                                    if (i == 5 && !StringUtils.isBlank(param)) {
                                        period = param;
                                    }
                                }
                            }
                            // Calls with the same book, year and period share one request and
                            // collect their orgs and cash flow numbers. Java turns null parts into
                            // "null", for example "BnullP".
                            String key = book + year + period;
                            AssistValueExistParam assistValueExistParam = groupFilterParams.get(key);
                            if (assistValueExistParam == null) {
                                try {
                                    assistValueExistParam = new AssistValueExistParam();
                                    /**
                                     * 根据流量表按组织、账簿类型、年、期间生成过滤成员参数
                                     */
                                    BeanUtils.copyProperties(assistValueExistParam, commonParam);
                                    assistValueExistParam.addOrg(org1);
                                    assistValueExistParam.setBookTypeNumber(book);
                                    assistValueExistParam.addCfNum(cfNum);
                                    assistValueExistParam.setYearNumber(year);
                                    assistValueExistParam.setPeriodNumber(period);
                                    groupFilterParams.put(key, assistValueExistParam);
                                } catch (Exception ex) {
                                    throw new RuntimeException(ex);
                                }
                            } else {
                                assistValueExistParam.addOrg(org1);
                                assistValueExistParam.addCfNum(cfNum);
                            }
                        }
                    });
                    if (!groupFilterParams.isEmpty()) {
                        // The same parameter object is reused for each GL dimension. Its assist
                        // number is overwritten and then serialized, and that JSON forms the cache
                        // key.
                        for (Map.Entry<String, AssistValueExistParam> entry : groupFilterParams.entrySet()) {
                            for (String glDim : pair.p2) {
                                AssistValueExistParam value = entry.getValue();
                                value.setAssistNumber(glDim);
                                String paramStr = JSONUtils.toString(value);
                                Pair<Object, Object> glMemsPair = (Pair<Object, Object>) GlobalCacheServiceHelper
                                        .getOrLoadNodeFixKey("acctcf" + paramStr, () -> {
                                            Map<String, Object> result = FormulaDispatchServiceHelper
                                                    .dispatchFilterMember2MService("acctcf", paramStr);
                                            // A "t" of 0 means success, with the member list in
                                            // "v". Any other value returns the code and message
                                            // instead of members.
                                            Object t = result.get("t");
                                            if (ObjectUtils.equals(t, 0)) {
                                                Set<String> members = new HashSet<>(16);
                                                Object v = result.get("v");
                                                if (v instanceof List) {
                                                    members.addAll((List<String>) v);
                                                }
                                                return new Pair<>(0, members);
                                            }
                                            Object msg = result.get("v");
                                            logger.error("filterMember error" + (msg != null ? msg.toString() : ""));
                                            return new Pair<>(t, msg);
                                        });
                                // Members are unioned per GL dimension across all groups. On a
                                // failure the message is set and the loop goes on, so the last
                                // failure's message is kept.
                                if (ObjectUtils.equals(glMemsPair.p1, 0)) {
                                    filterGlDim2Mems.computeIfAbsent(glDim, k -> new HashSet<>(16))
                                            .addAll((Set<String>) glMemsPair.p2);
                                } else {
                                    String msg = String.format(ResManager.loadKDString("公式不支持浮动过滤模式，总账错误码：%1$s %2$s。",
                                            "OrgDataCollectService_21", "fi-bcm-business"),
                                            glMemsPair.p1, glMemsPair.p2);
                                    formula.setMsg(msg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(ThrowableHelper.toString(e));
                    String msg = String.format(ResManager.loadKDString("公式不支持浮动过滤模式，解析错误%s。",
                            "OrgDataCollectService_22", "fi-bcm-business"), e);
                    formula.setMsg(msg);
                }
            }
        }
        return filterGlDim2Mems;
    }

    /**
     * Copies the formula with the given text and an empty member key, then attaches the message.
     */
    private static AbstractFormula genFormulaLog(AbstractFormula formula, String acct, String msg) {
        AbstractFormula logDy = getFloatFormula(formula, acct, "");
        logDy.setMsg(msg);
        return logDy;
    }

    private Sheet sheet;

    private List<Long> sortTempids;

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    private Map<String, Integer> batchCalFormulaSize;

    /**
     * Computed lazily: sortTmp is called only while the field is null.
     */
    private List<Long> getSortTempids() {
        if (sortTempids == null) {
            sortTmp();
        }
        return sortTempids;
    }

}
