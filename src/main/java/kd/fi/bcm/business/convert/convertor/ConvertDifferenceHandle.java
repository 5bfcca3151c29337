/*
 * Computes conversion differences for one organisation, scenario, year, period and process, and
 * writes them to the OLAP cube. generate runs executeCvtDiff and then agg2EntityInputTraDif.
 * executeCvtDiff loads the active difference definitions and groups them by ascending priority.
 * For each group, executeByGroup runs business rules and drops definitions that are not effective
 * for the period or entity. It then expands the left and right formulas over member combinations
 * found in the cube, evaluates all right sides in one batch and saves the non-zero results. The
 * cached member records, the dimension-number maps, bizRuleSrv and acctNums are shared instance
 * state that these steps fill and read in this order.
 */
package kd.fi.bcm.business.convert.convertor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtDiffModel;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.compress.utils.Sets;

/**
 * 折算差处理类
 */
public class ConvertDifferenceHandle extends AbstractConvertor {

    /**
     * Maps member id to a member record holding id, number and longnumber. It stays empty until
     * getCvtDiffsGroup fills it, and getConvertDifferenceSuitMember and checkEntity look members
     * up here by the entry's memberid.
     */
    private Map<Object, DynamicObject> allMembers = new HashMap<>(16);
    /**
     * These three dimensions are written as fixed values by addfixedDimension, so getFilterFields
     * removes them from the cross dimensions of the save.
     */
    private static String[] fixDim = {PresetConstant.ENTITY_DIM, PresetConstant.SCENE_DIM, PresetConstant.CURRENCY_DIM};
    /**
     * Keyed by dimension short number with the dimension's dseq as value, and handed to every
     * CvtDiffModel.
     */
    private Map<String, Integer> dimOrderMap = new HashMap<>(16);
    /**
     * Formula parameters name dimensions by short number while SQLBuilder filters and result
     * columns use the full number, so both directions are kept.
     */
    private Map<String, String> dimNumber2ShortNumMap = new HashMap<>(16);
    private Map<String, String> dimShortNum2NumberMap = new HashMap<>(16);
    /**
     * Created in initBizRuleExecuteCtx, which executeCvtDiff calls before any executeByGroup, so
     * it is null until then.
     */
    private BizRuleExecuteService bizRuleSrv;
    /**
     * Account members named in right formulas. agg2EntityInputTraDif later merges this set with
     * the context's account scope, or clears it.
     */
    private Set<String> acctNums = new HashSet<>(16);

    public ConvertDifferenceHandle(ICvtContext ctx) {
        super(ctx);
        // Must run in the constructor because every later formula or SQL step translates between
        // number and short number through these maps.
        initDimInfoMap();
    }

    private void initDimInfoMap() {
        // 获得维度顺序
        String dimOrderMapKey = "dimOrderMap|" + _ctx.getModelVo().id;
        // Cached per model id. On a miss the loader reads bcm_dimension once and joins the two
        // codes as "short|number", so one cached map carries both codes plus the order. For
        // example, short number S and number N with dseq 3 give the key "S|N" with value 3.
        Map<String, Integer> temp = GlobalCacheServiceHelper.getOrLoadNode(dimOrderMapKey, () -> {
            Map<String, Integer> dimOrderMap = new HashMap<>(16);
            BusinessDataServiceHelper.loadFromCache("bcm_dimension", "number, shortnumber, dseq",
                    new QFBuilder("model", "=", _ctx.getModelVo().id).toArray()).values()
                    .forEach(e -> dimOrderMap.put(e.getString("shortnumber") + "|" + e.getString("number"), e.getInt("dseq")));
            return dimOrderMap;
        });
        // Splits each cached key back on "|" into the short number (index 0) and the number (index
        // 1) to fill the three instance maps.
        temp.forEach((key, value) -> {
            String[] split = key.split("\\|");
            dimOrderMap.put(split[0], value);
            dimNumber2ShortNumMap.put(split[1], split[0]);
            dimShortNum2NumberMap.put(split[0], split[1]);
        });
    }

    /**
     * 获得折算差并分组
     */
    private Map<Integer, List<DynamicObject>> getCvtDiffsGroup() {
        // Definitions are limited to this model and status "1", to the context template (matched
        // by number, not id) when one is set, and to the ids CheckUtil returns for this model and
        // scenario.
        QFBuilder qf = new QFBuilder("model", "=", _ctx.getModelVo().id);
        if (_ctx.getTemplateId() != null) {
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(_ctx.getTemplateId(), "bcm_templateentity", "number");
            qf.add("multitemplate.fbasedataid.number", "=", template.getString("number"));
        }
        qf.add("status", "=", "1");
        Set<Long> ids = CheckUtil.getApplySceneTmpls(_ctx.getModelVo().id, _ctx.getScenarioVo().id, "bcm_convertdiffentity");
        QFBuilder cvtqf = qf;
        cvtqf.add("id", "in", ids);
        Collection<DynamicObject> cvtDiffs = BusinessDataServiceHelper.loadFromCache("bcm_convertdiffentity",
                cvtqf.toArray()).values();
        if (cvtDiffs.isEmpty()) {
            // Null means there is nothing to run. executeCvtDiff checks this only after it has
            // created the business rule context.
            return null;
        }

        // 指定模板时直接加载成员
        if (_ctx.getTemplateId() != null) {
            // The cache key below holds only model and scenario, so a template-filtered set is
            // loaded directly rather than stored under that key.
            allMembers = getMembers(cvtDiffs);
        } else {
            // 从缓存获取当前场景的折算差定义加载的成员
            String cvtDiffMembsKey = "cvtDiffMembs|" + _ctx.getModelVo().id + "|" + _ctx.getScenarioVo().id;
            // The loader runs only on a cache miss, so later calls for the same model and scenario
            // reuse the members loaded the first time.
            allMembers = GlobalCacheServiceHelper.getOrLoadNode(cvtDiffMembsKey, () -> getMembers(cvtDiffs));
        }

        // 按优先级分组
        Map<Integer, List<DynamicObject>> seqGroup = new TreeMap<>();
        for (DynamicObject dy : cvtDiffs) {
            Integer priority = dy.getInt("priority");
            List<DynamicObject> list = seqGroup.computeIfAbsent(priority, k -> new ArrayList<>(10));
            list.add(dy);
        }
        return seqGroup;
    }

    /**
     * Collects every entry's memberid per member entity (membermodel), so each member table is
     * queried once with an id "in" filter instead of once per entry.
     */
    private Map<Object, DynamicObject> getMembers(Collection<DynamicObject> cvtDiffs) {
        Map<String, Set<Long>> batchQueryMembMap = new HashMap<>(16);
        cvtDiffs.forEach(c -> c.getDynamicObjectCollection("entryentity").forEach(e -> {
            String membermodel = e.getString("dimension.membermodel");
            Set<Long> set = batchQueryMembMap.computeIfAbsent(membermodel, k -> new HashSet<>(16));
            set.add(e.getLong("memberid"));
        }));
        Map<Object, DynamicObject> allMembers = new HashMap<>(16);
        batchQueryMembMap.forEach((membermodel, idSet) -> {
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(membermodel,
                    "id, number, longnumber", new QFBuilder("id", "in", idSet).toArray());
            // All member tables are merged into one map keyed by id, which callers read with the
            // entry's memberid.
            allMembers.putAll(map);
        });
        return allMembers;
    }

    /**
     * 获得符合条件的维度组合，非公式维度要动态组合
     */
    private List<String> getConvertDifferenceSuitMember(DynamicObject cvtDiff, Set<String> suitDimShortNum) {
        // Returns one string per distinct data combination of the dynamic dimensions, such as
        // "A.x,B.y". It fills suitDimShortNum with their short numbers, returns an empty list when
        // there are none, and returns null when a formula cannot be parsed.
        List<String> dataList = new ArrayList<>(10);
        DynamicObjectCollection doc = cvtDiff.getDynamicObjectCollection("entryentity");
        if (doc.isEmpty()) {
            return dataList;
        }
        Map<String, Set<String>> olapSelectMap = new HashMap<>(16);

        for (DynamicObject e : doc) {
            String dimNum = e.getString("dimension.number");
            // Entity rows are handled by checkEntity, and year and period come from the conversion
            // context, so none of them becomes a dynamic dimension.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) || DimTypesEnum.YEAR.getNumber().equals(dimNum)
                    || DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
                continue;
            }
            // The dimension is marked dynamic before its member is checked. A row whose member
            // cannot be resolved still marks it, leaving an empty set that the filter loop below
            // ignores.
            suitDimShortNum.add(dimNumber2ShortNumMap.get(dimNum));
            Set<String> membSet = olapSelectMap.computeIfAbsent(dimNum, k -> new HashSet<>(16));

            DynamicObject member = allMembers.get(e.getLong("memberid"));
            // A non-zero propertyid_id marks a property-based range. In that case memberid is
            // passed straight to MembRangeItem with the custom flag set, and no member record is
            // needed.
            boolean isCustom = e.get("propertyid_id") != null && e.getLong("propertyid_id") != 0L;
            if (member == null && !isCustom) {
                continue;
            }
            // With bound 10 and no property, only the member's own number is used. Every other
            // bound is expanded into a member set through MembRangeItem.
            if (!isCustom && e.getInt("membbound") == 10) {
                membSet.add(member.getString("number"));
                continue;
            }
            // The key holds only memberid and bound, and checkEntity builds the same key, so a
            // range expanded once is reused by both methods and across calls.
            String membRangeKey = "cvtDiffMembs|" + e.getLong("memberid") + "|" + e.getInt("membbound");
            Set<String> membRangeSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
                Set<String> tempSet = new HashSet<>(16);
                if (isCustom) {
                    new MembRangeItem(e.getString("dimension.membermodel"), e.getLong("memberid"), null,
                            RangeEnum.getRangeByVal(e.getInt("membbound")),
                            true, _ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
                } else {
                    new MembRangeItem(e.getString("dimension.membermodel"), member.getLong("id"), member.getString("longnumber"),
                            member.getString("number"), RangeEnum.getRangeByVal(e.getInt("membbound")), false,
                            _ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
                }
                return tempSet;
            });
            membSet.addAll(membRangeSet);
        }
        // 不存在动态维度时，不需要获取组合
        if (suitDimShortNum.isEmpty()) {
            return dataList;
        }

        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        String rightFormula = cvtDiff.getString("rightformula");

        // Each V(...) term of the right formula is parsed on its own so that its dimension
        // parameters can be read below.
        List<String> vList = ChkFormulaServiceHelper.getVList(rightFormula);
        List<IFormula> formulas = new ArrayList<>(10);
        try {
            for (String v : vList) {
                formulas.addAll(parser.parse(v, coder).p2);
            }
        } catch (Exception e) {
            // Any parse failure records a message with the definition's number and name. Returning
            // null makes executeByGroup skip this definition.
            errorMsgs.add(String.format(ResManager.loadKDString("折算差：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0",
                    "fi-bcm-business", new Object[0]), cvtDiff.getString("number"), cvtDiff.getString("name")));
            return null;
        }

        for (IFormula f : formulas) {
            // Joins the year members named in this formula's parameters. The result is empty when
            // the formula names no year.
            String year = f.getParamList().stream().map(s -> {
                String[] split1 = VDmFormula.splitDimAndMemb(s.toString());
                if (Objects.equals(split1[0], SysDimensionEnum.Year.getNumber())) {
                    return split1[1];
                }
                return "";
            }).collect(Collectors.joining());
            String changedYear = "";

            for (int i = 0; i < f.getParamList().size(); i++) {
                ParamItem pi = f.getParamList().get(i);

                // Each parameter reads as "shortnumber.member". The short number is translated
                // back to the dimension number to pick the rule below.
                String[] split = pi.toString().split("\\.");
                String dimNum = dimShortNum2NumberMap.get(split[0]);
                String memberNum = split[1];
                //主币处理将范围扩大到币别维
                if (dimNum.equals(SysDimensionEnum.Currency.getNumber())) {
                    // CvtBefore maps to the source currency and any other currency member to the
                    // converted currency, so the query covers both sides of the conversion.
                    if ("CvtBefore".equals(memberNum)) {
                        memberNum = _ctx.getSrcCurrencyVo().number;
                    } else {
                        memberNum = _ctx.getCvtCurrencyVo().number;
                    }
                } else if (dimNum.equals(DimTypesEnum.PERIOD.getNumber())) {
                    if ("CurrentPeriod".equals(memberNum)) {
                        // LastPeriod is resolved from the formula's year, or else the conversion
                        // year. The previous period can fall in another year, which is kept in
                        // changedYear so its data is also selected.
                        memberNum = _ctx.getCvtPeriodVo().number;
                    } else if ("LastPeriod".equals(memberNum)) {
                        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(_ctx.getModelVo().number,
                                StringUtils.isNotEmpty(year) ? year : _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, true);
                        memberNum = lastPeriod[1];
                        changedYear = lastPeriod[0];
                    }
                } else if (dimNum.equals(DimTypesEnum.ACCOUNT.getNumber()) && StringUtils.isNotEmpty(memberNum)) {
                    // Named accounts are kept in acctNums so that the aggregation in
                    // agg2EntityInputTraDif can be limited to them.
                    acctNums.add(memberNum);
                }

                Set<String> membSet = olapSelectMap.computeIfAbsent(dimNum, k -> new HashSet<>(16));
                membSet.add(memberNum);
            }

            // Any difference adds changedYear to the year set. This includes a formula that names
            // a year but no LastPeriod, where changedYear stays empty.
            if (!Objects.equals(year, changedYear)) {
                if (olapSelectMap.containsKey(DimTypesEnum.YEAR.getNumber())) {
                    Set<String> years = olapSelectMap.get(DimTypesEnum.YEAR.getNumber());
                    years.add(changedYear);
                    olapSelectMap.put(DimTypesEnum.YEAR.getNumber(), years);
                } else {
                    HashSet<String> years = new HashSet<>(4);
                    years.add(changedYear);
                    olapSelectMap.put(DimTypesEnum.YEAR.getNumber(), years);
                }
            }

        }

        // Selects every dimension of the model with the context measures. It starts from the
        // conversion org, scenario, year and period, and the process when the formulas name none,
        // with Rpt queried as IRpt.
        SQLBuilder sql = new SQLBuilder(_ctx.getModelVo().number);
        sql.addSelectField(dimNumber2ShortNumMap.keySet().toArray(new String[0]));
        sql.addMeasures(_ctx.getMeasures());
        sql.addFilter(DimTypesEnum.ENTITY.getNumber(), _ctx.getCvtOrgVo().number);
        sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), _ctx.getScenarioVo().number);
        sql.addFilter(DimTypesEnum.YEAR.getNumber(), _ctx.getCvtYearVo().number);
        sql.addFilter(DimTypesEnum.PERIOD.getNumber(), _ctx.getCvtPeriodVo().number);
        if (!olapSelectMap.containsKey(DimTypesEnum.PROCESS.getNumber())
                || olapSelectMap.get(DimTypesEnum.PROCESS.getNumber()).isEmpty()) {
            sql.addFilter(DimTypesEnum.PROCESS.getNumber(),
                    Objects.equals(_ctx.getProcess(), "Rpt") ? "IRpt" : _ctx.getProcess());
        }

        // Each non-empty member set replaces the default filter. Year, period and process sets
        // also get the current value, so the conversion slice itself is never dropped. Empty sets
        // leave the default filter in place.
        olapSelectMap.forEach((dimKey, values) -> {
            if (!values.isEmpty()) {
                if (dimKey.equals(DimTypesEnum.YEAR.getNumber())) {
                    values.add(_ctx.getCvtYearVo().number);
                } else if (dimKey.equals(DimTypesEnum.PERIOD.getNumber())) {
                    values.add(_ctx.getCvtPeriodVo().number);
                } else if (dimKey.equals(DimTypesEnum.PROCESS.getNumber())) {
                    values.add(Objects.equals(_ctx.getProcess(), "Rpt") ? "IRpt" : _ctx.getProcess());
                }
                sql.replaceOrAddFilter(dimKey, values.toArray(new String[0]));
            }
        });

        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            StringBuilder bf = new StringBuilder();
            // Writes the dynamic dimensions in suitDimShortNum's iteration order, and deleteCharAt
            // removes the trailing comma. The set is non-empty here, so there is always a comma to
            // remove. For example, A=x and B=y give "A.x,B.y".
            suitDimShortNum.forEach(dimNum -> bf.append(dimNum).append('.').append(rs.getString(dimShortNum2NumberMap.get(dimNum))).append(','));
            bf.deleteCharAt(bf.length() - 1);
            // Removes repeated combinations but keeps first-seen order. Left and right formulas
            // are both expanded from this one list, so their items line up by index.
            if (!dataList.contains(bf.toString())) {
                dataList.add(bf.toString());
            }
        }
        return dataList;
    }

    public void generate() {
        // Does nothing when the context has no conversion-difference audit trail member.
        if (_ctx.getCvtDiffAudittrial() == null) {
            return;
        }
        // The differences must be saved before the aggregation script runs, because the script
        // reads the saved values.
        executeCvtDiff();
        this.agg2EntityInputTraDif();
    }

    /**
     * 执行折算差计算
     */
    private void executeCvtDiff() {
        boolean isTrue = true;
        // 先获得组织适用的折算差规则并分组，按执行优先级处理
        Map<Integer, List<DynamicObject>> seqGroup = getCvtDiffsGroup();
        // The rule service is created before the null check, so it always exists once this method
        // has run.
        initBizRuleExecuteCtx();
        if (seqGroup == null) {
            return;
        }
        // 初始化计算上下文
        ICalContext ctx = new CalContext(_ctx.getModelVo().number, _ctx.getCvtOrgVo().number,
                _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number, _ctx.getScenarioVo().number,
                _ctx.getCvtCurrencyVo().number);
        ctx.setProperty("isCvtDiff", isTrue);
        ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), Objects.equals(_ctx.getProcess(), "Rpt")
                ? "IRpt" : _ctx.getProcess());
        ctx.setProperty("srcCurrency", _ctx.getSrcCurrencyVo().number);
        ctx.setProperty("process", _ctx.getProcess());
        ModelRate modelRate = ExchangeQueryHelper.getModeRate(_ctx.getBaseData());
        // The rate schema is looked up by the real organisation number, not by the conversion org.
        RateSchema rateSchema = modelRate.getRateSchemaByOrgNum(_ctx.getRealOrgNum());
        ctx.setProperty("exchangeRate", rateSchema.getRateSchemaNumber());
        // Groups run in ascending priority, and each group saves its results before the next group
        // begins.
        seqGroup.forEach((priority, list) -> {
            executeByGroup(ctx, priority, list);
        });
    }

    private void executeByGroup(ICalContext ctx, Integer priority, List<DynamicObject> cvtDiffs) {
        // 先执行业务规则，再落地
        Set<Long> templateIds = new HashSet<>(16);
        // Template ids are collected only from definitions with unbizrule set. One such definition
        // with no template sets existNotAssociatedTpl.
        boolean existNotAssociatedTpl = false;
        for (DynamicObject cd : cvtDiffs) {
            if (cd.getBoolean("unbizrule")) {
                DynamicObjectCollection doc = cd.getDynamicObjectCollection("multitemplate");
                doc.forEach(dy -> templateIds.add(dy.getLong("fbasedataid.id")));
                if (doc.isEmpty()) {
                    existNotAssociatedTpl = true;
                }
            }
        }

        List<Long> list = new ArrayList<>(10);
        // Chooses the rule templates. A context template gives that single id with fromRpt true. A
        // definition without templates gives an empty list with fromRpt false. Otherwise the
        // collected ids are used with fromRpt true, and that list may be empty.
        if (_ctx.getTemplateId() != null) {
            list.add((Long) _ctx.getTemplateId());
            setBizRuleExecuteParams(list, true);
        } else if (existNotAssociatedTpl) {
            setBizRuleExecuteParams(list, false);
        } else {
            list.addAll(templateIds);
            setBizRuleExecuteParams(list, true);
        }

        // 是否进行业务规则的判断
        if (_ctx.getTemplateId() != null || existNotAssociatedTpl || !list.isEmpty()) {
            // Rpt批次时分别执行IRpt和RAdj批次的业务规则
            String processNum = Objects.equals(ctx.getProcess(), "Rpt") ? "IRpt" : ctx.getProcess();
            // For Rpt, rules run first for IRpt with type ALL and then for RAdj with ALL and
            // EXTCONV_ONLY. Any other process runs ADJEJE_ONLY rules for itself.
            if ("Rpt".equals(ctx.getProcess())) {
                // 执行IRpt批次的业务规则
                bizRuleSrv.executeRule(Collections.singletonList("IRpt"), _ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ALL);
                // 执行RAdj批次的业务规则
                bizRuleSrv.executeRuleMultiRuleExecuteType(Collections.singletonList("RAdj"),
                        _ctx.getCvtCurrencyVo().number, Sets.newHashSet(BizRuleExecuteTypeEnum.ALL, BizRuleExecuteTypeEnum.EXTCONV_ONLY));
                log.info(String.format(ResManager.loadKDString("组织“%s”执行业务规则完成。", "AbstractConvertService_2",
                        "fi-bcm-business", new Object[0]), _ctx.getCvtCurrencyVo().number));
            } else {
                // 执行当前批次的业务规则
                bizRuleSrv.executeRule(Collections.singletonList(processNum), _ctx.getCvtCurrencyVo().number, BizRuleExecuteTypeEnum.ADJEJE_ONLY);
                log.info(String.format(ResManager.loadKDString("组织“%s”执行业务规则完成。", "AbstractConvertService_2",
                        "fi-bcm-business", new Object[0]), _ctx.getCvtCurrencyVo().number));
            }
        }

        // 先批量分析同一优先级组内的折算差
        CalculateService service = new CalculateService(ctx);
        List<CvtDiffModel> result = new ArrayList<>(10);
        Set<String> accountNums = new HashSet<>(16);
        // The model's year ids in list order, which getEffectiveYears needs to build its
        // before-year and after-year ranges.
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(_ctx.getModelVo().id);
        for (DynamicObject cd : cvtDiffs) {
            boolean isEffective = isApply(_ctx.getCvtYearVo().id, _ctx.getCvtPeriodVo().id, cd.getDynamicObjectCollection("effective"),
                    yearIdsList);
            // Skips definitions that are not effective for the conversion year and period, or
            // whose entity rows exclude this organisation.
            if (!isEffective ||
                    !checkEntity(cd)) {
                continue;
            }
            Set<String> suitDimShortNum = new HashSet<>(16);
            List<String> suitMember = getConvertDifferenceSuitMember(cd, suitDimShortNum);
            // Null means a formula could not be parsed. Dynamic dimensions with no matching data
            // mean there is nothing to compute.
            if (suitMember == null || (!suitDimShortNum.isEmpty() && suitMember.isEmpty())) {
                continue;
            }
            // Left formulas are expanded over the same combinations as the right ones, so
            // lefts.get(i) is the target of right item i.
            List<String> lefts = getRunnableFormula(ctx, cd.getString("leftformula"), suitDimShortNum, suitMember);
            String right = cd.getString("rightformula");

            // 主币化币别替换
            right = right.replace("\"C.CvtBefore\"", "\"C." + _ctx.getSrcCurrencyVo().number + "\"");
            right = right.replace("\"C.CvtAfter\"", "\"C." + _ctx.getCvtCurrencyVo().number + "\"");

            if (ChkCheckServiceHelper.isSpecialFormula(right)) {// proc格式公式的情况
                // For a special formula, each V term is swapped for a placeholder {i} and expanded
                // on its own, then the outer expression is rebuilt once for each combination.
                String newFormula = "" + right;
                List<String> vList = ChkFormulaServiceHelper.getVList(right);
                List<String> changeVList = new ArrayList<>(10);
                boolean isCountMatch = false;
                for (int i = 0; i < vList.size(); i++) {
                    String v = vList.get(i);
                    newFormula = newFormula.replace(v, "{" + i + "}");
                    List<String> newVList = getRunnableFormula(ctx, v, suitDimShortNum, suitMember);
                    // Every V term must expand to exactly as many items as the left side. At the
                    // first mismatch a message is recorded, the loop stops and the flag stays
                    // false, so nothing is added.
                    if (newVList == null || lefts.size() != newVList.size()) {
                        isCountMatch = false;
                        errorMsgs.add(String.format(ResManager.loadKDString("折算差：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0",
                                "fi-bcm-business", new Object[0]), cd.getString("number"), cd.getString("name")));
                        break;
                    } else {
                        changeVList.addAll(newVList);
                        isCountMatch = true;
                    }
                }
                if (isCountMatch) {
                    for (int i = 0; i < lefts.size(); i++) {
                        String fullFormula = "" + newFormula;
                        for (int j = 0; j < vList.size(); j++) {
                            // changeVList stores each term's expansions in one block, so term j
                            // for combination i sits at j*lefts.size()+i. For example, with 3
                            // lefts, term 1's item for combination 2 is at index 5.
                            fullFormula = fullFormula.replace("{" + j + "}", changeVList.get(j * lefts.size() + i));
                        }
                        ExpressStatus rstatus = service
                                .addCalculateExpress(ChkCheckServiceHelper.changePercentToDec(fullFormula));
                        CvtDiffModel resultModel = new CvtDiffModel(lefts.get(i), rstatus, _ctx, dimOrderMap);
                        accountNums.add(resultModel.getLeftAccountNumber());
                        result.add(resultModel);
                    }
                }
            } else {
                List<String> rights = getRunnableFormula(ctx, right, suitDimShortNum, suitMember);
                // A null or shorter right-side list records a parse message, and this definition
                // then adds no expressions.
                if (rights == null || lefts.size() != rights.size()) {
                    errorMsgs.add(String.format(ResManager.loadKDString("折算差：%1$s %2$s公式解析错误。", "ConvertDifferenceHandle_0",
                            "fi-bcm-business", new Object[0]), cd.getString("number"), cd.getString("name")));
                } else {
                    for (int i = 0; i < rights.size(); i++) {
                        ExpressStatus rstatus = service
                                .addCalculateExpress(ChkCheckServiceHelper.changePercentToDec(rights.get(i)));
                        CvtDiffModel resultModel = new CvtDiffModel(lefts.get(i), rstatus, _ctx, dimOrderMap);
                        accountNums.add(resultModel.getLeftAccountNumber());
                        result.add(resultModel);
                    }
                }
            }
        }

        // Keeps only leaf accounts of this model whose data type is in the conversion set. When
        // none remain, the group neither calculates nor saves anything.
        accountNums = handleAcctFilter(accountNums);
        if (accountNums.isEmpty()) {
            return;
        }

        service.batchCalculate();
        // The context's save list is shared by every group, so it is cleared here to stop the
        // previous group's pairs from being saved again.
        _ctx.getSaveValPairs().clear();
        for (CvtDiffModel r : result) {
            if (accountNums.contains(r.getLeftAccountNumber())) {
                r.setRightresult(service);
                // Zero results are not saved, and results whose left account was filtered out are
                // skipped.
                if (BigDecimal.ZERO.compareTo(r.getRightresult()) != 0) {
                    _ctx.addSaveValPair(Pair.onePair(r.getLeftParams(), r.getRightresult()));
                }
            }
        }

        List<Pair<String[], Object>> saveValPairs = _ctx.getSaveValPairs();
        if (!saveValPairs.isEmpty()) {
            OlapSaveBuilder save = new OlapSaveBuilder(_ctx.getModelVo().number);
            save.setSourceEnum(OlapSourceEnum.T3);
            save.setNeedMonitorDataStatus(_ctx.isNeedMonitorDataStatus());
            // Entity, scenario and currency are written as fixed values, and every other selected
            // dimension is a cross dimension taken from each pair's parameters.
            save.setCrossDimensions(this.getFilterFields().toArray(new String[0]));
            save.setMeasures(_ctx.getMeasures());
            // 固定维度不设参数
            this.addfixedDimension(save);
            save.setCellSet(saveValPairs);
            save.doSave();
        }
    }

    /**
     * 获得可执行的表达式
     */
    private List<String> getRunnableFormula(ICalContext ctx, String formula, Set<String> suitDimShortNum,
                                            List<String> suitMember) {
        List<String> formulas = new ArrayList<>(10);
        // When there are no dynamic combinations the formula is kept as a single item and only
        // gets default dimensions filled in.
        formulas.add(formula);
        // 不存在动态维度时，不需要做动态组合
        if (!suitMember.isEmpty()) {
            // The dynamic dimensions are first removed from every V function, then the members of
            // each combination are appended, giving one formula per combination in suitMember
            // order.
            formula = removeDimFromFermula(formula, suitDimShortNum);
            formulas = cartesianFormula(suitMember, formula);
        }
        // Adds default dimensions using the conversion year and period.
        formulas = ChkCheckServiceHelper.fixDefaultDim(ctx, formulas, _ctx.getCvtYearVo().number, _ctx.getCvtPeriodVo().number);
        return formulas;
    }

    /**
     * 剔除Excel公式中的维度
     */
    private static String removeDimFromFermula(String formula, Set<String> dimkey) {
        Expression exp = null;
        try {
            exp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            // A formula that cannot be parsed stops the run with a KDBizException that contains
            // the formula text.
            throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("勾稽检查去除通配符解析Excel公式异常，公式：%s。",
                    "ChkCheckServiceHelper_5", "fi-bcm-business", new Object[0]), formula)));
        }
        ExcelFormulaPaserHelper.walk(exp, expr -> {
            if (expr instanceof FunctionExpr
                    && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
                FunctionExpr fun = ((FunctionExpr) expr);
                for (int i = 0; i < fun.getParameters().size(); i++) {
                    // Each V parameter is cast to a string literal and its dimension is taken as
                    // the text before the first dot.
                    StringExpr pi = (StringExpr) fun.getParameters().get(i);
                    String sn = pi.getValue().split("\\.")[0];
                    if (dimkey.contains(sn)) {
                        fun.getParameters().remove(i);
                        // Removing an item shifts the later parameters left, so the index is
                        // stepped back to check the one that moved into this slot.
                        i--;
                    }
                }
            }
        });
        return exp.toString();
    }

    /**
     * 按每个维度组合，将组合中的成员追加为公式中V函数的参数
     */
    private static List<String> cartesianFormula(List<String> dimcarte, String formula) {
        // The formula is parsed again for each combination, because appending parameters changes
        // the parsed tree.
        List<String> list = new ArrayList<>(dimcarte.size());
        try {
            for (String s : dimcarte) {
                Expression exp = ExcelFormulaPaserHelper.parse(formula);
                String[] ss = s.split(",");
                // Every "short.member" part becomes a new string parameter of every V function.
                // For example, "A.x,B.y" turns V("C.z") into V("C.z","A.x","B.y").
                for (String str : ss) {
                    ExcelFormulaPaserHelper.walk(exp, expr -> {
                        if (expr instanceof FunctionExpr
                                && ((FunctionExpr) expr).getFuncionName().equalsIgnoreCase("V")) {
                            FunctionExpr fun = ((FunctionExpr) expr);
                            StringExpr s1 = new StringExpr(str.trim());
                            fun.getParameters().add(s1);
                        }
                    });
                }
                list.add(exp.toString());
            }
        } catch (Exception ignored) {
            // ignored 忽略异常，空值校验针对返回的List
        }
        return list;
    }

    /**
     * 获取非汇总科目
     */
    private Set<String> handleAcctFilter(Set<String> membs) {
        // Keeps an account only when it belongs to this model, is a leaf, and has a data type from
        // getCvtAcctDataType.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", _ctx.getModelVo().id);
        qf.add("datatype", "in", getCvtAcctDataType());
        qf.add("number", "in", membs);
        qf.add("isleaf", "=", "1");
        Map<Object, DynamicObject> coll = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree",
                "number", qf.toArray());
        Set<String> numbers = new HashSet<>(16);
        coll.values().forEach(e -> numbers.add(e.getString("number")));
        return numbers;
    }

    /**
     * 该折算差是否适用于该组织
     */
    private boolean checkEntity(DynamicObject cvtDiff) {
        DynamicObjectCollection doc = cvtDiff.getDynamicObjectCollection("entryentity");
        // A definition with no entries applies to every organisation.
        if (doc.isEmpty()) {
            return true;
        }
        Set<String> entitys = new HashSet<>(16);
        for (DynamicObject e : doc) {
            // Only entity rows are read, and their members or expanded ranges are combined into
            // one set.
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getString("dimension.number"))) {
                DynamicObject member = allMembers.get(e.getLong("memberid"));
                boolean isCustom = e.get("propertyid_id") != null && e.getLong("propertyid_id") != 0L;

                // 仅成员本身时直接取成员编码
                if (!isCustom && e.getInt("membbound") == 10 && member != null) {
                    entitys.add(member.getString("number"));
                    continue;
                }

                String membRangeKey = "cvtDiffMembs|" + e.getLong("memberid") + "|" + e.getInt("membbound");
                Set<String> membRangeSet = GlobalCacheServiceHelper.getOrLoadNode(membRangeKey, () -> {
                    Set<String> tempSet = new HashSet<>(16);
                    if (isCustom) {
                        new MembRangeItem(e.getString("dimension.membermodel"), e.getLong("memberid"), null,
                                RangeEnum.getRangeByVal(e.getInt("membbound")), true, _ctx.getModelVo().id)
                                .matchItems(m -> tempSet.add(m.number));
                    } else {
                        // A non-custom row whose member is missing caches an empty set, so it adds
                        // no organisations.
                        if (member != null) {
                            new MembRangeItem(e.getString("dimension.membermodel"), member.getLong("id"), member.getString("longnumber"),
                                    member.getString("number"), RangeEnum.getRangeByVal(e.getInt("membbound")), false,
                                    _ctx.getModelVo().id).matchItems(m -> tempSet.add(m.number));
                        }
                    }
                    return tempSet;
                });
                if (!membRangeSet.isEmpty()) {
                    entitys.addAll(membRangeSet);
                }
            }
        }
        if (!entitys.isEmpty()) {
            // When at least one entity was resolved, the real organisation number must be among
            // them. If none was resolved, the definition applies.
            return entitys.contains(_ctx.getRealOrgNum());
        }
        return true;
    }

    /**
     * 将EntityInput与TraDif聚合至EntityInputTraDif
     */
    private void agg2EntityInputTraDif() {

        // Nothing is aggregated when the context has no EntityInputTraDif member, or when that
        // member's storage type is DYNAMIC.
        if (_ctx.getEntityInputTraDif() == null) {
            return;
        }

        if (_ctx.getEntityInputTraDif().getStorageType() == StorageTypeEnum.DYNAMIC) {
            return;
        }

        RunScriptBuilder run = new RunScriptBuilder(_ctx.getModelVo().number);
        run.setSourceEnum(OlapSourceEnum.T3);
        // Builds the script EntityInputTraDif = EntityInput + TraDif on the audit trail dimension,
        // scoped to the conversion org, year, period, scenario, currency and process.
        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInputTraDif"));
        run.appendEqualSign();
        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput"));
        run.addV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "TraDif"));
        run.endRunExpress();

        run.addDimensionScope(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        run.addDimensionScope(PresetConstant.FY_DIM, _ctx.getCvtYearVo().number);
        run.addDimensionScope(PresetConstant.PERIOD_DIM, _ctx.getCvtPeriodVo().number);
        run.addDimensionScope(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        run.addDimensionScope(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
        run.addDimensionScope(PresetConstant.PROCESS_DIM, Objects.equals(_ctx.getProcess(), "Rpt") ? "IRpt" : _ctx.getProcess());

        // When the context has an account scope, its accounts are added to those from the
        // formulas. Otherwise the set is cleared and the script runs for all accounts.
        Optional<Pair<String, String[]>> accout = _ctx.getScopes().stream().filter(p -> PresetConstant.ACCOUNT_DIM.equals(p.p1))
                .findFirst();
        if (accout.isPresent()) {
            acctNums.addAll(Arrays.asList(accout.get().p2));
        } else {
            acctNums.clear();
        }
        if (!acctNums.isEmpty()) {
            run.addDimensionScope(PresetConstant.ACCOUNT_DIM, acctNums.toArray(new String[0]));
        }
        run.runScript();
    }

    @Override
    protected List<String> getFilterFields() {
        // Returns all selected dimension keys except the three fixed dimensions that
        // addfixedDimension writes.
        String[] allDimKeys = _ctx.getSelectDimKes();
        List<String> filterDimKeys = new ArrayList<>(allDimKeys.length);
        filterDimKeys.addAll(Arrays.asList(allDimKeys));
        filterDimKeys.removeAll(Arrays.asList(fixDim));
        return filterDimKeys;
    }

    private void addfixedDimension(OlapSaveBuilder save) {
        save.addFixedDimension(PresetConstant.ENTITY_DIM, _ctx.getCvtOrgVo().number);
        save.addFixedDimension(PresetConstant.SCENE_DIM, _ctx.getScenarioVo().number);
        save.addFixedDimension(PresetConstant.CURRENCY_DIM, _ctx.getCvtCurrencyVo().number);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return null;
    }

    private void setBizRuleExecuteParams(List<Long> templateIds, boolean isFromRpt) {
        // Must be called before executeRule, because the service reads these templates and the
        // fromRpt flag when it runs.
        bizRuleSrv.setTemplateIds(templateIds);
        bizRuleSrv.setFromRpt(isFromRpt);
    }

    /**
     * 初始化业务规则执行上下文，不带货币维
     */
    private void initBizRuleExecuteCtx() {
        // The context holds model, org, year, period and scenario, with no currency. The currency
        // is passed to each executeRule call instead.
        ExecuteContext exeCtx = new ExecuteContext(SimpleItem.newOne(_ctx.getModelVo().id, _ctx.getModelVo().number),
                SimpleItem.newOne(_ctx.getCvtOrgVo().id, _ctx.getCvtOrgVo().number),
                SimpleItem.newOne(_ctx.getCvtYearVo().id, _ctx.getCvtYearVo().number),
                SimpleItem.newOne(_ctx.getCvtPeriodVo().id, _ctx.getCvtPeriodVo().number),
                SimpleItem.newOne(_ctx.getScenarioVo().id, _ctx.getScenarioVo().number), false);
        bizRuleSrv = new BizRuleExecuteService(exeCtx);
    }


    public static boolean isApply(Long curyearid, Long curperiodid, DynamicObjectCollection effectives, List<Long> yearIdsList) {
        // Returns true when there are no effective rows or when the current year or period id is
        // null or zero.
        if (effectives.isEmpty() || curyearid == null || curperiodid == null || curyearid == 0L || curperiodid == 0L) {
            return true;
        }

        Map<Long, Set<Long>> yes = new HashMap<>(16);
        Map<Long, Set<Long>> no = new HashMap<>(16);

        // Rows with applytype "1" fill the allow map and all others fill the deny map, each as
        // year id to period ids. A row without a year uses the current year, and a row without a
        // period uses the current period.
        for (DynamicObject edy : effectives) {
            String applytype = edy.getString("applytype");
            String yearscope = edy.getString("yearscope");
            Set<Long> years = edy.get("effectiveyear") == null ? null : getEffectiveYears(edy.getLong("effectiveyear.id"), yearscope, yearIdsList);
            Long tmpPeriodId = edy.get("effectiveperiod") == null ? curperiodid : edy.getLong("effectiveperiod.id");
            if ("1".equals(applytype)) {
                if (years == null) {
                    Set<Long> periodIds = yes.computeIfAbsent(curyearid, k -> new HashSet<>(16));
                    periodIds.add(tmpPeriodId);
                } else {
                    for (Long y : years) {
                        Set<Long> periodIds = yes.computeIfAbsent(y, k -> new HashSet<>(16));
                        periodIds.add(tmpPeriodId);
                    }
                }
            } else {
                if (years == null) {
                    Set<Long> periodIds = no.computeIfAbsent(curyearid, k -> new HashSet<>(16));
                    periodIds.add(tmpPeriodId);
                } else {
                    for (Long y : years) {
                        Set<Long> periodIds = no.computeIfAbsent(y, k -> new HashSet<>(16));
                        periodIds.add(tmpPeriodId);
                    }
                }
            }
        }

        // Returns false when the allow map is non-empty but lacks the current year and period, or
        // when the deny map holds them. For example, an allow entry for year Y with period P1
        // rejects Y with P2.
        if ((!yes.isEmpty() && (yes.get(curyearid) == null || !yes.get(curyearid).contains(curperiodid)))
                || (!no.isEmpty() && no.get(curyearid) != null && no.get(curyearid).contains(curperiodid))) {
            return false;
        }
        return true;

    }

    public static Set<Long> getEffectiveYears(long effectiveYearId, String yearscope, List<Long> yearIdsList) {
        // Walks the model's year list in order. "3" collects ids up to and including the effective
        // year, or all ids when it is absent. "4" collects ids from the effective year onward, or
        // none when it is absent. For example, with [A,B,C] and B, "3" gives {A,B} and "4" gives
        // {B,C}.
        Set<Long> yearIds = new HashSet<>(16);
        switch (yearscope) {
            // 自定义年
            case "2":
                yearIds.add(effectiveYearId);
                break;
            // 指定年之前
            case "3":
                for (Long year : yearIdsList) {
                    yearIds.add(year);
                    if (year == effectiveYearId) {
                        break;
                    }
                }
                break;
            // 指定年之后
            case "4":
                boolean startInsert = false;
                for (Long year : yearIdsList) {
                    if (year == effectiveYearId) {
                        startInsert = true;
                    }
                    if (startInsert) {
                        yearIds.add(year);
                    }
                }
                break;
            default:
                yearIds.add(effectiveYearId);
                break;
        }
        return yearIds;
    }

}
