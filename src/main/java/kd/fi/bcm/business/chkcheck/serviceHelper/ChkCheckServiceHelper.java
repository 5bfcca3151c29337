/*
 * Holds the static steps of a check-formula run over one calculation context. check wraps the
 * context in a CalculateService and passes it to the report or merge check service. The
 * multi-report overload builds one context per (org, template) row and checks each in turn. The
 * other methods read and write shared context properties such as "orgIds", "orgparent",
 * "cslSchemeId", "processIds" and "report_process", so the methods that fill a property must run
 * before those that read it. Along the way they load and filter formulas, rewrite formula text,
 * register and evaluate expressions, compare the results, and find or create bcm_chkreport rows.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkResultModel;
import kd.fi.bcm.business.chkcheck.model.MultiTemplateModel;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.AbstractChkCheckService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckMergeService;
import kd.fi.bcm.business.chkcheck.serviceHelper.service.ChkCheckService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang3.StringUtils;

/**
 * 勾稽检查：公式的查找与过滤、上下文准备、表达式登记、结果判定与报告填写。
 */
public class ChkCheckServiceHelper {

    private static final String FORMULA_ENTITY = "bcm_chkformulasetting";
    private static final String REPORT_ENTITY = "bcm_chkreport";
    /**
     * Matches an unsigned decimal followed by a percent sign, and group 1 holds the number, so
     * "12.5%" gives "12.5".
     */
    private static final Pattern PERCENT = Pattern.compile("(\\d+(\\.\\d+)?)%");
    /**
     * Matches either a double-quoted literal, in which "" stands for an embedded quote, or a run
     * of capital letters, which is a position code in an encoded expression.
     */
    private static final Pattern CODE = Pattern.compile("\"(?:[^\"]|\"\")*\"|[A-Z]+");

    /**
     * Anonymous subclass with no overrides, so report-level checks use AbstractChkCheckService's
     * own behaviour, and one instance serves every call.
     */
    private static final ChkCheckService REPORT_CHECK_SERVICE = new AbstractChkCheckService() {
    };

    private ChkCheckServiceHelper() {
    }

    /* ---------------- 执行入口 ---------------- */

    /**
     * 单组织勾稽检查；上下文的 "chksourcetype" 为 MERGE 时走合并层检查。
     */
    public static CheckResultenum check(ICalContext ctx) {
        // Defaulting here means the MERGE comparison below, and the property copy in the
        // multi-report overload, always see a value.
        if (ctx.getProperty("chksourcetype") == null) {
            ctx.setProperty("chksourcetype", ChkSourceEnum.REPORT);
        }
        CalculateService service = new CalculateService(ctx);
        ChkCheckService checkService = ChkSourceEnum.MERGE == ctx.getProperty("chksourcetype")
                ? ChkCheckMergeService.getInstance() : REPORT_CHECK_SERVICE;
        return checkService.check(service);
    }

    /**
     * 多报表勾稽检查：按 "selecttemplatelist" 中的每张报表（组织、模板）分别检查，结果以 (组织id, 模板id) 为键。
     */
    public static Map<Pair<Long, Long>, CheckResultenum> check(ICalContext ctx, boolean isBatch) {
        Map<Pair<Long, Long>, CheckResultenum> results = new LinkedHashMap<>(16);
        Collection<DynamicObject> reports = ctx.getProperty("selecttemplatelist");
        if (reports == null || reports.isEmpty()) {
            // With no report list the context is checked once, and the result is keyed by the real
            // org with template id 0.
            results.put(Pair.onePair(getRealOrgId(ctx), 0L), check(ctx));
            return results;
        }
        for (DynamicObject report : reports) {
            long orgId = report.getLong("entity");
            long tmpId = report.getLong("template");
            IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), orgId);
            // Each report gets a fresh context built from the parent's cube, year, period,
            // scenario and currency but with the report's org number, so properties set while
            // checking one report do not reach the next.
            CalContext one = new CalContext(ctx.getCubeNumber(), org.getNumber(), ctx.getYear(), ctx.getPeriod(),
                    ctx.getScenario(), ctx.getCurrency());
            one.setProperty("temp", report.getString("template.number"));
            // Makes getRealOrgId return this row's org id directly rather than resolving the
            // number again.
            one.setProperty("originalOrgId", orgId);
            // Only these four properties are carried over, and any other parent property is absent
            // in the per-report context.
            for (String key : new String[]{"cslSchemeId", "reporttype", "clickCheck", "chksourcetype"}) {
                if (ctx.getProperty(key) != null) {
                    one.setProperty(key, ctx.getProperty(key));
                }
            }
            CheckResultenum result;
            // In batch mode a business exception from one report is recorded as FAIL and the loop
            // goes on; otherwise the first failure ends the run. A repeated (org, template) pair
            // overwrites the earlier result but keeps its place in the map.
            try {
                result = check(one);
            } catch (KDBizException e) {
                if (!isBatch) {
                    throw e;
                }
                result = CheckResultenum.FAIL;
            }
            results.put(Pair.onePair(orgId, tmpId), result);
        }
        return results;
    }

    /* ---------------- 上下文准备 ---------------- */

    /**
     * 实际检查的组织id：指定了原组织时取原组织，否则取上下文组织。
     */
    public static Long getRealOrgId(ICalContext ctx) {
        // Order of precedence is originalOrgId (any value whose text parses as a long), then the
        // context org id, then a lookup of the org number in the cube.
        Object original = ctx.getProperty("originalOrgId");
        if (original != null) {
            return Long.valueOf(original.toString());
        }
        if (ctx.getOrgId() != null) {
            return ctx.getOrgId();
        }
        return MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), ctx.getOrg()).getId();
    }

    /**
     * getComFilter reads "orgIds" and initReportByCtx reads "orgparent", so this should run before
     * either of them.
     */
    public static void fillCommonProperty2CTX(ICalContext ctx) {
        // a context built from member numbers (as the report list builds it) gets their ids
        String cube = ctx.getCubeNumber();
        // Each id is filled only when it is absent and its number is present, so an id the caller
        // already set is never replaced.
        if (ctx.getScenarioId() == null && ctx.getScenario() != null) {
            ctx.setProperty(ICalContext.SCENARIO_ID, MemberReader.findScenaMemberByNum(cube, ctx.getScenario()).getId());
        }
        if (ctx.getYearId() == null && ctx.getYear() != null) {
            ctx.setProperty(ICalContext.YEAR_ID, MemberReader.findFyMemberByNum(cube, ctx.getYear()).getId());
        }
        if (ctx.getPeriodId() == null && ctx.getPeriod() != null) {
            ctx.setProperty(ICalContext.PERIOD_ID, MemberReader.findPeriodMemberByNum(cube, ctx.getPeriod()).getId());
        }
        if (ctx.getCurrencyId() == null && ctx.getCurrency() != null) {
            ctx.setProperty(ICalContext.CURRENCY_ID, MemberReader.findCurrencyMemberByNum(cube, ctx.getCurrency()).getId());
        }
        Long orgId = getRealOrgId(ctx);
        // Always exactly the real org at this point.
        ctx.setProperty("orgIds", new ArrayList<>(Collections.singletonList(orgId)));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), orgId);
        IDNumberTreeNode parent = org.getParent();
        // Set only when missing and the parent id is neither null nor 0, so a top-level org leaves
        // it unset and initReportByCtx writes 0.
        if (parent != null && parent.getId() != null && parent.getId() != 0L && ctx.getProperty("orgparent") == null) {
            ctx.setProperty("orgparent", parent.getId());
        }
    }

    public static void fillBpNumber2Id(ICalContext ctx) {
        Map<String, Long> bp = new HashMap<>(8);
        // The LinkedHashSet drops duplicates among the two constant lists and the context process.
        // Numbers not found in the cube are left out of the map, so later lookups of them fall
        // back to MemberReader.
        Set<String> numbers = new LinkedHashSet<>(ParamConstant.RptProcess);
        numbers.addAll(ParamConstant.ERptProcess);
        if (StringUtils.isNotEmpty(ctx.getProcess())) {
            numbers.add(ctx.getProcess());
        }
        for (String number : numbers) {
            IDNumberTreeNode node = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                bp.put(number, node.getId());
            }
        }
        ctx.setBpNumber2Id(bp);
    }

    /**
     * 组织本位币（EC）与上级组织本位币（PC）
     */
    public static void fillCurrency(ICalContext ctx, long modelId) {
        // "pcCurrency" is set only when a parent node exists; for a top-level org it stays unset,
        // and isParentCurrency then matches only the literal "PC".
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelId, getRealOrgId(ctx));
        ctx.setProperty("ecCurrency", org.getCurrency());
        IDNumberTreeNode parent = org.getParent();
        if (parent != null && parent != IDNumberTreeNode.NotFoundTreeNode) {
            ctx.setProperty("pcCurrency", parent.getCurrency());
        }
    }

    public static boolean isEcCurrency(ICalContext ctx, String ecCurrency) {
        // True for the literal "EC" whatever ecCurrency holds, or when the context currency equals
        // ecCurrency; a null ecCurrency only ever matches "EC".
        return "EC".equals(ctx.getCurrency()) || (ecCurrency != null && ecCurrency.equals(ctx.getCurrency()));
    }

    public static boolean isParentCurrency(ICalContext ctx, String pcCurrency) {
        return "PC".equals(ctx.getCurrency()) || (pcCurrency != null && pcCurrency.equals(ctx.getCurrency()));
    }

    public static void fillProcessListByProcess(ICalContext ctx) {
        // Replaces any existing list with a one-element list holding the context process, which
        // may be null.
        ctx.setProcessList(new ArrayList<>(Collections.singletonList(ctx.getProcess())));
    }

    public static void fillProcessIdsByProcessList(ICalContext ctx) {
        List<Long> ids = new ArrayList<>(6);
        // Ids follow process-list order, and the map from fillBpNumber2Id is tried before
        // MemberReader. A process list must already be set, since it is iterated without a null
        // check.
        for (String process : ctx.getProcessList()) {
            Long id = ctx.getBpNumber2Id() == null ? null : ctx.getBpNumber2Id().get(process);
            if (id == null) {
                id = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process).getId();
            }
            ids.add(id);
        }
        ctx.setProperty("processIds", ids);
    }

    public static void fillCslScheme(ICalContext ctx) {
        if (ctx.getProperty("cslSchemeId") == null) {
            // Defaulting to 0 lets doFilter, getComFilter and initReportByCtx treat "no scheme" as
            // 0.
            ctx.setProperty("cslSchemeId", 0L);
        }
    }

    /**
     * 去掉体系中不存在的流程；留下的流程作为报告流程列表。
     */
    public static void removeRptProcess(ICalContext ctx) {
        // Works on a copy, so a list shared with the caller is untouched, and a null list becomes
        // empty. Each of the two properties gets its own copy.
        List<String> processes = ctx.getProcessList() == null ? new ArrayList<>() : new ArrayList<>(ctx.getProcessList());
        processes.removeIf(p -> MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), p) == IDNumberTreeNode.NotFoundTreeNode);
        ctx.setProcessList(processes);
        ctx.setProperty("report_process_list", new ArrayList<>(processes));
    }

    /* ---------------- 状态检查 ---------------- */

    public static void checkPeriodStatus(ICalContext ctx) {
        IDNumberTreeNode org = MemberReader.findEntityMemberById(ctx.getModelId(), getRealOrgId(ctx));
        // A false result for the "datastatus" key stops the check, with a message naming the real
        // org's number.
        if (!PeriodSettingHelper.checkPeriodStatus(ctx.getModelId(), org.getNumber(), ctx.getScenarioId(),
                ctx.getYearId(), ctx.getPeriodId(), "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”当前期间数据已关闭，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_1", "fi-bcm-business"), org.getNumber()));
        }
    }

    /**
     * 指定模板的报表已上报或编制完成时不再检查（从报表编制界面点击检查的除外）。
     */
    public static void checkFlowStatus(ICalContext ctx) {
        String temp = ctx.getProperty("temp");
        // Skipped when no template is named, or when "clickCheck" is TRUE.
        if (temp == null || Boolean.TRUE.equals(ctx.getProperty("clickCheck"))) {
            return;
        }
        QFilter qf = new QFilter("model", "=", ctx.getModelId());
        qf.and(new QFilter("entity", "=", getRealOrgId(ctx)));
        qf.and(new QFilter("scene", "=", ctx.getScenarioId()));
        qf.and(new QFilter("fyear", "=", ctx.getYearId()));
        qf.and(new QFilter("period", "=", ctx.getPeriodId()));
        qf.and(new QFilter("template.number", "=", temp));
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportlistentity", "reportstatus", qf.toArray());
        // Throws only when at least one row exists and every row is COMMIT; with no rows, or any
        // row in another status, the check goes on.
        if (!reports.isEmpty() && reports.stream().allMatch(r -> ReportStatusEnum.COMMIT.status().equals(r.getString("reportstatus")))) {
            throw new KDBizException(String.format(ResManager.loadKDString("报表“%s”已上报，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_2", "fi-bcm-business"), temp));
        }
    }

    public static void checkIsQuoteLocked(ICalContext ctx) {
        // Throws when the real org's data for this scenario, year and period is reported locked.
        if (MergeControlHelper.isQuoteLocked(ctx.getModelId(), ctx.getScenarioId(), ctx.getYearId(), ctx.getPeriodId(), getRealOrgId(ctx))) {
            throw new KDBizException(ResManager.loadKDString("引用情景下组织数据已锁定，不能执行勾稽检查。",
                    "ChkCheckServiceHelper_3", "fi-bcm-business"));
        }
    }

    /* ---------------- 公式 ---------------- */

    private static QFilter formulaFilter(ICalContext ctx, String status) {
        QFilter qf = new QFilter("model", "=", ctx.getModelId());
        // A null status loads formulas in every status.
        if (status != null) {
            qf.and(new QFilter("status", "=", status));
        }
        return qf;
    }

    private static Set<String> ctxTemplates(ICalContext ctx) {
        Set<String> tmps = new HashSet<>(4);
        if (ctx.getProperty("temp") != null) {
            tmps.add(ctx.getProperty("temp"));
        }
        if (ctx.getProperty("batchChkTmp") != null) {
            // Split on commas exactly as written, with no trimming, and joined with "temp". An
            // empty set means no template restriction.
            tmps.addAll(Arrays.asList(((String) ctx.getProperty("batchChkTmp")).split(",")));
        }
        return tmps;
    }

    private static boolean matchTemplate(Set<String> tmps, DynamicObject formula) {
        // Otherwise a formula matches when any "multitemplate" row's template number is in the
        // set. Rows without a template are ignored.
        if (tmps.isEmpty()) {
            return true;
        }
        for (DynamicObject t : formula.getDynamicObjectCollection("multitemplate")) {
            DynamicObject tpl = t.getDynamicObject("fbasedataid");
            if (tpl != null && tmps.contains(tpl.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    public static List<DynamicObject> getFormulaListByCTX(ICalContext ctx, String status) {
        Set<String> tmps = ctxTemplates(ctx);
        // Loads every formula of the model in full and filters by template in memory.
        DynamicObject[] all = BusinessDataServiceHelper.load(FORMULA_ENTITY, null, formulaFilter(ctx, status).toArray());
        return Arrays.stream(all).filter(f -> matchTemplate(tmps, f)).collect(Collectors.toList());
    }

    public static List<Long> getAllFormulaIdsByCTX(ICalContext ctx, String status) {
        return getFormulaListByCTX(ctx, status).stream().map(f -> f.getLong("id")).collect(Collectors.toList());
    }

    public static Set<Long> getAllFormulaIds(ICalContext ctx) {
        return new HashSet<>(getAllFormulaIdsByCTX(ctx, null));
    }

    public static List<ChkFormulaModel> getFormulaModelListByCTX(ICalContext ctx, String status) {
        // Template filtering happens here and again in doFilter, which also applies the scheme
        // rule.
        return doFilter(ctx, toModels(getFormulaListByCTX(ctx, status)));
    }

    /**
     * 体系下的全部公式（不按模板过滤）
     */
    public static List<ChkFormulaModel> getAllFormulaModel(ICalContext ctx, String status) {
        DynamicObject[] all = BusinessDataServiceHelper.load(FORMULA_ENTITY, null, formulaFilter(ctx, status).toArray());
        return toModels(Arrays.asList(all));
    }

    private static List<ChkFormulaModel> toModels(List<DynamicObject> formulas) {
        // One batch of member queries serves every formula instead of a query set per formula.
        Map<String, Map<Long, DynamicObject>> memberMap = batchGetMemberDataForLoadDynaObj2Model(formulas);
        List<ChkFormulaModel> models = new ArrayList<>(formulas.size());
        for (DynamicObject formula : formulas) {
            ChkFormulaModel model = new ChkFormulaModel();
            model.loadDynaObj2Model(formula, memberMap, true);
            models.add(model);
        }
        return models;
    }

    /**
     * 按上下文过滤公式：模板（指定时）、合并方案（公式区分方案时）。
     */
    public static List<ChkFormulaModel> doFilter(ICalContext ctx, List<ChkFormulaModel> models) {
        if (models == null) {
            return new ArrayList<>(0);
        }
        Set<String> tmps = ctxTemplates(ctx);
        Object cslScheme = ctx.getProperty("cslSchemeId");
        // The context scheme can be any value whose text parses as a long, and a missing scheme
        // counts as 0.
        long cslSchemeId = cslScheme == null ? 0L : Long.parseLong(cslScheme.toString());
        List<ChkFormulaModel> result = new ArrayList<>(models.size());
        for (ChkFormulaModel model : models) {
            if (!tmps.isEmpty()) {
                List<MultiTemplateModel> mts = model.getMultiTemplate();
                if (mts == null || mts.stream().noneMatch(t -> tmps.contains(t.getNumber()))) {
                    continue;
                }
            }
            // Dropped only when the formula distinguishes schemes, the context scheme is non-zero,
            // the scheme list is present, and no entry's fbasedataid id equals the context scheme.
            // For example, context scheme 5 with formula schemes {3, 4} drops the formula, while
            // context scheme 0 or a null list keeps it.
            if (model.isDistcslscheme() && cslSchemeId != 0L && model.getMulCslscheme() != null
                    && model.getMulCslscheme().stream().noneMatch(s -> s.getDynamicObject("fbasedataid") != null
                    && s.getDynamicObject("fbasedataid").getLong("id") == cslSchemeId)) {
                continue;
            }
            result.add(model);
        }
        return result;
    }

    public static DynamicObject[] batchGetDynamicObjects(String entity, List<Long> ids) {
        // Returns without querying when there are no ids.
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    public static Map<String, Map<Long, DynamicObject>> getMemberData(DynamicObject[] formulas) {
        return batchGetMemberDataForLoadDynaObj2Model(Arrays.asList(formulas));
    }

    /**
     * 公式成员范围中的成员：成员实体 -> 成员id -> 成员（id、编码、名称）
     */
    public static Map<String, Map<Long, DynamicObject>> batchGetMemberDataForLoadDynaObj2Model(List<DynamicObject> formulas) {
        // Ids are collected per member entity across all formulas and de-duplicated, then each
        // entity is queried once with an "in" filter. Rows without a dimension or with an empty
        // membermodel are skipped, and ids the query does not return are absent from the inner
        // map.
        Map<String, Set<Long>> ids = new HashMap<>(8);
        for (DynamicObject formula : formulas) {
            DynamicObjectCollection ranges = formula.getDynamicObjectCollection("memberrange");
            if (ranges == null) {
                continue;
            }
            for (DynamicObject row : ranges) {
                DynamicObject dim = row.getDynamicObject("dimension");
                if (dim != null && StringUtils.isNotEmpty(dim.getString("membermodel"))) {
                    ids.computeIfAbsent(dim.getString("membermodel"), k -> new HashSet<>()).add(row.getLong("membid"));
                }
            }
        }
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(ids.size());
        ids.forEach((entity, memberIds) -> {
            Map<Long, DynamicObject> members = new HashMap<>(memberIds.size());
            for (DynamicObject m : QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", "in", memberIds).toArray())) {
                members.put(m.getLong("id"), m);
            }
            result.put(entity, members);
        });
        return result;
    }

    public static String getDimMembEntityNumByDimNum(String number) {
        return DimEntityNumEnum.getEntieyNumByNumber(number);
    }

    /* ---------------- 公式文本 ---------------- */

    public static FormulaPoolManager getPoolMng(String formulaExpress) {
        FormulaPoolManager poolMng = new FormulaPoolManager();
        // p1 is the encoded expression and p2 the functions found in it; only the functions go
        // into the pool.
        Pair<String, List<IFormula>> pair = new ExpressParser().parse(formulaExpress, new EncoderService());
        poolMng.push(pair.p2);
        return poolMng;
    }

    /**
     * 百分数写成小数，如 "A*50%" 写成 "A*0.5"。
     */
    public static String changePercentToDec(String formula) {
        if (formula == null) {
            return null;
        }
        // Each match is divided by 100, stripped of trailing zeros and written in plain notation,
        // so "12.5%" becomes 0.125 and "1000%" becomes 10 rather than 1E+1. Division by 100 always
        // terminates, so no rounding mode is needed.
        Matcher m = PERCENT.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String dec = new BigDecimal(m.group(1)).divide(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString();
            m.appendReplacement(sb, Matcher.quoteReplacement(dec));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 公式中含有 V 以外的函数（如过程函数）时，需按 V 逐个展开。
     */
    public static boolean isSpecialFormula(String formula) {
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        // Returns true at the first function in any pool entry whose name is not V
        // (case-insensitive); an empty text, or one with only V functions, gives false.
        for (Map.Entry<String, List<IFormula>> e : getPoolMng(formula)) {
            for (IFormula f : e.getValue()) {
                if (!"V".equalsIgnoreCase(f.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 把编码后的表达式（公式位置为 A、B...AA 等编码）中的编码依次换回公式文本。
     */
    public static String fixFormulaIntoLetter(List<String> formulas, String encoded) {
        if (encoded == null) {
            return null;
        }
        Matcher m = CODE.matcher(encoded);
        StringBuffer sb = new StringBuffer();
        // Each capital-letter code is decoded to a list index and replaced by that text; codes
        // past the end of the list are written back unchanged.
        while (m.find()) {
            // quoted text is kept as it is
            int index = m.group().startsWith("\"") ? Integer.MAX_VALUE : decode(m.group());
            String replace = index < formulas.size() ? formulas.get(index) : m.group();
            // quoteReplacement keeps any $ or backslash in formula text literal rather than
            // reading it as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** EncoderService 编码的逆运算：A=0 ... Z=25, AA=26 */
    private static int decode(String code) {
        // Bijective base 26: each letter adds its 1-based value after multiplying by 26, then 1 is
        // taken off, so "AB" gives 27 and "BA" gives 2*26+1-1 = 52.
        int n = 0;
        for (char c : code.toCharArray()) {
            n = n * 26 + (c - 'A' + 1);
        }
        return n - 1;
    }

    public static String addDimToFormula(String formula, String shortnumber, String dimMem) {
        return InvestServiceHelper.addDimToFormula(formula, shortnumber, dimMem);
    }

    /**
     * V 函数未指定财年、期间时补上给定的财年、期间。
     */
    public static List<String> fixDefaultDim(ICalContext ctx, List<String> formulas, String year, String period) {
        // The year and period short numbers are found by matching dimension numbers in the cube's
        // map. If either is not found, null is passed and that dimension is left alone.
        Map<String, String> short2Number = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
        String yearShort = null;
        String periodShort = null;
        for (Map.Entry<String, String> e : short2Number.entrySet()) {
            if (DimTypesEnum.YEAR.getNumber().equals(e.getValue())) {
                yearShort = e.getKey();
            } else if (DimTypesEnum.PERIOD.getNumber().equals(e.getValue())) {
                periodShort = e.getKey();
            }
        }
        return addDimsIfMissing(formulas, yearShort, year, periodShort, period);
    }

    /**
     * V 函数未指定的维度补上给定成员：参数依次为维度简码、成员。
     */
    private static List<String> addDimsIfMissing(List<String> formulas, String... shortAndMembers) {
        // Arguments come as (short number, member) pairs, read two at a time. Formulas that are
        // empty, or contain no "V(" in any case, are returned as they are.
        List<String> result = new ArrayList<>(formulas.size());
        for (String formula : formulas) {
            if (StringUtils.isEmpty(formula) || !formula.toUpperCase().contains("V(")) {
                result.add(formula);
                continue;
            }
            // Every function, changed or not, is printed back in parse order, and
            // fixFormulaIntoLetter places the i-th text at code i of the encoded expression, so
            // the order must be kept.
            Pair<String, List<IFormula>> pair = new ExpressParser().parse(formula, new EncoderService());
            List<String> texts = new ArrayList<>(pair.p2.size());
            for (IFormula f : pair.p2) {
                // The condition is checked on each pass, so non-V functions skip the loop and are
                // printed unchanged.
                for (int i = 0; "V".equalsIgnoreCase(f.getName()) && i < shortAndMembers.length; i += 2) {
                    addIfMissing(f, shortAndMembers[i], shortAndMembers[i + 1]);
                }
                texts.add(f.toString());
            }
            result.add(fixFormulaIntoLetter(texts, pair.p1));
        }
        return result;
    }

    private static void addIfMissing(IFormula f, String shortNumber, String member) {
        if (shortNumber == null || member == null) {
            return;
        }
        String prefix = shortNumber + ".";
        // A dimension counts as present when any parameter starts with its short number and a dot,
        // so a "XY." parameter does not satisfy "X.". When absent, "X.member" is appended; a null
        // short number or member does nothing.
        if (f.getParamList().stream().noneMatch(p -> p.toString().startsWith(prefix))) {
            f.getParamList().add(new ParamItem(prefix + member));
        }
    }

    /* ---------------- 计算与结果 ---------------- */

    /**
     * 每条公式生成一个计算单元，左右表达式登记到计算服务，并按报告流程各登记一份取该流程数的表达式；同时登记公式适用的报告流程。
     */
    public static void addFormulaResultModel(CalculateService service, List<ChkFormulaModel> chkFormulaModels,
                                             List<ChkResultModel> chkResultModels) {
        ICalContext ctx = service.get_ctx();
        // The map lives on the context and is created on first use, so repeated calls on one
        // context add to the same map, keyed by formula id.
        Map<Long, List<String>> reportProcess = ctx.getProperty("report_process");
        if (reportProcess == null) {
            reportProcess = new HashMap<>(16);
            ctx.setProperty("report_process", reportProcess);
        }
        for (ChkFormulaModel model : chkFormulaModels) {
            // Formulas missing either side get no result model.
            if (StringUtils.isEmpty(model.getLeftformula()) || StringUtils.isEmpty(model.getRightformula())) {
                continue;
            }
            // Both sides get the context year and period wherever their V functions lack them.
            List<String> sides = fixDefaultDim(ctx, Arrays.asList(model.getLeftformula(), model.getRightformula()),
                    ctx.getYear(), ctx.getPeriod());
            ChkResultModel result = new ChkResultModel(model, sides.get(0), sides.get(1));
            result.setCurrency(ctx.getCurrency());
            // Percentages become decimals before registration. The returned status handles are
            // what evaluation and full-text lookup use later.
            result.setLstatus(service.addCalculateExpress(changePercentToDec(result.getLformula())));
            result.setRstatus(service.addCalculateExpress(changePercentToDec(result.getRformula())));
            chkResultModels.add(result);
            // For each process a further pair is registered with that process added where missing,
            // so a formula with three processes registers 2 + 3*2 = 8 expressions. The stored list
            // is a copy.
            if (ctx.getProcessList() != null) {
                reportProcess.put(model.getId(), new ArrayList<>(ctx.getProcessList()));
                for (String process : ctx.getProcessList()) {
                    List<String> bp = addDimsIfMissing(sides, DimTypesEnum.PROCESS.getShortNumber(), process);
                    result.getProcessStatus().put(process, Pair.onePair(service.addCalculateExpress(changePercentToDec(bp.get(0))),
                            service.addCalculateExpress(changePercentToDec(bp.get(1)))));
                }
            }
        }
    }

    /**
     * 记下计算前登记的表达式全文（公式的完整写法）
     */
    public static void batchSetExpandFormula2Model(CalculateService service, List<ChkResultModel> chkResultModels) {
        for (ChkResultModel model : chkResultModels) {
            model.setLexpandformula(service.trans2FormulaEexprss(model.getLstatus()));
            model.setRexpandformula(service.trans2FormulaEexprss(model.getRstatus()));
        }
    }

    public static String getFulllformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        // Prefers the text kept by batchSetExpandFormula2Model and derives it from the left status
        // otherwise.
        return model.getLexpandformula() != null ? model.getLexpandformula() : service.trans2FormulaEexprss(model.getLstatus());
    }

    public static String getFullrformula(CalculateService service, ICalContext ctx, ChkResultModel model) {
        return model.getRexpandformula() != null ? model.getRexpandformula() : service.trans2FormulaEexprss(model.getRstatus());
    }

    /**
     * 取值（取当前流程登记的表达式）、比较并把结果写入报告。
     */
    public static void fillRepProperty(CalculateService service, ChkResultModel model, DynamicObject report) {
        // Uses the pair registered for the model's process, and falls back to the base pair when
        // none was registered for it, for example when the context had no process list.
        Pair<ExpressStatus, ExpressStatus> sides = model.getProcessStatus().getOrDefault(model.getProcess(),
                Pair.onePair(model.getLstatus(), model.getRstatus()));
        Object left = service.evalExpress(sides.p1);
        Object right = service.evalExpress(sides.p2);
        model.setLeftresult(service.trans2EvalExpress(sides.p1));
        model.setRightresult(service.trans2EvalExpress(sides.p2));
        // Null and blank text become zero, while exceptions and non-numeric text become null. The
        // comparison is numeric only when both sides convert.
        BigDecimal l = toDecimal(left);
        BigDecimal r = toDecimal(right);
        boolean pass;
        if (l != null && r != null) {
            model.setText(false);
            pass = compare(l, r, model.getCkm().getComparetype(), model.getCkm().getAllowamount());
        } else {
            // Text mode: the text flag is set when neither side is an exception, and a pass needs
            // no exception and equal string forms, with null read as empty. "abc" against "abc"
            // passes; 10 against "abc" fails because "abc" does not convert.
            model.setText(!(left instanceof Exception) && !(right instanceof Exception));
            String ls = left == null ? "" : left.toString();
            String rs = right == null ? "" : right.toString();
            pass = !(left instanceof Exception) && !(right instanceof Exception) && ls.equals(rs);
        }
        model.setPass(pass);
        // The full formulas are read from the model, so they must already be set on it.
        report.set("chkformula", model.getSetid());
        report.set("fulllformula", model.getFulllformula());
        report.set("fullrformula", model.getFullrformula());
        report.set("leftresult", model.getLeftresult());
        report.set("rightresult", model.getRightresult());
        report.set("comparetype", model.getCkm().getComparetype());
        report.set("modifytime", new Date());
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof Exception) {
            return v == null ? BigDecimal.ZERO : null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 比较方式：= > < >= <= <>（也接受 0-5 的编码）；允差内视为相等。
     */
    private static boolean compare(BigDecimal l, BigDecimal r, String compareType, double allow) {
        // The difference is rounded to 10 places HALF_UP and counts as equal when its absolute
        // value is within the absolute allowance. Example: 100.004 against 100 with allowance 0.01
        // is equal, so "=" and ">=" pass but ">" fails. A null or unknown type falls back to
        // equality.
        BigDecimal diff = l.subtract(r).setScale(10, RoundingMode.HALF_UP);
        boolean equal = diff.abs().compareTo(BigDecimal.valueOf(Math.abs(allow))) <= 0;
        String type = compareType == null ? "=" : compareType.trim();
        switch (type) {
            case ">":
            case "1":
                return diff.signum() > 0 && !equal;
            case "<":
            case "2":
                return diff.signum() < 0 && !equal;
            case ">=":
            case "3":
                return diff.signum() > 0 || equal;
            case "<=":
            case "4":
                return diff.signum() < 0 || equal;
            case "<>":
            case "!=":
            case "5":
                return !equal;
            default:
                return equal;
        }
    }

    /**
     * 写入检查结果：通过为 PASS；不通过但已人工强制通过的保持 FORCEPASS，否则为 UNPASS。
     */
    public static CheckResultenum fillCheckResult2Rep(ChkResultModel model, DynamicObject report) {
        if (model.isPass()) {
            report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.PASS.getIndex()));
            return CheckResultenum.SUCCESS;
        }
        if (model.isForcePass()) {
            // A forced pass still returns SUCCESS to the caller, while the stored type keeps it
            // apart from a real pass.
            report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()));
            return CheckResultenum.SUCCESS;
        }
        report.set("chkresulttype", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
        return CheckResultenum.FAIL;
    }

    /* ---------------- 报告 ---------------- */

    /**
     * 上下文对应的公共条件：体系、组织、情景、财年、期间、币种（含0）、合并方案（含0）。
     */
    public static List<QFilter> getComFilter(ICalContext ctx) {
        List<QFilter> fl = new ArrayList<>(8);
        fl.add(new QFilter("model", "=", ctx.getModelId()));
        List<Long> orgIds = ctx.getProperty("orgIds");
        // Falls back to the real org when "orgIds" was never filled.
        fl.add(new QFilter("org", "in", orgIds != null ? orgIds : Collections.singletonList(getRealOrgId(ctx))));
        fl.add(new QFilter("scenario", "=", ctx.getScenarioId()));
        fl.add(new QFilter("year", "=", ctx.getYearId()));
        fl.add(new QFilter("period", "=", ctx.getPeriodId()));
        // Matching 0 as well as the context value also finds reports saved with currency 0 or
        // scheme 0.
        fl.add(new QFilter("currency", "in", Arrays.asList(ctx.getCurrencyId(), 0L)));
        Object cslScheme = ctx.getProperty("cslSchemeId");
        fl.add(new QFilter("cslscheme", "in", Arrays.asList(cslScheme == null ? 0L : Long.parseLong(cslScheme.toString()), 0L)));
        return fl;
    }

    /**
     * 旧报告按 "公式id|组织id|流程id" 分组
     */
    public static Map<String, List<DynamicObject>> getOldResultMap(List<QFilter> filters) {
        DynamicObject[] reports = BusinessDataServiceHelper.load(REPORT_ENTITY, null, filters.toArray(new QFilter[0]));
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        // Several reports can share a key and keep their load order. For example, formula 11, org
        // 22 and process 33 give "11|22|33".
        for (DynamicObject report : reports) {
            map.computeIfAbsent(reportKey(report.getLong("chkformula"), report.getLong("org"), report.getLong("process")),
                    k -> new ArrayList<>()).add(report);
        }
        return map;
    }

    private static String reportKey(long formulaId, long orgId, long processId) {
        return formulaId + "|" + orgId + "|" + processId;
    }

    private static long idOf(Object v) {
        // Accepts a DynamicObject (its id), null (0), or anything whose text parses as a long.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.parseLong(v.toString());
    }

    /**
     * 旧报告保存的左右公式与本次的全部相同
     */
    public static boolean isChkSettingSame(List<DynamicObject> reports, Set<String> formulas) {
        // Each old report becomes "left@@@right", and the sets compare without order or repeats,
        // so the caller must build the formulas set in the same form.
        Set<String> old = reports.stream().map(r -> r.getString("fulllformula") + "@@@" + r.getString("fullrformula"))
                .collect(Collectors.toSet());
        return old.equals(formulas);
    }

    /**
     * 取本公式、本组织、本流程的旧报告；公式设置未变化时沿用（保留说明与强制通过），否则不沿用。
     */
    public static DynamicObject getReport(ICalContext ctx, List<DynamicObject> oldReportAfterCheck,
                                          Map<String, List<DynamicObject>> oldresultmap, ChkResultModel model,
                                          Map<String, Boolean> allChkResultModel) {
        Long processId = MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), model.getProcess()).getId();
        // Same key format as getOldResultMap, built from the formula setid, the real org and the
        // model's process id.
        String key = reportKey(model.getSetid(), getRealOrgId(ctx), processId);
        List<DynamicObject> olds = oldresultmap.get(key);
        // No old report, or the key marked FALSE in allChkResultModel, means the caller must
        // create a new report.
        if (olds == null || olds.isEmpty() || Boolean.FALSE.equals(allChkResultModel.get(key))) {
            return null;
        }
        for (DynamicObject old : olds) {
            // The first old report whose left and right full formulas both equal the model's
            // (null-safe) is reused and recorded once in oldReportAfterCheck; if none matches,
            // null is returned.
            if (StringUtils.equals(old.getString("fulllformula"), model.getFulllformula())
                    && StringUtils.equals(old.getString("fullrformula"), model.getFullrformula())) {
                if (!oldReportAfterCheck.contains(old)) {
                    oldReportAfterCheck.add(old);
                }
                return old;
            }
        }
        return null;
    }

    public static DynamicObject initReportByCtx(ICalContext ctx) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
        // Each new report gets a fresh global id, and orgparent and cslscheme fall back to 0 when
        // the context has none.
        report.set("id", GlobalIdUtil.genGlobalLongId());
        report.set("model", ctx.getModelId());
        report.set("org", getRealOrgId(ctx));
        report.set("scenario", ctx.getScenarioId());
        report.set("year", ctx.getYearId());
        report.set("period", ctx.getPeriodId());
        report.set("currency", ctx.getCurrencyId());
        report.set("orgparent", ctx.getProperty("orgparent") == null ? 0L : idOf(ctx.getProperty("orgparent")));
        report.set("cslscheme", ctx.getProperty("cslSchemeId") == null ? 0L : idOf(ctx.getProperty("cslSchemeId")));
        report.set("note", " ");
        report.set("createtime", new Date());
        return report;
    }

    public static void setProcess2Report(ICalContext ctx, DynamicObject report, String process, String currency) {
        report.set("process", MemberReader.findProcessMemberByNum(ctx.getCubeNumber(), process).getId());
        IDNumberTreeNode ccy = MemberReader.findCurrencyMemberByNum(ctx.getCubeNumber(), currency);
        // Replaces the currency set by initReportByCtx, falling back to the context currency id
        // when the number is not found in the cube.
        report.set("currency", ccy == IDNumberTreeNode.NotFoundTreeNode ? ctx.getCurrencyId() : ccy.getId());
    }
}
