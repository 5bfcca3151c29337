/*
 * Turns batches of spreadsheet collection formulas into reference parameters and pack keys for
 * batch data collection. packRefParam and packRefParam4filter read the template's floating-area
 * members and each formula's general-ledger dimensions, map those to BCM dimensions through
 * glDimToBcmDim and optional member mappings, and fill a RefParamResult. packRefParam4filter first
 * narrows the members through getFilterMembers and getFilterMems, which call a remote filter
 * service and cache each answer globally. batchPackKeys later takes the per-child-formula results,
 * translates the returned GL members back through the glMem2BcmMems multimap built by
 * collectRefParamResult, and emits one PackKey per distinct member list. Most problems are
 * recorded with formula.setMsg and do not stop the batch; a result whose dimension count does not
 * match throws KDBizException.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.AssistValueExistParam;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.datacollect.model.GlFormulaFilterParam;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * Stateless holder of static helpers; the only shared state is the set of function numbers loaded
 * once at class initialisation and then only read.
 */
public class CollectCalculateHelp {

    /**
     * Shared logger; most helpers below log exceptions here and record a message on the formula
     * instead of rethrowing.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CollectCalculateHelp.class);

    /**
     * General-ledger function numbers, loaded once; isFloatFormula(FunctionExpr) uses membership
     * to decide whether only the third parameter is checked for a floating marker.
     */
    public static final Set<String> glFormulas = DataCollectUtil.getGLFormulaNums();

    /**
     * Function numbers allowed in batch calculation; canBatchCal and isNotBatchCalFormula compare
     * lower-cased function names against it.
     */
    public static final Set<String> batchSupportFormulas = DataCollectUtil.getCanBatchFormulaNums();

    /**
     * Extra in-table functions that may also run in batch, kept beside the ledger set so
     * excuteCanBatchCal can accept either.
     */
    public static final Set<String> batchSupportFormulas4bcm = new HashSet<>(16);

    static {
        // Stored lower-case because every lookup lower-cases the function name with Locale.ENGLISH
        // first.
        batchSupportFormulas4bcm.add("v_data");
    }

    /**
     * Single-digit periods that genlFormulaFilterMemberParam pads with a leading zero, e.g. "3"
     * becomes "03"; "03" and "10" are not in the list, so they stay unchanged.
     */
    public static final List<String> ONE2NINE = Arrays.asList(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9"});

    /**
     * Builds reference parameters for a batch that shares the first formula's template and
     * floating area. V_DATA formulas reuse the floating members directly; other formulas are
     * parsed into floating parameters and GL dimensions, each GL dimension is resolved to the
     * members of its mapped BCM floating dimension, and collectRefParamResult converts those into
     * GL members and the GL-to-BCM member multimap.
     */
    public static RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim, Table<String, String, String> param2BcmDim, Map<String, Long> filterDimSetting, String org,
        boolean isFilterByOrg, Map<String, Map<String, String>> memberMappings) {
        // An empty batch yields a result with nothing set, so callers must handle absent maps.
        RefParamResult refParamResult = new RefParamResult();
        if (CollectionUtil.isEmpty(batchCalList)) {
            return refParamResult;
        }
        // 浮动维的浮动公式
        Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(batchCalList.get(0).getTempleId(), batchCalList.get(0).getFloatarea(), filterDimSetting);
        // Deduplicates by the ordered list of GL dimensions: only the first formula with a given
        // list calls collectRefParamResult, e.g. two formulas both over [d1, d2] trigger it once,
        // while [d2, d1] counts as a new list.
        Set<List<String>> isSameGDim = new HashSet<>(10);
        for (AbstractFormula formula : batchCalList) {
            // The check is case-sensitive and includes the leading "=", so only formulas stored
            // exactly with this prefix take the in-table path.
            if (formula.getFormulaStr().startsWith("=V_DATA")) {
                //表内公式直接使用浮动维成员作为引用参数
                refParamResult.setRefParam(dimToMembs);
                // Keeps the formula's row/column dimensions that are floating dimensions, in
                // row/column order; these are the dimensions V_DATA results vary on.
                List<String> dims = new ArrayList<>(10);
                for (String dim : formula.getRowcols()) {
                    if (dimToMembs.containsKey(dim)) {
                        dims.add(dim);
                    }
                }
                refParamResult.setVDataDims(dims);

                // For account-judge formulas the input parameters and the formula's own row/column
                // members are merged into one variable map.
                if (formula instanceof AcctJudgeFormula) {
                    //保存公式的目标维度信息.
                    Map<String, String> varDimMap = new HashMap<>(16);
                    for (Entry<String, Object> entry : ((AcctJudgeFormula)formula).getInParams().entrySet()) {
                        varDimMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }

                    // index walks getRowcols and getRowcolMemNum in parallel, so both arrays must
                    // be the same length; row keys are lower-cased and overwrite a parameter with
                    // the same name.
                    int index = 0;
                    for (String row : formula.getRowcols()) {
                        //这里可能会与参数的key重复,覆盖
                        varDimMap.put(row.toLowerCase(), formula.getRowcolMemNum()[index]);
                        index++;
                    }
                    refParamResult.setInParams(varDimMap);
                }

                // V_DATA formulas skip all GL parsing; a later non-V_DATA formula in the same
                // batch calls setRefParam again through collectRefParamResult.
                continue;
            }

            // p1 maps each floating function number to its parameter names and p2 lists the GL
            // dimensions the formula references; the result is cached per formula string.
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            // When neither part parsed, the formula is flagged and skipped while the rest of the
            // batch continues.
            if (pair.p2.isEmpty() && pair.p1.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            // 浮动参数成员
            Map<String, Set<String>> floatParam = collectFloatParamMems(param2BcmDim, dimToMembs, formula, pair, memberMappings);
            // setFloatParam is called for each parsed formula, so what remains is the map from the
            // last such formula.
            refParamResult.setFloatParam(floatParam);
            Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(10);

            // HashSet.add returns false for a list already seen, which is what skips repeated
            // dimension lists.
            if (isSameGDim.add(pair.p2)) {
                for (String glDim : pair.p2) {
                    // A GL dimension without a mapping, or whose mapped BCM dimension is not
                    // floating, flags the formula and stops the loop; the partly filled
                    // glDimToBcmMembs is then not used because a message is now set.
                    if (!dimToMembs.containsKey(glDimToBcmDim.get(glDim))) {
                        String msg = String.format(ResManager.loadKDString("公式中的“%s”缺少维度映射，请检查公式取数的维度映射配置。", "CollectCalculateHelp_1",
                            "fi-bcm-business", new Object[0]), glDim);
                        formula.setMsg(msg);
                        break;
                    }

                    glDimToBcmMembs.put(glDim, dimToMembs.get(glDimToBcmDim.get(glDim)));
                }

                // A message set earlier by collectFloatParamMems also blocks this step, so only
                // fully mapped formulas contribute members.
                if (formula.getMsg() == null) {
                    collectRefParamResult(glDimToBcmMembs, glDimToBcmDim, refParamResult, org, isFilterByOrg, memberMappings);
                }
            }
        }
        return refParamResult;
    }

    /**
     * Variant that first narrows floating members through the remote filter service. For each
     * valid formula it collects filter requests and GL dimensions, asks getFilterMembers for
     * existing members, keeps only those that are also floating members (after any member mapping,
     * and adding partners' internal companies), then runs collectRefParamResult. Every GL
     * dimension referenced by a valid formula ends with at least an empty set.
     */
    public static RefParamResult packRefParam4filter(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim, Map<String, Long> filterDimSetting, CommonParam commonParam, boolean isFilterByOrg, Map<String, Map<String, String>> memberMappings,Map<String, Integer> batchCalFormulaSize) {
        RefParamResult refParamResult = new RefParamResult();

        if (CollectionUtil.isEmpty(batchCalList)) {
            return refParamResult;
        }

        // allGlFormulaFilterParams gathers the filter requests of all formulas so the service is
        // called per chunk rather than per formula; allGlDims is the union of the GL dimensions
        // referenced.
        List<CommonParam> allGlFormulaFilterParams = new ArrayList<>(16);
        Set<String> allGlDims = new HashSet<>(16);

        // 浮动维的浮动公式
        Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(batchCalList.get(0).getTempleId(), batchCalList.get(0).getFloatarea(), filterDimSetting);

        // Function numbers whose "|@" assist parameter makes collectGlFormulaFilterParams create a
        // filter request.
        Set<String> needFilterMemberFormulaNums = DataCollectUtil.getNeedFilterMemberFormulaNums();
        for (AbstractFormula formula : batchCalList) {
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            if (pair.p2.isEmpty() && pair.p1.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            // checkDimMap has already set the message when it returns true.
            if (checkDimMap(glDimToBcmDim, dimToMembs, formula, pair)) {
                continue;
            }

            // On a parse failure the formula is flagged but whatever was collected before the
            // failure is still returned and used.
            List<CommonParam> glFormulaFilterParams = collectGlFormulaFilterParams(commonParam, pair, formula, needFilterMemberFormulaNums);
            if (CollectionUtils.isNotEmpty(glFormulaFilterParams)) {
                allGlFormulaFilterParams.addAll(glFormulaFilterParams);
            }
            // Dimensions are recorded even when the formula produced no filter request, so they
            // still get an empty placeholder at the end.
            allGlDims.addAll(pair.p2);
        }

        //请求M服务获取过滤后的维度成员
        Map<String, Set<String>> filterMembers = getFilterMembers(allGlFormulaFilterParams,batchCalFormulaSize);

        // glDimToBcmMembs holds, per GL dimension returned by the service, the floating members
        // that survived filtering and mapping.
        Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(16);

        // glDims collects GL dimensions the service returned with a null member set; it is only
        // used for the log message below.
        Set<String> glDims = new HashSet<>(16);
        if (MapUtils.isNotEmpty(filterMembers)) {
            // Loads each returned GL dimension's value source from bd_asstacttype by number; the
            // toMap merge keeps the first row if a number appears twice.
            QFilter[] filters = new QFilter[]{new QFilter("number", "in", filterMembers.keySet())};
            DynamicObjectCollection dys = QueryServiceHelper.query("bd_asstacttype", "valuesource,number", filters);
            Map<String, DynamicObject> glDim2dy = dys.stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e, (e1, e2) -> e1));
            for (Map.Entry<String, Set<String>> entry : filterMembers.entrySet()) {
                String glDim = entry.getKey();
                String bcmDim = glDimToBcmDim.get(glDim);
                Set<String> allBcmMems = dimToMembs.get(bcmDim);
                Set<String> members = entry.getValue();
                HashSet<String> bcmMems = new HashSet<>(16);
                //有配置成员映射的需要进行映射
                String newKey = bcmDim + "-" + glDim;
                // memberMappings is keyed "bcmDim-glDim" and maps BCM member to GL member;
                // inverting it into a multimap lets one GL member fan out to several BCM members.
                Map<String, String> memMaps = memberMappings.get(newKey);
                boolean needMap = memMaps != null && !memMaps.isEmpty();
                HashMultimap<String, String> glMem2BcmMem = HashMultimap.create();
                if (needMap) {
                    memMaps.forEach((k, v) -> glMem2BcmMem.put(v, k));
                }

                // A null member set means the service gave nothing for this dimension; it gets no
                // entry here and only the empty placeholder later.
                if (members != null) {
                    DynamicObject dyn = glDim2dy.get(glDim);
                    // Without a bd_asstacttype row, bcmMems stays empty but is still stored, so
                    // the dimension resolves to no members.
                    if (dyn != null) { // 兼容bcm维度、自定义核算项
                        String valSource = dyn.getString("valuesource");
                        // For customer, supplier and business-partner sources, the base data is
                        // queried by number to read each partner's internal company number as
                        // well, so both numbers can become BCM members.
                        if ("bd_customer".equals(valSource) || "bd_supplier".equals(valSource) || "bd_bizpartner".equals(valSource)) { //财务往来单位
                            QFilter qFilter = new QFilter("number", "in", members);
                            // 查客商基础资料及其内部公司
                            try (DataSet rows =
                                QueryServiceHelper.queryDataSet("CollectCalculateHelp", valSource, "number, internal_company.number cnumber", qFilter.toArray(), null)) {
                                // The try-with-resources closes the DataSet even if reading a row
                                // throws.
                                while (rows.hasNext()) {
                                    Row assDyn = rows.next();
                                    String number = assDyn.getString("number");
                                    // With a mapping, the partner number is translated through
                                    // collectBcmMem4map, while the internal company number is
                                    // added unmapped when it is a floating member; continue skips
                                    // the plain branch.
                                    if (needMap) {
                                        collectBcmMem4map(allBcmMems, bcmMems, glMem2BcmMem, number);
                                        //客商设置的内部公司也加上
                                        String cnumber = assDyn.getString("cnumber");
                                        if (allBcmMems.contains(cnumber)) {
                                            bcmMems.add(cnumber);
                                        }
                                        continue;
                                    } else if (allBcmMems.contains(number)) {
                                        bcmMems.add(number);
                                    }
                                    //非映射场景,客商设置的内部公司也加上
                                    String cnumber = assDyn.getString("cnumber");
                                    if (allBcmMems.contains(cnumber)) {
                                        bcmMems.add(cnumber);
                                    }
                                }
                            }
                        } else { // 自定义
                            // Custom assist types are matched number for number, or through the
                            // inverted mapping when one exists.
                            for (String member : members) {
                                if (needMap) {
                                    collectBcmMem4map(allBcmMems, bcmMems, glMem2BcmMem, member);
                                    continue;
                                }
                                if (allBcmMems.contains(member)) {
                                    bcmMems.add(member);
                                }
                            }
                        }
                    }
                    // Stored even when empty, so a filtered dimension with no surviving members
                    // resolves to an empty set rather than to all floating members.
                    glDimToBcmMembs.put(glDim, bcmMems);
                } else {
                    glDims.add(glDim);
                }
            }

            // collectRefParamResult only runs when at least one dimension had a non-null member
            // set from the service.
            if (MapUtils.isNotEmpty(glDimToBcmMembs)) {
                collectRefParamResult(glDimToBcmMembs, glDimToBcmDim, refParamResult, commonParam.getOrgNumber(), isFilterByOrg, memberMappings);
            }
        } else {
            // When the service returned nothing, including after a failure in getFilterMembers,
            // every referenced GL dimension counts as unresolved.
            glDims = allGlDims;
        }

        // Only logged; the affected dimensions still receive empty placeholders below.
        if (CollectionUtils.isNotEmpty(glDims)) {
            log.error("glDims with null member");
        }

        // Adds an empty set for each referenced GL dimension missing from refParam, e.g. allGlDims
        // {a, b} with refParam {a:{x}} becomes {a:{x}, b:{}}, so later lookups of any referenced
        // dimension find a set.
        Map<String, Set<String>> refParam = refParamResult.getRefParam();
        if (refParam == null) {
            refParam = new HashMap<>(16);
        }
        for (String glDim : allGlDims) {
            refParam.putIfAbsent(glDim, new HashSet<>());
        }
        refParamResult.setRefParam(refParam);
        return refParamResult;
    }

    /**
     * 收集含有映射情况下BCM的成员
     * @param allBcmMems 所有的BCM成员
     * @param bcmMems 收集后的BCM成员
     * @param glMem2BcmMem 总账成员到BCM成员的映射
     * @param member 总账的维度成员
     */
    private static void collectBcmMem4map(Set<String> allBcmMems, HashSet<String> bcmMems, HashMultimap<String, String> glMem2BcmMem, String member) {
        if (glMem2BcmMem.containsKey(member)) {
            for (String bcmmem : glMem2BcmMem.get(member)) {
                if (allBcmMems.contains(bcmmem)) {
                    bcmMems.add(bcmmem);
                }
            }
        } else if (allBcmMems.contains(member)) {
            bcmMems.add(member);
        }
    }

    /**
     * Groups filter requests by group key, splits each group into chunks of the size registered
     * for its formula number, and merges every chunk's answer from getFilterMems into one GL
     * dimension to members map. For example five requests with size 2 give chunks of 2, 2 and 1.
     */
    public static Map<String, Set<String>> getFilterMembers(List<CommonParam> allGlFormulaFilterParams,Map<String, Integer> batchCalFormulaSize) {
        //过滤前元数据组维度->过滤后对应的成员
        Map<String, Set<String>> filterGlDim2Mems = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(allGlFormulaFilterParams)) {
            Map<String, List<CommonParam>> formulaNum2Param = null;
            try {
                formulaNum2Param = allGlFormulaFilterParams.stream().collect(Collectors.groupingBy(param1 -> param1.getGroupKey()));
                for (Map.Entry<String, List<CommonParam>> entry : formulaNum2Param.entrySet()) {
                    List<CommonParam> commonParams = entry.getValue();
                    if (CollectionUtil.isEmpty(commonParams)) {
                        continue;
                    }
                    // Every request in a group is chunked by the size registered for the first
                    // request's formula number.
                    String formualNumber = commonParams.get(0).getFormualNumber();
                    Integer size = batchCalFormulaSize.get(formualNumber);
                    for (List<CommonParam> params : Lists.partition(commonParams, size)) {
                        getFilterMems(filterGlDim2Mems, params);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one raised by Lists.partition or by unboxing the size,
                // lands here: every formula without a message gets the parse error.
                log.error(ThrowableHelper.toString(e));
                for (CommonParam param : allGlFormulaFilterParams) {
                    AbstractFormula formula = param.getFormula();
                    if (StringUtil.isEmptyString(formula.getMsg())) {
                        String msg = String.format(
                            ResManager.loadKDString("公式不支持浮动过滤模式，解析错误%s。", "OrgDataCollectService_22", "fi-bcm-business", new Object[0]),
                            ThrowableHelper.toString(e));
                        formula.setMsg(msg);
                    }
                }
                // Partial results gathered before the exception are discarded and an empty map is
                // returned, which packRefParam4filter treats as nothing filtered.
                return new HashMap<>(16);
            }
        }
        return filterGlDim2Mems;
    }

    /**
     * Sends one filter request per GL dimension for a chunk of parameters. BeanUtils copies the
     * first parameter's matching properties into the request, then the chunk's organisations,
     * accounts and assist dimensions are unioned. Answers are loaded through
     * GlobalCacheServiceHelper under the formula number plus the request's JSON, so identical
     * requests are computed once. Successful members are merged into filterGlDim2Mems; failures
     * set a message on each formula in the chunk.
     */
    public static void getFilterMems(Map<String, Set<String>> filterGlDim2Mems, List<CommonParam> commonParams) throws IllegalAccessException, InvocationTargetException, IOException {
        Set<String> orgs = new HashSet<>(16);
        Set<String> accountNums = new HashSet<>(16);
        Set<String> glDims = new HashSet<>(16);
        CommonParam commonParam = commonParams.get(0);
        String formulaNum = commonParam.getFormualNumber();
        AssistValueExistParam assistValueExistParam = new AssistValueExistParam();
        BeanUtils.copyProperties(assistValueExistParam,commonParam);

        // Blank organisation and account numbers are skipped, and the sets collapse duplicates
        // across the chunk.
        for (CommonParam glFormulaFilterParam : commonParams) {
            String orgNumber = glFormulaFilterParam.getOrgNumber();
            if (!StringUtils.isBlank(orgNumber)) {
                orgs.add(orgNumber);
            }
            String accountNumber = glFormulaFilterParam.getAccountNumber();
            if (!StringUtils.isBlank(accountNumber)) {
                accountNums.add(accountNumber);
            }
            List<String> assistNumber = glFormulaFilterParam.getAssistNums();
            if (CollectionUtils.isNotEmpty(assistNumber)) {
                glDims.addAll(assistNumber);
            }
        }
        // The same organisation and account sets go into every per-dimension request below; only
        // the assist number changes.
        assistValueExistParam.setOrgNumbers(orgs);
        assistValueExistParam.setAccountNumbers(accountNums);
        //现金流量项目编码与科目编码取相同的值
        assistValueExistParam.setCfitemNumbers(accountNums);

        // Overwriting the assist number per dimension changes paramStr, so each dimension has its
        // own cache key and service call.
        for (String glDim : glDims) {
            assistValueExistParam.setAssistNumber(glDim);//单个维度传参

            String paramStr = JSONUtils.toString(assistValueExistParam);
            // The loader runs the service call and returns a pair of status code and either the
            // member set or the error value.
            Pair<Object, Object> glMemsPair = GlobalCacheServiceHelper.getOrLoadNodeFixKey(formulaNum + paramStr, () -> {
                Map<String, Object> result = FormulaDispatchServiceHelper.dispatchFilterMember2MService(formulaNum, paramStr);
                Object t = result.get("t");
                // Success is only a status equal to Integer 0; any other code is treated as an
                // error.
                if (ObjectUtils.equals(t, 0)) {
                    HashSet<String> members = new HashSet<>(16);
                    Object v = result.get("v");
                    // A non-list value on success yields an empty member set rather than an error.
                    if (v instanceof List) {
                        members.addAll((List<String>)v);
                    }
                    return new Pair(t, members);
                } else {
                    Object msg1 = result.get("v");
                    log.error("filterMember error" + (msg1 != null ? msg1.toString() : ""));
                    return new Pair(t, msg1);
                }
            });
            // computeIfAbsent plus addAll unions members when several chunks return the same
            // dimension.
            if (ObjectUtils.equals(glMemsPair.p1, 0)) {
                filterGlDim2Mems.computeIfAbsent(glDim, k -> new HashSet<>(16)).addAll((Set<String>)glMemsPair.p2);
                continue;
            }

            // On failure every formula in the chunk that has no message yet gets the status code
            // and returned value; the loop then goes on with the next dimension.
            for (CommonParam param : commonParams) {
                AbstractFormula formula = param.getFormula();
                if (StringUtil.isEmptyString(formula.getMsg())) {
                    String msg = String.format(ResManager.loadKDString("公式不支持浮动过滤模式，总账错误码：%1$s %2$s。", "OrgDataCollectService_21", "fi-bcm-business", new Object[0]),
                        glMemsPair.p1, glMemsPair.p2);
                    formula.setMsg(msg);
                }
            }
        }
    }

    /**
     * Delegates to AnalysisFormulaUtil.getAssgrpMapValue with createRefParam as the callback that
     * fills glMem2BcmMems and refParam, stores its returned multimap, and sets all three on the
     * result. batchPackKeys later uses glMem2BcmMems to map returned GL members back to BCM
     * members.
     */
    private static void collectRefParamResult(Map<String, Set<String>> glDimToBcmMembs,
                                              Map<String, String> glDimToBcmDim, RefParamResult refParamResult, String org, boolean isFilterByOrg, Map<String, Map<String, String>> memberMappings) {
        // Keys are copied before the call so placeholders below cover every requested dimension,
        // even ones the callback never reached.
        ArrayList<String> gls = new ArrayList<String>(glDimToBcmMembs.keySet());
        HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
        Map<String, Set<String>> refParam = Maps.newHashMap();
        // Only the callback's first argument is used; the GL dimension and value arguments are
        // ignored.
        HashMultimap<String, String> glDimBcmMem2GlMems = AnalysisFormulaUtil.getAssgrpMapValue(glDimToBcmMembs,(dy, gldim, v) -> createRefParam(dy, glDimToBcmDim, glMem2BcmMems, refParam), org, isFilterByOrg, glDimToBcmDim, memberMappings);
        for (String glDim : gls) {
            refParam.putIfAbsent(glDim, new HashSet<>());
        }
        refParamResult.setRefParam(refParam);
        refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
        refParamResult.setGlMem2BcmMems(glMem2BcmMems);
    }

    /**
     * Returns true and sets the message at the first GL dimension that is unmapped or whose BCM
     * dimension is not floating; a formula with no GL dimensions returns false.
     */
    private static boolean checkDimMap(Map<String, String> glDimToBcmDim, Map<String, Set<String>> dimToMembs,
            AbstractFormula formula, Pair<Map<String, List<String>>, List<String>> pair) {
        for (String glDim : pair.p2) {
            if (!dimToMembs.containsKey(glDimToBcmDim.get(glDim))) {
                String msg =
                    String.format(ResManager.loadKDString("公式中的“%s”缺少维度映射，请检查公式取数的维度映射配置。", "CollectCalculateHelp_1", "fi-bcm-business", new Object[0]),
                        glDim);
                formula.setMsg(msg);
                return true;
            }
        }
        return false;
    }

    // 收集需要过滤成员的总账公式参数
    protected static List<GlFormulaFilterParam> glFormulaFilterParams(CommonParam commonParam, Pair<Map<String, List<String>>, List<String>> pair, AbstractFormula formula,
        Set<String> needFilterMemberFormulaNums) {
        // Builds one GlFormulaFilterParam per filter-capable function whose text contains "@"
        // anywhere, each carrying all of the formula's GL dimensions.
        List<GlFormulaFilterParam> glFormulaFilterParams = new ArrayList<>(16);
        try {
            // A parse or callback failure sets the message on the formula, and whatever was
            // collected before it is still returned.
            Expression expression = AnalysisFormulaUtil.parseExpression(formula.getFormulaStr());
            AnalysisFormulaUtil.handleExpression(expression, e1 -> {
                FunctionExpr functionExpr = (FunctionExpr)e1;
                String funcionName = functionExpr.getFuncionName().toLowerCase();
                if (needFilterMemberFormulaNums.contains(funcionName)) {
                    // The whole function text is checked, so an "@" in any parameter qualifies.
                    if (functionExpr.toString().contains("@")) {
                        GlFormulaFilterParam glFormulaFilterParam = genlFormulaFilterMemberParam(commonParam, functionExpr);
                        glFormulaFilterParam.setAssistNumber(pair.p2);
                        glFormulaFilterParams.add(glFormulaFilterParam);
                    }
                }
            });
        } catch (Exception e) {
            log.error(e);
            String msg = String.format(ResManager.loadKDString("公式解析失败：%s。", "CollectCalculateHelp_6", "fi-bcm-business", new Object[0]), e);
            formula.setMsg(msg);
        }
        return glFormulaFilterParams;
    }

    /**
     * Like glFormulaFilterParams but only the third parameter, quotes stripped, is checked for
     * "|@"; for example "\"1001|@\"" becomes 1001|@ and qualifies. Each match clones commonParam
     * with the function's arguments applied, all of the formula's GL dimensions, and a
     * back-reference to the formula so getFilterMems can report errors on it.
     */
    public static List<CommonParam> collectGlFormulaFilterParams(CommonParam commonParam, Pair<Map<String, List<String>>, List<String>> pair, AbstractFormula formula,
        Set<String> needFilterMemberFormulaNums) {
        List<CommonParam> glFormulaFilterParams = new ArrayList<>(16);
        try {
            Expression expression = AnalysisFormulaUtil.parseExpression(formula.getFormulaStr());
            AnalysisFormulaUtil.handleExpression(expression, e1 -> {
                FunctionExpr functionExpr = (FunctionExpr)e1;
                String funcionName = functionExpr.getFuncionName().toLowerCase();
                if (needFilterMemberFormulaNums.contains(funcionName)) {
                    // A function with fewer than three parameters makes get(2) throw; the catch
                    // below then flags the formula.
                    String asstParam = ((FunctionExpr)e1).getParameters().get(2).toString().replaceAll("\"", "");
                    if (asstParam.contains("|@")) {
                        CommonParam glFormulaFilterParam = collectGlFormulaFilterMemberParam(commonParam, functionExpr);
                        glFormulaFilterParam.setAssistNums(pair.p2);
                        glFormulaFilterParam.setFormula(formula);
                        glFormulaFilterParams.add(glFormulaFilterParam);
                    }

                }
            });
        } catch (Exception e) {
            // Only the first lines of the cause chain are logged, while the formula message holds
            // the exception text.
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            String msg = String.format(ResManager.loadKDString("公式解析失败：%s。", "CollectCalculateHelp_6", "fi-bcm-business", new Object[0]), e);
            formula.setMsg(msg);
        }
        return glFormulaFilterParams;
    }

    /**
     * Reads a function's arguments by position: 0 organisation, 2 "item|@" item number, 4 year, 5
     * period and 8 the age-function date. Year and period are joined in sb into one year-period
     * string, e.g. year Y with period "3" gives "Y03".
     */
    private static GlFormulaFilterParam genlFormulaFilterMemberParam(CommonParam commonParam, FunctionExpr functionExpr) {
        GlFormulaFilterParam glFormulaFilterParam = new GlFormulaFilterParam();
        String number = functionExpr.getFuncionName().toLowerCase();
        glFormulaFilterParam.setFormulaNum(number);
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < functionExpr.getParameters().size(); i++) {
                Object paramObj = functionExpr.getParameters().get(i);
                if (paramObj != null) {
                    String param = paramObj.toString();
                    if (paramObj instanceof StringExpr) {
                        param = ((StringExpr)paramObj).getValue();
                    }
                    // The organisation is only overridden by a non-blank first argument.
                    if (i == 0 && !StringUtils.isBlank(param)) {
                        glFormulaFilterParam.setOrgNumber(param);
                    }
                    // Splitting "1001|@" gives ["1001", "@"] and sets item 1001; "@" or "1001@"
                    // alone splits into one piece and sets nothing.
                    if (i == 2 && param.contains("@")) {
                        String[] split = param.split("\\|");
                        if (split.length > 1) {
                            glFormulaFilterParam.setItemNum(split[0]);
                        }
                    }
                    // The year part is added only when the context has a year; "0" or the acctage
                    // function means use the context year.
                    if (i == 4 && !StringUtils.isBlank(commonParam.getYearNumber())) {
                        if ("0".equals(param) || "acctage".equals(number)) {
                            sb = sb.append(commonParam.getYearNumber());
                        } else {
                            sb = sb.append(param);
                        }

                    }
                    // If the context has no period, sb keeps just the year; a blank argument or
                    // acctage uses the context period, and "1" to "9" are zero-padded.
                    if (i == 5) {
                        if (StringUtils.isBlank(commonParam.getPeriodNumber())) {
                            //只收集年
                        } else if (StringUtils.isBlank(param) || "acctage".equals(number)) {
                            sb = sb.append(commonParam.getPeriodNumber());
                        } else {
                            //适当填充
                            if (ONE2NINE.contains(param)) {
                                sb.append("0").append(param);
                            } else {
                                sb = sb.append(param);
                            }
                        }
                        // Set only if something was appended, so a year-only or empty result is
                        // possible.
                        if (!StringUtils.isBlank(sb.toString())) {
                            glFormulaFilterParam.setYearPeriod(sb.toString());
                        }
                    }
                    // For acctage the ninth argument "A-B-C" is split on "-" and, with exactly
                    // three parts, overrides the year-period with "AB".
                    if (i == 8) {
                        if ("acctage".equals(number) && !StringUtils.isBlank(param)) {
                            String trim = param.trim();
                            String[] split = trim.split("-");
                            if (split != null && split.length == 3) {
                                glFormulaFilterParam.setYearPeriod(split[0] + split[1]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged and the partly filled parameter is returned.
            log.error(e);
        }
        return glFormulaFilterParam;
    }

    /**
     * Clones the common parameter and overrides it from the function's arguments: 0 organisation,
     * 1 book type, 2 account from "account|@", 4 year, 5 period and 8 the age-function date.
     * Unlike genlFormulaFilterMemberParam, year and period stay separate and numeric periods lose
     * leading zeros.
     */
    private static CommonParam collectGlFormulaFilterMemberParam(CommonParam commonParam, FunctionExpr functionExpr) {

        CommonParam result = commonParam.clone();
        String number = functionExpr.getFuncionName().toLowerCase();
        for (int i = 0; i < functionExpr.getParameters().size(); i++) {
            Object paramObj = functionExpr.getParameters().get(i);
            if (paramObj != null) {
                String param = paramObj.toString();
                if (paramObj instanceof StringExpr) {
                    param = ((StringExpr)paramObj).getValue();
                }
                if (i == 0 && !StringUtils.isBlank(param)) {
                    result.setOrgNumber(param);
                }
                if (i == 1 && !StringUtils.isBlank(param)) {
                    result.setBookTypeNumber(param);
                }
                if (i == 2 && param.contains("@")) {
                    String[] split = param.split("\\|");
                    if (split.length > 1) {
                        result.setAccountNumber(split[0]);
                    }
                }
                // The year is replaced only when the context has one and the argument is neither
                // "0" nor part of acctage.
                if (i == 4 && !StringUtils.isBlank(commonParam.getYearNumber())) {
                    if (!"0".equals(param) && !"acctage".equals(number)) {
                        result.setYearNumber(param);
                    }
                }
                // Period needs both a context period and a non-blank argument; acctage periods
                // come from the ninth argument instead.
                if (i == 5 && !StringUtils.isBlank(commonParam.getPeriodNumber()) && !StringUtils.isBlank(param)) {
                    if (!"acctage".equals(number)) {
                        // Numeric periods are normalised through Integer.parseInt, e.g. "03"
                        // becomes "3".
                        if (NumberUtils.isNumber(param)) {
                            result.setPeriodNumber(String.valueOf(Integer.parseInt(param)));
                        } else {
                            // Opening periods such as "03T" become "3T"; a non-numeric remainder
                            // is kept as written.
                            if (param.contains("T")) {
                                String srcPeriodNum = param.replace("T", "");
                                if (NumberUtils.isNumber(srcPeriodNum)) {
                                    // 期初期间，去掉期间前导零
                                    int period = Integer.parseInt(srcPeriodNum);
                                    param = period + "T";
                                }
                            }
                            result.setPeriodNumber(param);
                        }
                    }
                }
                // For acctage "A-B-C" with exactly three parts sets year A and period B.
                if (i == 8 && "acctage".equals(number) && !StringUtils.isBlank(param)) {
                    String trim = param.trim();
                    String[] split = trim.split("-");
                    if (split != null && split.length == 3) {
                        result.setYearNumber(split[0]);
                        result.setPeriodNumber(split[1]);
                    }
                }
            }
        }
        // The lower-cased function number is what getFilterMembers uses to look up the chunk size
        // and getFilterMems uses as the dispatch key.
        result.setFormualNumber(number);
        return result;
    }

    /**
     * Parse errors are logged and not rethrown; the expression, null after a failure, is handed to
     * the check together with the flag and predicate.
     */
    public static void functionTypeCheck(String formula, AtomicBoolean isCheck, Predicate predicate) {
        Expression exp = null;
        try {
            exp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            log.error(e);
        }
        AnalysisFormulaUtil.functionTypeCheckByExpression(exp, isCheck, predicate);
    }

    /**
     * Matches a function node registered among the collection functions that is not in the
     * filter-member set; both names are lower-cased with Locale.ENGLISH. The filter set is read
     * once when the predicate is built.
     */
    public static Predicate containNotNeedFilterMember() {
        Set<String> needFilterMemberFormulaNums = DataCollectUtil.getNeedFilterMemberFormulaNums();
        return e -> FormulaRegister.getExcelNotSupportFormulas()
                .contains(((FunctionExpr)e).getFuncionName().toLowerCase(Locale.ENGLISH))
                && !needFilterMemberFormulaNums.contains(((FunctionExpr)e).getFuncionName().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Collect the members related to the floating parameters in the formula
     * @param dimToMembs BCM的取数上下文的对应成员
     * @param formula 公式
     * @param pair 取数公式的浮动函数和维度参数集合
     */
    private static Map<String, Set<String>> collectFloatParamMems(Table<String, String, String> param2BcmDim,
            Map<String, Set<String>> dimToMembs, AbstractFormula formula, Pair<Map<String, List<String>>, List<String>> pair,
            Map<String, Map<String, String>> memberMappings) {
        // Keyed "formulaNum|param", e.g. function ac with parameter p1 mapped to dimension D gives
        // key "ac|p1" holding D's floating members.
        Map<String, Set<String>> floatParam = new HashMap<>(16);
        for (Entry<String, List<String>> formula2params : pair.p1.entrySet()) {
            String formulaNum = formula2params.getKey();
            for (String param : formula2params.getValue()) {
                String bcmDim = param2BcmDim.get(formulaNum, param);
                // An unmapped parameter flags the formula and stops only the inner loop;
                // parameters of the next function number are still processed.
                if (!dimToMembs.containsKey(bcmDim)) {
                    String msg = String.format(
                        ResManager.loadKDString("公式中的“%s”缺少维度映射，请检查公式取数的浮动参数映射配置。", "CollectCalculateHelp_5", "fi-bcm-business", new Object[0]),
                        param);
                    formula.setMsg(msg);
                    break;
                }
                // 配置了成员映射的参数不放入浮动参数
                String ictMemberCacheId = AnalysisFormulaUtil.getIctMemberCacheId(bcmDim,formulaNum,param);
                // Parameters with a non-empty member mapping are left out of floatParam.
                Map<String,String> memberMaps = memberMappings.get(ictMemberCacheId);
                if (memberMaps == null || memberMaps.size() == 0) {
                    floatParam.put(formulaNum+ "|"+ param, dimToMembs.get(bcmDim));
                    continue;
                }
                Set<String> members = dimToMembs.get(bcmDim);
                HashSet<String> newMems = new HashSet<>(members);
                for (Entry<String, String> entry : memberMaps.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (newMems.contains(key)) {
                        newMems.remove(key);
                        newMems.add(value);
                    }
                }
            }
        }
        return floatParam;
    }

    // 结果的键格式为 总账维度_#-BCM成员
    private static void createRefParam(HashMultimap<String, String> result, Map<String, String> glDimToBcmDim,
            HashMultimap<String, String> glMem2BcmMems, Map<String, Set<String>> refParam) {
        // Each key has the form "glDim_#-bcmMem"; keys that do not split into exactly two parts
        // are ignored. Example: key "gd_#-C01" with values {G1, G2} and gd mapped to bd adds
        // "gd-G1" and "gd-G2" each pointing to "bd-C01", and adds G1 and G2 to refParam under gd.
        if (result != null) {
            for (String key : result.keySet()) {
                String[] split = key.split("_#-");
                if (split.length == 2) {
                    String glDim = split[0];
                    String bcmMem = split[1];
                    String bcmDim = glDimToBcmDim.get(glDim);
                    Set<String> numbers = result.get(key);
                    for (String number : numbers) {
                        glMem2BcmMems.put(glDim + "-" + number, bcmDim + "-" + bcmMem);
                        refParam.computeIfAbsent(glDim, e -> new HashSet<>()).add(number);
                    }
                }
            }
        }
    }

    /*
     * 组装取数公式包括表内公式的条件
     */
    public static List<IPackKey> batchPackKeys(List<ExpressStatus> expressStatusList, List<AbstractFormula> formulas,
            Map<String, Object> collectResultSet, Long modelId, HashMultimap<String, String> glMem2BcmMems,
            List<AbstractFormula> failFormula, Map<String, Integer> formulaKey2ParamIndex,
            Table<String, String, String> param2BcmDim, Map<String, Map<String, String>> memberMappings) {
        // Distinct member lists gathered from all formulas; the set drops duplicates so each
        // combination yields one PackKey.
        Set<List<String>> bcmDimMems = new HashSet<>(16);
        List<Map<String, Object>> formulaResultList;
        List<String> referenceBcmDimList = Lists.newArrayList();
        for (int i = 0; i < formulas.size(); i++) {
            // expressStatusList must be aligned with formulas by index, and each child expression
            // list with its results.
            List<String> childParseExpr = expressStatusList.get(i).getChildParseExpr();
            AbstractFormula formula = formulas.get(i);

            // 单一取数用到的子公式结果集
            formulaResultList = getFormulaResulaList(formula, childParseExpr, collectResultSet);

            // 浮动公式中的子公式用到的浮动参数
            List<Integer> formulaParamIndex = Lists.newArrayList();
            // Aligned with childParseExpr; a key missing from formulaKey2ParamIndex adds null at
            // that position.
            if (MapUtils.isNotEmpty(formulaKey2ParamIndex)) {
                for (String key : childParseExpr) {
                    formulaParamIndex.add(formulaKey2ParamIndex.get(key));
                }
            }

            // A formula with a message is recorded as failed and skipped, unless the model's CM014
            // string-check option is on, in which case it is still processed.
            if (StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                if (!ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())) {
                    continue;
                }
            }

            // 收集取数公式中子公式的引用维度和参数信息
            referenceBcmDimList = bcmDimReference(formula);
            // 如果是表内公式
            if (formula.getFormulaStr().startsWith("=V_DATA")) {
                //查找单一成员
                for (Map<String, Object> result : formulaResultList) {
                    // Each V_DATA result key is a JSON array of member numbers, e.g. ["A","B"]
                    // becomes [A, B], used directly as one pack key member list.
                    for (String dimJsonStr : result.keySet()) {
                        List<String> mems = new ArrayList<>(10);
                        JSONArray array = JSONArray.parseArray(dimJsonStr);
                        for(Object object : array) {
                            mems.add(object.toString());
                        }

                        bcmDimMems.add(mems);
                    }
                }

                // In-table formulas skip child-formula parsing and GL member translation.
                continue;
            }

            // 获取子公式中的取数公式, 取数公式中都是单一取数
            List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair = new ArrayList<>(10);
            // Collects the pairs of batchable floating child functions in walk order;
            // getBcmMemFromFormulaResult pairs result j with pair j, so the walk order must match
            // the order of childParseExpr.
            walkFormula(getExpression(formula), e -> getChildFormulaPair(e, childFormulaPair));
            bcmDimMems.addAll(getBcmMemFromFormulaResult(formulaResultList, referenceBcmDimList, childFormulaPair,
                    glMem2BcmMems, formulaParamIndex, param2BcmDim, memberMappings));
        }

        // referenceBcmDimList holds the value from the last formula that reached bcmDimReference,
        // and every PackKey is built with it.
        List<IPackKey> packKeys = new ArrayList<>(16);
        for (List<String> bcmMems : bcmDimMems) {
            packKeys.add(new PackKey(bcmMems, referenceBcmDimList));
        }
        return packKeys;
    }

    /**
     * Returns null after logging when the formula string fails to parse.
     */
    private static Expression getExpression(AbstractFormula f) {
        return getExpression(f.getFormulaStr());
    }

    /**
     * Parse errors are logged, not thrown; callers receive null.
     */
    private static Expression getExpression(String formula) {
        Expression exp = null;
        try {
            exp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            log.error(e);
        }
        return exp;
    }

    // 收集取数公式中子公式的引用维度和参数信息
    private static List<String> bcmDimReference(AbstractFormula formula) {
        // Returns the row/column dimensions whose member is "@", in row/column order; e.g. rowcols
        // [A, B, C] with members [x, @, @] gives [B, C], the dimensions the pack keys vary on.
        String[] rowcols = formula.getRowcols();
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> referenceBcmDimList = Lists.newArrayList();
        for (int i = 0; i < rowcolMemNum.length; i++) {
            if ("@".equals(rowcolMemNum[i])) {
                referenceBcmDimList.add(rowcols[i]);
            }
        }
        return referenceBcmDimList;
    }

    // 将表达式解析为FunctionExpression
    public static void walkFormula(Expression exp, Consumer<FunctionExpr> consumer) {
        // Only FunctionExpr nodes reach the consumer; with a null consumer the walk does nothing.
        ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
            if (e instanceof FunctionExpr && consumer != null) {
                consumer.accept((FunctionExpr)e);
            }
        });
    }

    // 获取公式中的取数公式
    private static void getChildFormulaPair(FunctionExpr e,
            List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair) {
        // Keeps only registered collection functions that are batch-capable and contain "@"; every
        // other node adds no pair.
        if (!FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
                || isNotBatchCalFormula(e)) {
            return;
        }
        Pair<Map<String, List<String>>, List<String>> pair =
                AnalysisFormulaUtil.getFormulaDimPairByCache(e.toString());
        childFormulaPair.add(pair);
    }

    /**
     * True when the function is not batch-capable or has no "@" in its text.
     */
    private static boolean isNotBatchCalFormula(FunctionExpr e) {
        return !batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
                || e.toString().indexOf("@") == -1;
    }

    /**
     * Fills two fresh lists through generateFloatAcctDy and returns them as a pair.
     */
    public static Pair<List<String>, List<String>> getFormulaDimPair(String formulaStr) {
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(formulaStr, pair);
        return pair;
    }

    // 在取数公式的单一结果中获取维度对应的项
    private static List<List<String>> getBcmMemFromFormulaResult(List<Map<String, Object>> formulaResultList,
            List<String> referenceBcmDimList, List<Pair<Map<String, List<String>>, List<String>>> childFormulaPair,
            HashMultimap<String, String> glMem2BcmMems, List<Integer> formulaParamIndex,
            Table<String, String, String> param2BcmDim, Map<String, Map<String, String>> memberMappings) {
        // Converts each child result into BCM member lists over referenceBcmDimList. Each result
        // key is "|"-separated: first one value per GL dimension of the matching child pair, then
        // any floating-parameter values. GL values become "bcmDim-bcmMem" strings through
        // glMem2BcmMems, parameter values go straight to their BCM dimensions, and a row is kept
        // only if every referenced dimension has a member.
        List<List<String>> bcmMemList = new ArrayList<>(16);
        // 如果是普通的取数公式，那么listGlDim是维度
        for (int j = 0; j < formulaResultList.size(); j++) {
            Pair<Map<String, List<String>>, List<String>> pair = childFormulaPair.get(j);

            List<String> listGlDim = pair.p2;

            //当前浮动公式对应的参数索引值
            int floatParamIndex = -1;
            //浮动公式index
            if (!formulaParamIndex.isEmpty()) {
                // The index of the first floating-parameter value inside a result key; -1 means
                // the child has none.
                floatParamIndex = formulaParamIndex.get(j);
            }

            //浮动公式参数对应的维度
            List<String> bcmDims4floatParam = new ArrayList<>(10);
            if (floatParamIndex != -1) {
                // BCM dimensions of the floating parameters, in the order their values follow the
                // GL values.
                bcmDims4floatParam = getBcmDimsByParams(param2BcmDim, pair.p1);
            }

            List<Set<String>> listBcmMemSets = new ArrayList<>(16);

            for (String glDimMem : formulaResultList.get(j).keySet()) {
                String[] split = glDimMem.split("\\|");
                //根据是否有浮动参数判断是否需要做解析
                int paramIndex = bcmDims4floatParam.isEmpty() ? split.length : floatParamIndex;
                HashMultimap<String, String> membersByFormula = HashMultimap.create();
                List<String> memsList = Lists.newArrayList();
                // Example: two GL dimensions and one parameter need keys like "a|b|c".
                // String.split drops trailing empty strings, so "a|b|" has two parts and throws
                // here.
                if (split.length != listGlDim.size() + bcmDims4floatParam.size()) {
                    String msg =
                            String.format(ResManager.loadKDString("返回值“%s”维度个数和浮动维度数量“%d”不同。",
                                    "CollectCalculateHelp_2", "fi-bcm-business", new Object[0]), glDimMem,
                                    listGlDim.size() + bcmDims4floatParam.size());
                    throw new KDBizException(msg);
                }
                // Turns false once any GL value maps to several BCM members; the row is then
                // expanded by cartesian product.
                boolean oneMem = true;
                // Without floating parameters every part is a GL value; with them only parts
                // before floatParamIndex are. GL values without a mapping contribute nothing.
                for (int i = 0; i < paramIndex; i++) {
                    String glMem = split[i];
                    String glDim = listGlDim.get(i);

                    //映射之后,可能有多个,所以这里获取一个列表
                    Set<String> mems = glMem2BcmMems.get(glDim + "-" + glMem);
                    if (CollectionUtils.isNotEmpty(mems)) {
                        // Example: G1 maps to {"D-G1", "D-B2"}; "D-B2" is kept, while "D-G1" is
                        // kept only if the mapping for "D-gldim" maps G1 to itself.
                        if (mems.size() > 1) {
                            oneMem = false;
                            //做一下过滤,与总账成员不同的直接保留,相同的仅在映射过时保留,最后取笛卡尔积
                            for (String bcm2Mems : mems) {
                                // The string is split at its first "-" into BCM dimension and
                                // member.
                                int index = bcm2Mems.indexOf("-");
                                String bcmMem = bcm2Mems.substring(index + 1);
                                String bcmDim = bcm2Mems.substring(0, index);
                                if (StringUtil.equals(glMem, bcmMem)) {
                                    String newKey = bcmDim + "-" + glDim;
                                    if (memberMappings == null) {
                                        continue;
                                    }
                                    Map<String, String> mappings = memberMappings.get(newKey);
                                    if (mappings != null && StringUtil.equals(bcmMem, mappings.get(bcmMem))) {
                                        //映射过才保留
                                        membersByFormula.put(bcmDim, bcmMem);
                                    }
                                } else {
                                    //保留与总账成员不同的映射成员
                                    membersByFormula.put(bcmDim, bcmMem);
                                }
                            }
                        } else {
                            //单个映射成员直接放入对应的BCM维度
                            for (String bcm2Mems : mems) {
                                // A single mapped member goes straight to its BCM dimension.
                                int index = bcm2Mems.indexOf("-");
                                membersByFormula.put(bcm2Mems.substring(0, index), bcm2Mems.substring(index + 1));
                            }
                        }
                    }
                }

                //浮动公式进行参数的替换
                for (int i = 0; i < bcmDims4floatParam.size(); i++) {
                    // Example: parts [g1, g2, p] with floatParamIndex 2 puts p under the first
                    // parameter dimension.
                    membersByFormula.put(bcmDims4floatParam.get(i), split[i + floatParamIndex]);
                }
                // If any referenced dimension has no member, the whole row is dropped.
                AtomicBoolean isNull = new AtomicBoolean(false);
                // On this path the members of each referenced dimension are concatenated in
                // referenceBcmDimList order into one list.
                if (oneMem) {
                    referenceBcmDimList.forEach((dim) -> {
                        Set<String> member = membersByFormula.get(dim);
                        isNull.set(isNull.get() || member == null || member.isEmpty());
                        if (isNull.get()) {
                            return;
                        }
                        memsList.addAll(member);
                    });
                    if (!isNull.get()) {
                        bcmMemList.add(memsList);
                    }
                } else {
                    referenceBcmDimList.forEach((dim) -> {
                        Set<String> members = membersByFormula.get(dim);
                        isNull.set(isNull.get() || members == null || members.isEmpty());
                        if (isNull.get()) {
                            return;
                        }
                        listBcmMemSets.add(members);
                    });
                    if (!isNull.get()) {
                        // Example: [{A1, A2}, {B1}] gives [A1, B1] and [A2, B1], one member list
                        // per combination.
                        Set<List<String>> bcmMems = Sets.cartesianProduct(listBcmMemSets); // 笛卡尔积
                        bcmMemList.addAll(bcmMems);
                    }
                    // Cleared so the next result key starts with an empty list of sets.
                    listBcmMemSets.clear();
                }
            }
        }
        return bcmMemList;
    }

    /**
     * 获取浮动维度所有对应的bcm维度
     */
    public static List<String> getBcmDimsByParams(Table<String, String, String> param2BcmDim,Map<String, List<String>> paramDims) {
        // Lower-cases each function number before the Table lookup and appends the mapped BCM
        // dimension, or null when none exists, in the order of paramDims and then of its
        // parameters.
        List<String> bcmDims = new ArrayList<>(10);
        if (MapUtils.isEmpty(paramDims)) {
            return bcmDims;
        }

        for (Entry<String, List<String>> formulaNum2param : paramDims.entrySet()) {
            String formulaNum = formulaNum2param.getKey().toLowerCase();
            List<String> params = formulaNum2param.getValue();
            for (String param : params) {
                String bcmDim = param2BcmDim.get(formulaNum, param);
                bcmDims.add(bcmDim);
            }
        }

        return bcmDims;
    }

    // 获取参与计算的公式的子公式的取数结果
    private static List<Map<String, Object>> getFormulaResulaList(AbstractFormula formula, List<String> childParseExpr,
            Map<String, Object> collectResultSet) {
        // Yields one map per child key in order, keeping indexes aligned with the child pairs; a
        // missing or failed result becomes an empty map plus a formula message, so that child
        // contributes no rows.
        List<Map<String, Object>> formulaResultList = Lists.newArrayList();
        for (String childUUID : childParseExpr) {
            Object v = collectResultSet.get(childUUID);
            if (v instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> value = (Map<String, Object>)v;
                formulaResultList.add(value);
            } else {
                // 取数结果异常或为空时记录公式错误信息，并放入空结果
                if (v instanceof Exception) {
                    String msg =
                            String.format(ResManager.loadKDString("取数接口返回值是异常：%s。",
                                    "CollectCalculateHelp_3", "fi-bcm-business", new Object[0]), v);
                    formula.setMsg(msg);
                    formulaResultList.add(Maps.newHashMap());
                } else {
                    String msg =
                            String.format(ResManager.loadKDString("取数接口返回值是空。", "CollectCalculateHelp_4",
                                    "fi-bcm-business", new Object[0]), v);
                    formula.setMsg(msg);
                    formulaResultList.add(Maps.newHashMap());
                }
            }

        }
        return formulaResultList;
    }

    // 判断公式是否能批量执行
    public static Boolean canBatchCal(AbstractFormula f) {
        // Starts true and turns false at the first registered collection function that is in
        // neither batch set; the flag never returns to true.
        AtomicBoolean canBatchCal = new AtomicBoolean(true);
        walkFormula(getExpression(f), e -> excuteCanBatchCal(e, canBatchCal));
        return canBatchCal.get();
    }

    // 批量计算时判断公式是否是浮动取数公式，简单判断
    public static Boolean isFloatFormula(String formula) {
        // Cached per thread by formula string; a formula with no "@" is answered false without
        // parsing.
        return (Boolean) ThreadCache.get(formula, () -> {
            AtomicBoolean isFloat = new AtomicBoolean(false);
            if (!formula.contains("@")){
                return isFloat.get();
            }
            walkFormula(getExpression(formula), e -> isFloatFormula(e, isFloat));
            return isFloat.get();
        });
    }

    // 判断固定取数公式能否批量计算
    private static void  excuteCanBatchCal(FunctionExpr e, AtomicBoolean canBatchCal) {
        // Only registered collection functions are judged, and only while the flag is still true;
        // other functions leave it unchanged.
        if (canBatchCal.get()
                && FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))) {
            canBatchCal.set(batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
                    || batchSupportFormulas4bcm.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)));
        }
    }

    // 判断是否为浮动取数公式，简单判断
    private static void isFloatFormula(FunctionExpr e, AtomicBoolean isFloat) {
        // Once a node has marked the formula floating, later nodes are skipped, so the first
        // floating function decides.
        if (isFloat.get()) {
            return;
        }
        String str = e.toString();
        // A ledger function floats only when its third parameter, quotes stripped, contains "|@";
        // an "@" in another argument does not count. Other functions float on any "@" in their
        // text.
        if (glFormulas.contains(e.getFuncionName().toLowerCase())) {
            String asstParam = e.getParameters().get(2).toString().replaceAll("\"", "");
            isFloat.set(asstParam.contains("|@"));
        } else {
            isFloat.set(str.contains("@"));
        }
    }

}
