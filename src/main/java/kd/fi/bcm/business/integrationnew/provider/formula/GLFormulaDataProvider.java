/*
 * Computes the values of a scheme's formula mappings against GL source data and returns them as
 * rows keyed by mapping uuid plus mapped target dimension members. The constructor reads
 * configuration flags, then preData fills the shared maps: base entities, source-to-target
 * dimension pairs, single-member mappings grouped by dimension pair, and the candidate source
 * members of each assistant or comassist dimension. doLoadData resolves the source year, period
 * and organisation and builds one calculation context. It then expands each floating "@" formula
 * into concrete formulas, or queues it for a grouped collect query or a cash-flow pre-query. Every
 * result goes into one FormulaDataSet. Member translation runs through getTargetMember, which
 * indexes mappings by scope on first use and caches each answer; afterLoadData clears most of
 * these caches.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDefaultVal;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.provider.AbstractDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.SingleMapModel;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.CashflowCommonParam;
import kd.fi.bcm.business.model.CashflowQueryParamApi;
import kd.fi.bcm.business.model.GlServiceHelper;
import kd.fi.bcm.business.model.formula.AcctFormulaModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.datacollect.model.CommonParam;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

/**
 * 总账公式 数据提供器
 */
public class GLFormulaDataProvider extends AbstractDataProvider {
    /**
     * Used by the batch query methods to time each group through startWatch, info and infoEnd.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(GLFormulaDataProvider.class);
    /**
     * 集成方案的基础资料列表（id->编码）
     */
    private final Map<Long, String> baseEntMap = new HashMap<>(16);
    /**
     * gl维度到bcm维度的映射
     */
    private final Map<String, String> glDimToBcmDim = new HashMap<>(16);
    /**
     * 单成员维度映射信息
     */
    private final Map<Long, Pair<String, String>> singleDimMap = new HashMap<>(16);
    /**
     * 单成员维度对应的映射信息
     */
    private final Map<String, List<DynamicObject>> singleMemberMap = new HashMap<>(16);
    /**
     * 所有单成员维度的科目辅助映射后的成员
     */
    private final Map<String, Set<String>> allAsstMember = new HashMap<>(16);
    /**
     * 所有代表对方的组织成员数据
     */
    private final Set<String> allSrcEntity = new HashSet<>(16);
    /**
     * 单成员维度映射结果的缓存
     */
    private Table<String, String, Optional<String>> table = HashBasedTable.create();
    /**
     * Scope indexes keyed by the "srcDim|targetDim" string, filled lazily by collectSrcMap the
     * first time getTargetMember meets that key. EqualsH holds "=" mappings keyed by their
     * specific source number, EqualsL holds "=" mappings whose source is "*" under the key "*",
     * and srcMap4null holds mappings without entry rows as source number to target number.
     */
    private final Map<String, ListMultimap<String, MappedSourceItem>> srcMap4EqualsH = new HashMap<>(16);
    private final Map<String, ListMultimap<String, MappedSourceItem>> srcMap4EqualsL = new HashMap<>(16);
    /**
     * The like, between and in lists keep mappings in load order, and collectTargetMem returns the
     * first one that matches, so that order decides which target wins.
     */
    private final Map<String, List<MappedSourceItem>> srcMap4Like = new HashMap<>(16);
    private final Map<String, List<MappedSourceItem>> srcMap4Between = new HashMap<>(16);
    private final Map<String, List<MappedSourceItem>> srcMap4In = new HashMap<>(16);
    private final Map<String, Map<String, String>> srcMap4null = new HashMap<>(16);

    /**
     * 每个维度的属性映射反向建立的缓存（对方成员->本方成员）
     * key为对方成员类型，value为<属性映射的对方成员number，本方成员number>
     */
    private final Map<String, Map<String, String>> attrExpandedMap = new HashMap<>(16);
    /**
     * 返回的数据集
     */
    private final FormulaDataSet ds = new FormulaDataSet();

    /**
     * 辅助核算维度和往来维度集合
     */
    private Pair<Set<String>, Set<String>> asstAndComassist;
    /**
     * Resolves source members for the entity, currency, year and period dimensions. doLoadData
     * calls buildTar for those dimensions before anything asks it for source values.
     */
    private SingleMapModel singleMapModel;
    private DimensionMsgCache dim;
    /**
     * "*" marks a wildcard on either side of a mapping. IGNORE as a target means "drop this
     * member". NONE stands for an empty assistant value in cash-flow results. SPLIT joins
     * dimension and member parts in every key built here.
     */
    private static final String ALL = "*";
    private static final String IGNORE = "IGNORE";
    private static final String NONE = "None";
    private static final String SPLIT = "|";
    /**
     * Global switch; when on, the calculation services record a DataTraceFrom that is attached to
     * each result row.
     */
    private final boolean isOpenTrace;
    /**
     * Per-model switch that sends acct floating formulas to the grouped collect query in
     * queryFloatAcctFormula instead of expanding them one by one.
     */
    private final boolean openBatchCal;
    /**
     * 是否开启详细日志模式
     */
    private final boolean errorLogLevel;
    /**
     * 是否忽略无数据格式
     */
    private boolean errorloglevelIgnorelog = false;
    /**
     * 是否区分NULL和零值
     */
    private final boolean isDistinguish0AndNull;

    /**
     * Number of the scheme's source. When it equals the NGACC_CProduct enum number, the book-close
     * check is skipped and acctcf formulas never take the cash-flow pre-query path.
     */
    private String srcProduct;
    /**
     * Keys of the map returned by IntegrationUtil.getSrcOrgProfitCenter: source org id, source org
     * number and the comassist members mapped for that org.
     */
    private static final String ORGID = "orgid";
    private static final String ORGNUMBER = "orgnumber";
    private static final String COMASSIST = "comassist";
    /**
     * Global switch; when true, acctcf floating formulas skip the cash-flow pre-query and are
     * batched or expanded like other acct formulas.
     */
    private boolean isNotUseFormulaResFilter;
    /**
     * 是否需要过滤维度成员
     */
    private boolean isNeedFilterMember = false;

    /**
     * 是否不使用index算法
     */
    private boolean isNotUseIndex = false;
    /**
     * 批量查询公式的大小
     */
    private Map<String, Integer> batchCalFormulaSize;

    /**
     * Reads every flag before preData runs, so the mapping caches exist as soon as the provider is
     * built. Per-model flags are keyed by the model id in _ctx.getModel().p1.
     */
    public GLFormulaDataProvider(IIntegrateContext ctx) {
        super(ctx);
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        // p1 turns on the detailed calculation error log and p2 ignores no-data formats; both are
        // later copied into the calculation context.
        Pair<Boolean, Boolean> calErrorLogConfig = ConfigServiceHelper.getCalErrorLogConfig(_ctx.getModel().p1);
        batchCalFormulaSize = ConfigServiceHelper.getBatchCalFormulaSize(_ctx.getModel().p1);
        this.errorLogLevel = calErrorLogConfig.p1;
        errorloglevelIgnorelog = calErrorLogConfig.p2;
        this.openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        this.isDistinguish0AndNull = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "isDistinguish0AndNull");
        this.isNotUseFormulaResFilter = ConfigServiceHelper.getGlobalBoolParam("IsNotUseFormulaResFilter");
        this.isNotUseIndex = ConfigServiceHelper.getGlobalBoolParam("IntegrationIsNotUseIndex");
        this.isNeedFilterMember = ConfigServiceHelper.getBoolParam(_ctx.getModel().p1, "isOpenFilterMember");
        preData();
    }

    /**
     * The order of steps matters. initSrcTargetMap needs baseEntMap to turn dimension ids into
     * numbers, the single-member grouping loop needs singleDimMap, and initAllSrcMember needs both
     * singleMemberMap and attrExpandedMap, so initAttrMapping has to run before it.
     */
    protected final void preData() {
        this.dim = new DimensionMsgCache(_ctx.getModel().p1);
        this.singleMapModel = new SingleMapModel(_ctx);
        // Reads the scheme's source number into srcProduct, which later gates the book-close check
        // and the acctcf pre-query.
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number", new QFilter[]{new QFilter("id", "=", _ctx.getSchema().p1)});
        srcProduct = scheme.getString("issrc.number");
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        // The scheme's base entity list becomes id to number, so dimension mapping rows, which
        // store ids, can be matched by source dimension number.
        DynamicObjectCollection baseents = QueryServiceHelper.query("bcm_isbaseentlist", "id,number", new QFilter[]{filter});
        for (DynamicObject ent : baseents) {
            baseEntMap.put(ent.getLong("id"), ent.getString("number"));
        }
        // p1 holds the assistant dimensions and p2 the comassist dimensions. Both are tested by
        // source dimension number throughout this class.
        this.asstAndComassist = IntegrationUtil.getBaseEntity(this._ctx);
        initSrcTargetMap();

        // Single-member mappings are taken from this scheme and also from any public mapping it
        // references, which widens the filter with an OR on pubmappingid.
        filter = new QFilter("schemeid", "=", _ctx.getSchema().p1);
        Map<Long, Map<String, Object>> pubMap = IntegrationUtil.getPubMap(_ctx.getSchema().p1, null);
        if (pubMap.size() > 0) {
            filter.or(new QFilter("pubmappingid", "in", pubMap.keySet()));
        }
        // The loaded fields include the entry rows (source dimension, member number, id, seq) that
        // buildSourceMapped turns into MappedSourceItem objects.
        DynamicObject[] singles = BusinessDataServiceHelper.load("bcm_issinglemap", "scope,pubmappingid,dimmapid,srcmembnumber,targmembnumber,targmembid,issinglemapentry,issinglemapentry.srcdim,issinglemapentry.srcmemnumber,issinglemapentry.srcmembid,issinglemapentry.seq", new QFilter[]{filter});
        List<DynamicObject> allSingleMapList = IntegrationUtil.addPubMapping(singles, pubMap);
        /*
          遍历该维度映射的所有值
         */
        for (DynamicObject dot : allSingleMapList) {
            // Each mapping row is grouped under the "srcDim|targetDim" key of the dimension
            // mapping it belongs to, which is the same key getTargetMember and allAsstMember use.
            Long dimmapId = dot.getLong("dimmapid");
            String key = getSrcAndTargetKey(singleDimMap.get(dimmapId).p1, singleDimMap.get(dimmapId).p2);
            singleMemberMap.computeIfAbsent(key, k -> new ArrayList(10));
            List<DynamicObject> list = singleMemberMap.get(key);
            list.add(dot);
        }
        initAttrMapping(pubMap, baseEntMap);
        initAllSrcMember();
    }

    /**
     * Builds the composite key for a dimension pair; source "A" with target "B" gives "A|B". The
     * key is split back at the first "|" in match4targetMem.
     */
    private String getSrcAndTargetKey(String srcDim, String targetDim) {
        return srcDim + SPLIT + targetDim;
    }

    /**
     * Runs in one pass: resolve the source context, collect every formula into direct, batch or
     * pre-query buckets, run the grouped queries, then flush whatever is still pending in the
     * calculation service. All rows land in the shared ds field.
     */
    @Override
    protected IDataSet<IRow> doLoadData() {
        // These four dimensions are built before getSrcOrgProfitCenter, getGLPeriodNum and
        // initAllSrcEntity read source members from singleMapModel.
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.ENTITY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.CURRENCY.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.YEAR.getNumber()));
        singleMapModel.buildTar(dim.getDimId(DimTypesEnum.PERIOD.getNumber()));
        // Fills allSrcEntity only when some floating ict formula exists; generateFloatIctFormula
        // later expands over this set.
        initAllSrcEntity();
        /*
           查询源组织（组织id、组织编码及往来维度成员）
         */
        Map<String, Object> srcOrgMap = IntegrationUtil.getSrcOrgProfitCenter(_ctx, singleMapModel);
        Pair<Long, String> srcOrg = Pair.onePair((Long) srcOrgMap.get(ORGID), (String) srcOrgMap.get(ORGNUMBER));
        // Element 0 is the source year and element 1 the source period, both as GL numbers taken
        // from the year and period member mappings.
        String[] glPeriod = getGLPeriodNum();
        String srcFy = glPeriod[0];
        String srcPeriod = glPeriod[1];
        // Fails the whole load with a business exception when the source book for this org and
        // period is not closed, unless the source is NGACC_CProduct.
        checkAccountBookClose(srcOrg.p2, srcFy, srcPeriod);

        ICalContext ctx = buildCalContext(srcOrg);
        // Comassist members mapped for the source org become the context's common dimension
        // string, which every formula in this load shares.
        if (srcOrgMap.get(COMASSIST) != null) {
            setComassist2Ctx(ctx, (Map<String, List<String>>) srcOrgMap.get(COMASSIST));
        }
        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);
        // resultKey pairs each output key with its parsed expression and count holds how many are
        // pending; addFormula2Service flushes both once 2000 are queued.
        PairList<String, ExpressStatus> resultKey = new PairList<>();
        Recorder<Integer> count = new Recorder<>(0);

        // floatAcctcf maps "uuid|dim|member..." to formula text for the cash-flow pre-query.
        // floatIct and floatAcct group batch formulas by their list of assistant dimensions, so
        // each group shares one collect query.
        Map<String, String> floatAcctcf = new HashMap<>(16);
        Table<List<String>, String, AbstractFormula> floatIct = HashBasedTable.create();
        Table<List<String>, String, AbstractFormula> floatAcct = HashBasedTable.create();
        Map<String, String> isBatIctMap = new HashMap<>(16);
        _ctx.getFormulaMappedGroup().forEach(e -> {
            e.forEach(row -> {
                String formula = row.getExpression();
                // Only formulas containing "@" float. Any other formula is filled with org, year
                // and period and added directly in the final else branch.
                if (formula.contains("@")) {
                    String lowerFormula = formula.toLowerCase(Locale.ENGLISH);
                    // The prefix test runs on the lower-cased text, so "ACCT(" and "-acct(" both
                    // take this branch.
                    if (lowerFormula.startsWith("acct") || lowerFormula.startsWith("-acct")) {
                        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
                        // Fills pair.p1 with the placeholder fragments of the formula and pair.p2
                        // with the source dimension of each one, kept in the same order.
                        AnalysisFormulaUtil.generateFloatAcctDy(formula, pair);
                        List<String> asstInFormula = new ArrayList<>(10);
                        for (String s : pair.p2) {
                            if (asstAndComassist.p1.contains(s)) {
                                asstInFormula.add(s);
                            }
                        }
                        // Replaces only comassist placeholders and removes every other dimension
                        // from pair as a side effect. With no comassist dimension it returns the
                        // original formula and an empty member list.
                        List<Pair<String, List<String>>> detailComassistFormula = generateFloatComassist(formula, pair, new ArrayList<>(10));
                        // With no assistant dimension every expansion is already concrete. Each
                        // one gets a key from the uuid plus its mapped comassist members and is
                        // dropped when any member has no mapping.
                        if (asstInFormula.isEmpty()) {
                            detailComassistFormula.forEach(p -> {
                                String f = FormulaAnalyze.fillAcctTypeParam(p.p1, ctx.getOrg(), srcFy, srcPeriod);
                                // A fresh list is passed because getFormulaKey appends the
                                // comassist members into its second argument.
                                String key = getFormulaKey(row.getUuid(), new ArrayList(), p.p2);
                                if (key == null) {
                                    return;
                                }
                                addFormula2Service(service, f, key, resultKey, count);
                            });
                        } else {
                            for (Pair<String, List<String>> floatAsstFormula : detailComassistFormula) {
                                formula = floatAsstFormula.p1;
                                // For acctcf formulas, unless the source is NGACC_CProduct or the
                                // filter switch is on, evaluation waits for the cash-flow
                                // pre-query. The key appends each "dim|member" entry, giving for
                                // example "u1|D|m1", which is split again after
                                // queryFloatAcctcfFormula.
                                if (lowerFormula.contains("acctcf") && !IntegrateProductEnum.NGACC_CProduct.getNumber().equals(srcProduct) && !this.isNotUseFormulaResFilter) {
                                    StringBuilder key = new StringBuilder(row.getUuid());
                                    for (String s : floatAsstFormula.p2) {
                                        key.append(SPLIT).append(s);
                                    }
                                    floatAcctcf.put(key.toString(), formula);
                                    continue;
                                }
                                // Later branches need org, year and period filled in, while the
                                // deferred acctcf path fills them itself in
                                // queryFloatAcctcfFormula.
                                formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                                // With batch calculation on, non-acctcf formulas are grouped by
                                // their assistant dimension list, so formulas sharing the same
                                // floating dimensions run in one collect query. The comassist
                                // members travel in the key suffix.
                                if (openBatchCal && !lowerFormula.contains("acctcf")) {
                                    StringBuilder key = new StringBuilder(row.getUuid());
                                    for (String s : floatAsstFormula.p2) {
                                        key.append(SPLIT).append(s);
                                    }
                                    floatAcct.put(asstInFormula, key.toString(), new AcctFormulaModel(formula));
                                } else if (openBatchCal && lowerFormula.contains("acctcf") && isNotUseFormulaResFilter) {
                                    StringBuilder key = new StringBuilder(row.getUuid());
                                    for (String s : floatAsstFormula.p2) {
                                        key.append(SPLIT).append(s);
                                    }
                                    floatAcct.put(asstInFormula, key.toString(), new AcctFormulaModel(formula));
                                } else {
                                    // Fallback: every combination of candidate assistant members
                                    // becomes its own formula. A null result, meaning some
                                    // placeholder had no member, adds nothing.
                                    List<List<String>> dimValue = new ArrayList<>(10);
                                    List<Pair<String, List<String>>> formulas = generateFloatAcctDy(glDimToBcmDim, formula, allAsstMember, dimValue);
                                    if (formulas != null && !formulas.isEmpty()) {
                                        formulas.forEach(p -> {
                                            // The key combines the mapped assistant members of
                                            // this expansion with the comassist members of the
                                            // outer one; an unmapped member drops only that
                                            // expansion.
                                            String key = getFormulaKey(row.getUuid(), p.p2, floatAsstFormula.p2);
                                            if (key == null) {
                                                return;
                                            }
                                            addFormula2Service(service, p.p1, key, resultKey, count);
                                        });
                                    }
                                }
                            }
                        }
                    } else if (lowerFormula.startsWith("ict") || lowerFormula.startsWith("-ict")) {
                        formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                        // pair.p2 is the list of floating source dimensions that packRefParamIct
                        // later maps; pair.p1 is the second part of the parsed pair and decides
                        // whether the "@" is expanded over allSrcEntity first.
                        Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula);
                        if (pair.p1 != null && pair.p1.size() > 0) {
                            // An empty counterpart set yields no formulas, and the return skips
                            // only this row.
                            PairList<String, String> formulas = generateFloatIctFormula(formula);
                            if (formulas.size() == 0) {
                                return;
                            }
                            List<String> asstInFormula = getAsstFormula(pair.p2);
                            formulas.forEach(p -> {
                                String key = getFormulaKey(row.getUuid(), p.p2);
                                if (key == null) {
                                    return;
                                }
                                // With no floating dimension the expanded formula is computed
                                // directly; otherwise it joins the floatIct group keyed by its
                                // assistant dimensions, under a key that already includes the
                                // mapped counterpart.
                                if (pair.p2 == null || pair.p2.size() == 0) {
                                    addFormula2Service(service, p.p1, key, resultKey, count);
                                } else {
                                    floatIct.put(asstInFormula, key, new AcctFormulaModel(p.p1));
                                }
                            });
                        } else if ((pair.p1 == null || pair.p1.size() == 0) && pair.p2 != null && pair.p2.size() > 0) {
                            List<String> asstInFormula = getAsstFormula(pair.p2);
                            String key = row.getUuid();
                            floatIct.put(asstInFormula, key, new AcctFormulaModel(formula));
                        } else if ((pair.p1 == null || pair.p1.size() == 0) && (pair.p2 == null || pair.p2.size() == 0)) {
                            isBatIctMap.put("isBatIct", "false");
                            PairList<String, String> formulas = generateFloatIctFormula(formula);
                            if (formulas.size() == 0) {
                                return;
                            }
                            formulas.forEach(p -> {
                                String key = getFormulaKey(row.getUuid(), p.p2);
                                if (key == null) {
                                    return;
                                }
                                addFormula2Service(service, p.p1, key, resultKey, count);
                            });
                        }
                    }
                } else {
                    formula = FormulaAnalyze.fillAcctTypeParam(formula, ctx.getOrg(), srcFy, srcPeriod);
                    addFormula2Service(service, formula, row.getUuid(), resultKey, count);
                }
            });
        });
        /*
           开启批量计算时批量查询acct浮动公式，ict浮动公式按需批量查询。
         */
        if (openBatchCal) {
            // Runs only after every row has been sorted, so each assistant group is queried once
            // with all its formulas.
            queryFloatAcctFormula(srcOrg, floatAcct);
        }
        if (!"false".equals(isBatIctMap.get("isBatIct"))) {
            queryFloatIctFormula(srcOrg, floatIct);
        }
        // Returns uuid-with-suffix to concrete formula to replaced members, holding only the
        // member combinations that the cash-flow query actually returned.
        Table<String, String, List<String>> acctcfFromula = queryFloatAcctcfFormula(floatAcctcf, ctx.getOrg(), srcFy, srcPeriod);
        acctcfFromula.cellSet().forEach(row -> {
            String uuid = row.getRowKey();
            List<String> comassistMember = new ArrayList<>(10);
            // Splits the suffix back into "dim|member" pairs; for example "u1|D|m1|E|n2" gives
            // uuid "u1" and members ["D|m1","E|n2"], read two parts at a time.
            if (uuid.contains(SPLIT)) {
                int index = uuid.indexOf(SPLIT);
                String comassist = uuid.substring(index + 1);
                String[] temp = comassist.split("\\|");
                for (int j = 0; j < temp.length; j += 2) {
                    comassistMember.add(temp[j] + SPLIT + temp[j + 1]);
                }
                uuid = uuid.substring(0, index);
            }
            // The cell value, the assistant members, receives the comassist members and then maps
            // every member to its target, so a single unmapped member drops the formula.
            String formulaKey = getFormulaKey(uuid, row.getValue(), comassistMember);
            if (formulaKey == null) {
                return;
            }
            addFormula2Service(service, row.getColumnKey(), formulaKey, resultKey, count);
        });
        
        // Flushes the remainder left below the 2000 threshold; with nothing pending, calculation
        // is skipped.
        if (count.getRecord() > 0) {
            packedResultMap(service, ds, resultKey);
        }
        return ds;
    }
    
    /**
     * Keeps only the entries that are assistant dimensions, in input order; the result is used as
     * the row key of the batch tables.
     */
    private List<String> getAsstFormula(List<String> list) {
        List<String> asstInFormula = new ArrayList<>(list.size());
        for (String s : list) {
            if (asstAndComassist.p1.contains(s)) {
                asstInFormula.add(s);
            }
        }
        return asstInFormula;
    }
    
    /**
     * Runs one collect query per assistant dimension group of floating ict formulas, then
     * evaluates every formula of the group once per pack key that the query produced. Rows are
     * written through packedResultMap, and parse failures are appended to the "errMsg" custom
     * parameter.
     */
    private void queryFloatIctFormula(Pair<Long, String> srcOrg, Table<List<String>, String, AbstractFormula> floatIctTable) {
        log.startWatch();
        int num = 1;
        for (List<String> asst : floatIctTable.rowKeySet()) {
            Map<String, AbstractFormula> floatAcct = floatIctTable.row(asst);
            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFormula = new ArrayList<>();
            // 打包批量查询参数
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());
            // Builds the members to fetch for each floating dimension and the two-way GL and
            // target member maps; formulas without floating dimensions are marked with a message
            // here.
            RefParamResult refParamResult = packRefParamIct(batchCalList, glDimToBcmDim);
            // 获取批量查询和解析服务             
            CollectCalculateService service = getCollectCalculateService(srcOrg, refParamResult);
            /**
             * 获取查询的公式表达式，公式解析后，封装一个ExpressStatus 对象。
             * batchCalList 过滤后的公式列表集合。
             * batchCalFormula 公式执行的集合。
             */
            addFormula2Service(batchCalList, service, statusList, batchCalFormula, failFormula);

            // 调用计算服务
            Long startTime = System.currentTimeMillis();
            service.calculateCollect();
            IntegrationUtil.addTimeUse(_ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            // Produces the pack keys for this group, each exposing the target dimensions and
            // members of one result combination through PackKey.
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFormula, collectResultSet, _ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula, null, null, null);
            log.info("get packKeys size is:" + (packKeys == null ? "null" : packKeys.size()));
            // Parsed dimension pairs are cached by index so the trace step can look up the formula
            // at position i without parsing it again.
            Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            for (int i = 0; i < batchCalFormula.size(); i++) {
                Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFormula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
           
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            // A null result skips the rest of this group, including the cleanup and error
            // collection below.
            if (packKeys == null) {
                continue;
            }
            // The service is reset and the expressions added again for every pack key. Formulas
            // with a message are skipped, matching addFormula2Service over the same map order, so
            // position i in resultKey refers to the same formula as batchCalFormula.get(i).
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                service.reset();
                floatAcct.forEach((k, v) -> {
                    if (StringUtils.isEmpty(v.getMsg())) {
                        ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                        resultKey.addPair(k, status);
                    }
                });
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    ExpressStatus status = resultKey.getPair(i).p2;
                    Object value = service.evalExpress(status, key, handle);

                    String formulaKey = uuid;
                    if (formulaKey != null) {
                        // Appends the pack key members to the existing key; "u1" with target dims
                        // [B] and members [b1] becomes "u1|B|b1".
                        StringBuilder sb = new StringBuilder(formulaKey);
                        List<String> bcmDims = ((PackKey) key).getBcmDims();
                        List<String> bcmMembers = ((PackKey) key).getBcmMems();
                        for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                            sb.append('|').append(bcmDims.get(j)).append('|').append(bcmMembers.get(j));
                        }
                        DataTraceFrom dc = null;
                        // Trace data is only built for real values; an exception value becomes an
                        // error row without a trace.
                        if (!(value instanceof Exception)) {                                
                            String[] rowcols = batchCalFormula.get(i).getRowcols();
                            String[] rowcolMemNum = batchCalFormula.get(i).getRowcolMemNum();
                            String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
                            dc = service.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(dimMems), index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), true, null);
                        }
                        packedResultMap(sb.toString(), value, dc);
                    }                   
                }
            }
            // Clears the member maps after the group is done, once nothing reads them any more.
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }
            // Failure messages are written as "formula:message;" and placed in front of any
            // "errMsg" text already stored.
            StringBuilder errMsg = new StringBuilder();
            for (AbstractFormula f : failFormula) {
                errMsg.append(f.getFormulaStr()).append(":").append(f.getMsg()).append(";");
            }
            if (errMsg.length() > 0) {
                String msg = _ctx.getCustomParam("errMsg") == null ? "" : (String) _ctx.getCustomParam("errMsg");
                errMsg.append(msg);
                _ctx.putCustomParam("errMsg", errMsg.toString());
            }
            log.info(String.format("集成总账第[%1$d]次acct浮动公式查询耗时，查询公式个数：%2$d", num++, batchCalList.size()));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }
    /**
     * For each formula, every floating source dimension gets all its candidate members as
     * reference parameters, plus maps from source to target member and back. Formulas with no
     * floating dimension are marked unsupported and skipped.
     */
    public RefParamResult packRefParamIct(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
        RefParamResult refParamResult = new RefParamResult();
        for (AbstractFormula formula : batchCalList) {
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            List<String> srcDims = pair.p2;
            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                // A floating dimension without configured single-member mappings stops the whole
                // load with a business exception naming the formula and the dimension.
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business"), formula, srcDim));
                }
                refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                Set<String> members = refParam.get(srcDim);
                members.addAll(allAsstMember.get(gl2BcmDim));
                List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                for (String srcMember : members) {
                    // Members that map to nothing, to IGNORE or to an empty result are left out of
                    // both maps.
                    String targetMember = getTargetMember(srcMember, memberMapping, targetDim, gl2BcmDim);
                    if (StringUtils.isEmpty(targetMember)) {
                        continue;
                    }
                    // For source A member a1 mapped to target B member b1, this stores "A-a1" to
                    // "B-b1" and "A_#-b1" to "a1". When several source members share one target,
                    // they gather under the same reverse key, which the result handle then sums.
                    glMem2BcmMems.put(srcDim + '-' + srcMember, targetDim + '-' + targetMember);
                    glDimBcmMem2GlMems.put(srcDim + "_#-" + targetMember, srcMember);
                }
                // Each floating slot records its target dimension and a "@" placeholder that
                // fillDimMems replaces with pack key members.
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;
    }

    /**
     * The book type passed is null both to the close check and to the error message.
     */
    private void checkAccountBookClose(String orgNumber, String yearNum, String periodNum) {
        if (IntegrateProductEnum.NGACC_CProduct.getNumber().equals(this.srcProduct)) {
            return;
        }
        boolean bookClose = GlServiceHelper.isAccountBookClose(_ctx, orgNumber, null, yearNum, periodNum);
        if (!bookClose) {
            String errorInfo = String.format(ResManager.loadKDString("请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：%1$s，账簿类型：%2$s，年份：%3$s，期间：%4$s。", "GLBalanceDataProvider_7", "fi-bcm-business"), orgNumber, null, yearNum, periodNum);
            throw new KDBizException(errorInfo);
        }
    }
    /**
     * Releases the mapping and result caches filled in preData and getTargetMember once the
     * provider's data has been consumed.
     */
    @Override
    protected void afterLoadData() {
        super.afterLoadData();
        this.baseEntMap.clear();
        this.glDimToBcmDim.clear();
        this.singleDimMap.clear();
        this.singleMemberMap.clear();
        this.allAsstMember.clear();
        this.table.clear();
    }

    /**
     * Queues one expression under its output key. When 2000 are pending, packedResultMap
     * calculates them, writes their rows and clears the service and resultKey, and the counter
     * restarts at 0. With 2001 formulas, 2000 are flushed here and the last one at the end of
     * doLoadData.
     */
    private void addFormula2Service(CalculateService service, String formula, String uuid, PairList<String, ExpressStatus> resultKey, Recorder<Integer> count) {
        ExpressStatus status = service.addCalculateExpress(formula);
        resultKey.add(Pair.onePair(uuid, status));
        count.setRecord(count.getRecord() + 1);
        if (count.getRecord() >= 2000) {
            packedResultMap(service, ds, resultKey);
            count.setRecord(0);
        }
    }

    /**
     * Turns one mapping entry row into a MappedSourceItem carrying its member, resolved dimension
     * item, sequence and the parent mapping's scope.
     */
    private MappedSourceItem buildSourceMapped(DynamicObject srcEntry, int mainscope) {
        String membNum = srcEntry.getString("srcmemnumber");
        long membId = srcEntry.getLong("srcmembid");
        long dimId = srcEntry.getLong("srcdim");
        int seq = srcEntry.getInt("seq");
        return new MappedSourceItem(membId, membNum, _ctx.getMappedDimItemById(dimId), seq, mainscope, false, false);
    }

    /**
     * Builds the calculation context from the model number, source org, "FY" plus the source year,
     * the normalised period, the scenario and the currency, and copies the logging,
     * zero-versus-null and batch-size settings into its properties.
     */
    private ICalContext buildCalContext(Pair<Long, String> org) {
        String srcOrg = org.p2;
        /*
          给公式解析上下文设置组织，财年，期间，场景，币种
         */
        String[] glPeriod = getGLPeriodNum();
        String srcFy = "FY" + glPeriod[0];
        String srcPeriod = glPeriod[1];
        // A numeric period ending in "T" is normalised: "03T" becomes "3T", and above 12, "13T"
        // becomes "13". Without "T" the period is kept as is, so "05" becomes "M_M05".
        if (srcPeriod.contains("T")) {
            srcPeriod = srcPeriod.replace("T", "");
            if (NumberUtils.isNumber(srcPeriod)) {
                int period = Integer.parseInt(srcPeriod);
                if (period > 12) {
                    srcPeriod = period + "";
                } else {
                    srcPeriod = period + "T";
                }
            }
        }

        //期间编码加上M_M前缀
        srcPeriod = "M_M" + srcPeriod;
        CalContext ctx = new CalContext(_ctx.getModel().p2, srcOrg, srcFy, srcPeriod, getScenario(), _ctx.getCurrency().p2);
        ctx.setProperty("calErrorLogLevel", this.errorLogLevel);
        ctx.setProperty("calErrorLogLevelIgnore", this.errorloglevelIgnorelog);
        ctx.setProperty("isDistinguish0AndNull", this.isDistinguish0AndNull);
        ctx.setProperty("formulasize", this.batchCalFormulaSize);
        return ctx;
    }

    /**
     * Example: {A:[a1,a2], B:[b1], C:[]} gives "A|a1,a2|B|b1", since empty lists are skipped and
     * the trailing separator is cut; when nothing is left the context is not changed.
     */
    private void setComassist2Ctx(ICalContext ctx, Map<String, List<String>> comassist) {
        // 根据映射中的往来维度成员赋值
        StringBuilder sb = new StringBuilder();
        comassist.forEach((k, v) -> {
            if (v != null && !v.isEmpty()) {
                sb.append(k).append("|").append(org.apache.commons.lang3.StringUtils.join(v, ",")).append("|");
            }
        });
        String comAssistString = sb.toString();
        if (sb.length() > 0) {
            comAssistString = sb.substring(0, sb.length() - 1);
        }
        if (StringUtils.isNotEmpty(comAssistString)) {
            ctx.setCommonDimension(comAssistString);
        }
    }

    /**
     * Calculates every queued expression in one batch and turns each result into a row. A decimal
     * result is kept unless it is zero and zero is not kept apart from null. Any other non-null
     * value is stored as a map under "-1", and a null result adds no row. Clearing the service and
     * resultKey lets the next batch start empty.
     */
    private void packedResultMap(CalculateService service, FormulaDataSet ds, PairList<String, ExpressStatus> resultKey) {
        //批量计算资源耗时
        Long startTime = System.currentTimeMillis();
        service.batchCalculate();
        IntegrationUtil.addTimeUse(_ctx, startTime, "GLFormulaDataProvider:packedResultMap");
        for (Pair<String, ExpressStatus> key : resultKey) {
            Object value = service.evalExpress(key.p2);
            if (value instanceof BigDecimal) {
                if (!isDistinguish0AndNull) {
                    if (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                        continue;
                    }
                }
                FormulaRow row = new FormulaRow(key.p1, value);
                ds.addRow(row);
                DataTraceFrom dc = service.getFormulaForTrace(key.p2);
                if (dc != null) {
                    row.setDataTraceFrom(dc);
                }
            } else if (value != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("-1", value);
                FormulaRow row = new FormulaRow(key.p1, map);
                ds.addRow(row);
            }
        }
        service.clear();
        resultKey.clear();
    }

    /**
     * Expands only comassist placeholders into concrete members and edits pair in place so that it
     * keeps just the comassist entries. Source dimensions that map to the same target dimension
     * share one member per combination, tracked in gldim2DimIndex. Any source dimension missing
     * from the dimension mappings, or a comassist dimension without candidate members, throws.
     */
    private List<Pair<String, List<String>>> generateFloatComassist(String formula, Pair<List<String>, List<String>> pair, List<List<String>> dimValue) {
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        List<Integer> removeIndex = new ArrayList<>(10);
        for (int i = 0; i < pair.p2.size(); i++) {
            String key = pair.p2.get(i);
            if (!glDimToBcmDim.containsKey(key)) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式“%1$s”，源维度“%2$s”未出现在单维度映射中。", "GLFormulaDataProvider_7", "fi-bcm-business"), formula, key));
            }
            if (asstAndComassist.p2.contains(key)) {
                String targetDim = glDimToBcmDim.get(key);
                String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
                if (allAsstMember.get(gl2BcmDim) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business"), formula, key));
                }
                List<String> floatMembs = new ArrayList<>(allAsstMember.get(gl2BcmDim));
                if (!bcmDimSeq.contains(targetDim)) {
                    bcmDimSeq.add(targetDim);
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
                }
            } else {
                removeIndex.add(i);
            }
        }
        // Removing from the highest index down keeps the lower indexes valid while pair.p1 and
        // pair.p2 shrink.
        Collections.reverse(removeIndex);
        for (int i : removeIndex) {
            pair.p1.remove(i);
            pair.p2.remove(i);
        }
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        if (dimValue.isEmpty()) {
            formulas.add(Pair.onePair(formula, new ArrayList<>()));
            return formulas;
        }
        List<List<String>> result = new ArrayList<>();
        // descartes fills result with member combinations, one member per distinct target
        // dimension, in bcmDimSeq order.
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                // Stored as "dim|m|m"; the split below keeps the first two parts, so a placeholder
                // fragment for D with member x is replaced by "D|x".
                group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), list.get(i), list.get(i)));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), s, s));
                    }
                }
            }
            replaces.add(group);
        }
        for (HashMultimap<String, String> replace : replaces) {
            String realFormula = formula;
            List<String> replaceMember = new ArrayList<>(10);
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                String member = String.join(SPLIT, params[0], params[1]);
                // Each placeholder fragment is replaced throughout the text; the member list
                // collects the "dim|member" strings that getFormulaKey later maps to targets.
                realFormula = realFormula.replace(entry.getKey(), member);
                replaceMember.add(member);
            }
            formulas.add(Pair.onePair(realFormula, replaceMember));
        }
        return formulas;
    }

    /**
     * Expands every floating placeholder of an acct formula over the candidate members in
     * dimToMembs. It throws when a dimension has none, and returns null when no dimension was
     * found or when some placeholder fragment received no member.
     */
    private List<Pair<String, List<String>>> generateFloatAcctDy(Map<String, String> glDimToBcmDim, String acct, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct, pair);
        List<String> bcmDimSeq = new ArrayList<>();
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        //根据gl维度获取映射后的成员，相同bcm维度只保留一份，并记录gl维度对应的bcm维度位置
        for (String key : pair.p2) {
            String targetDim = glDimToBcmDim.get(key);
            String gl2BcmDim = getSrcAndTargetKey(key, targetDim);
            if (dimToMembs.get(gl2BcmDim) != null) {
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(gl2BcmDim));
                if (!bcmDimSeq.contains(targetDim)) {
                    bcmDimSeq.add(targetDim);
                    dimValue.add(floatMembs);
                } else {
                    gldim2DimIndex.put(key, bcmDimSeq.indexOf(targetDim));
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business"), acct, key));
            }
        }
        if (dimValue.isEmpty()) {
            return null;
        }
        List<List<String>> result = new ArrayList<>();
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
        Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for (List<String> list : result) {
            for (int i = 0; i < list.size(); i++) {
                assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                    }
                }
            }
        }
        // 判断当前取数公式的维度数量是否包含所有业务维度成员
        Set<String> glDims = new HashSet<>(10);
        List<Pair<String, List<String>>> formulas = new ArrayList<>(10);
        for (List<String> list : result) {
            HashMultimap<String, String> group = HashMultimap.create();
            for (int i = 0; i < list.size(); i++) {
                group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), list.get(i), list.get(i)));
                glDims.add(pair.p1.get(i));
            }
            for (Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()) {
                for (int i = 0; i < pair.p2.size(); i++) {
                    if (pair.p2.get(i).equals(entry.getKey())) {
                        String s = list.get(entry.getValue());
                        group.put(pair.p1.get(i), String.join(SPLIT, pair.p2.get(i), s, s));
                        glDims.add(pair.p1.get(i));
                    }
                }
            }
            replaces.add(group);
        }

        // Every placeholder must be covered; otherwise null tells the caller to add nothing for
        // this formula.
        if (pair.p1.size() == glDims.size()) {
            for (String s : pair.p1) {
                if (!glDims.contains(s)) {
                    return null;
                }
            }
            for (HashMultimap<String, String> replace : replaces) {
                String realFormula = acct;
                List<String> replaceMember = new ArrayList<>(10);
                for (Map.Entry<String, String> entry : replace.entries()) {
                    String[] params = entry.getValue().split("\\|");
                    String member = String.join(SPLIT, params[0], params[1]);
                    realFormula = realFormula.replace(entry.getKey(), member);
                    replaceMember.add(member);
                }
                formulas.add(Pair.onePair(realFormula, replaceMember));
            }
        } else {
            return null;
        }
        return formulas;
    }

    /**
     * Replaces only the first "@" with each counterpart number and pairs the formula with that
     * number; with counterparts {E1,E2} it returns two formulas. An empty allSrcEntity returns an
     * empty list.
     */
    private PairList<String, String> generateFloatIctFormula(String ictFormula) {
        PairList<String, String> result = new PairList<>();
        for (String s : allSrcEntity) {
            String realFormula = ictFormula;
            realFormula = realFormula.replaceFirst("@", s);
            result.addPair(realFormula, s);
        }
        return result;
    }

    /**
     * Appends comassistMember into asstMember, which changes the caller's list, and then maps each
     * "dim|member" through the dimension pair's single-member mappings. "u1" with ["A|a1"], where
     * A maps to B and a1 to b1, gives "u1|B|b1". A single unmapped or ignored member makes the
     * whole key null.
     */
    public String getFormulaKey(String uuid, List<String> asstMember, List<String> comassistMember) {
        asstMember.addAll(comassistMember);
        StringBuilder sb = new StringBuilder(uuid);
        for (String s : asstMember) {
            String[] srcInfo = s.split("\\|");
            String srcDim = srcInfo[0];
            String srcMember = srcInfo[1];
            String targetDim = glDimToBcmDim.get(srcDim);
            String key = getSrcAndTargetKey(srcDim, targetDim);
            List<DynamicObject> memberMapping = singleMemberMap.get(key);
            String targetMember = getTargetMember(srcMember, memberMapping, targetDim, key);
            if (targetMember == null) {
                return null;
            }
            sb.append('|').append(targetDim).append('|').append(targetMember);
        }
        return sb.toString();
    }

    /**
     * Maps a counterpart organisation through the mappings of the source dimension "Entity". A
     * target in the entity dimension is labelled as intercompany in the key, and the member must
     * exist in the model's intercompany dimension, or null is returned.
     */
    public String getFormulaKey(String uuid, String srcMember) {
        StringBuilder sb = new StringBuilder(uuid);
        String srcDim = "Entity";
        String targetDim = glDimToBcmDim.get(srcDim);
        String key = getSrcAndTargetKey(srcDim, targetDim);
        List<DynamicObject> memberMapping = singleMemberMap.get(key);
        String targetMember = getTargetMember(srcMember, memberMapping, targetDim, key);
        if (targetMember == null) {
            return null;
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(targetDim)) {
            targetDim = DimTypesEnum.INTERCOMPANY.getNumber();
        }
        if (MemberReader.findMemberByNumber(_ctx.getModel().p2, DimTypesEnum.INTERCOMPANY.getNumber(), targetMember) == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        sb.append('|').append(targetDim).append('|').append(targetMember);
        return sb.toString();
    }

    /**
     * 获得维度映射信息
     */
    private void initSrcTargetMap() {
        QFilter filter = new QFilter("scheme", "=", _ctx.getSchema().p1);
        filter.and("mappedtype", "=", "1");
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_isdimmap", "id,sequence,isdimmapsrcentry.srcdimension, isdimmaptargentry.tagdimension", new QFilter[]{filter});
        for (DynamicObject dot : dimMap) {
            long dimmapId = dot.getLong("id");
            long srcDimId = dot.getLong("isdimmapsrcentry.srcdimension");
            String srcDimNum = baseEntMap.get(srcDimId);
            if (srcDimNum != null) {
                long targetDimId = dot.getLong("isdimmaptargentry.tagdimension");
                String targetDimNum = MemberReader.getDimensionNumById(targetDimId);
                glDimToBcmDim.put(srcDimNum, targetDimNum);
                singleDimMap.put(dimmapId, Pair.onePair(srcDimNum, targetDimNum));
            }
        }
    }


    /**
     * 根据维度获取映射后的指定维度成员
     */
    private void initAllSrcMember() {
        glDimToBcmDim.forEach((k, v) -> {
            String key = getSrcAndTargetKey(k, v);
            // 只处理已配置单成员映射的辅助核算维度和往来维度
            if ((asstAndComassist.p1.contains(k) || asstAndComassist.p2.contains(k)) && singleMemberMap.get(key) != null) {
                boolean hasAttrMapping = (attrExpandedMap.containsKey(k) && !attrExpandedMap.get(k).isEmpty());
                Set<String> allMember = getAllSrcMember(singleMemberMap.get(key), v, hasAttrMapping);
                if (hasAttrMapping) {
                    Map<String, String> reverseIndex = attrExpandedMap.get(k);
                    allMember.addAll(reverseIndex.keySet());
                }
                allAsstMember.put(key, allMember);
            }
        });
    }

    /**
     * 补齐属性维度映射的缓存
     */
    private void initAttrMapping(Map<Long, Map<String, Object>> pubMap, Map<Long, String> baseentMap) {
        attrExpandedMap.putAll(IntegrationUtil.buildAttrExpandedMap(pubMap, baseentMap, _ctx.getModel().p2));
    }

    /**
     * 初始化所有源组织数据
     */
    private void initAllSrcEntity() {
        Recorder<Boolean> existFloatIct = new Recorder<>(false);
        _ctx.getFormulaMappedGroup().forEach(e -> e.forEach(row -> {
            String formula = row.getExpression().toLowerCase(Locale.ENGLISH);
            if (formula.contains("@")) {
                if (formula.startsWith("ict") || formula.startsWith("-ict")) {
                    existFloatIct.setRecord(true);
                }
            }
        }));

        if (existFloatIct.getRecord()) {
            Map<String, Pair<Long, String>> map = singleMapModel.getAllSrc(DimTypesEnum.ENTITY.getNumber());
            Recorder<Boolean> existStar = new Recorder<>(false);
            map.values().forEach(p -> {
                if (ALL.equals(p.p2)) {
                    existStar.setRecord(true);
                } else {
                    if (!allSrcEntity.add(p.p2)) {
                        throw new KDBizException(ResManager.loadKDString("浮动字段的对方组织在组织映射中存在重复成员映射，请检查修正之后再次集成。", "GLFormulaDataProvider_9", "fi-bcm-business"));
                    }
                }
            });
            if (existStar.getRecord()) {
                QFilter qFilter = new QFilter("model", "=", _ctx.getModel().p1);
                QFilter[] filters = new QFilter[]{qFilter};
                DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree", "number", filters);
                col.forEach(obj -> {
                    allSrcEntity.add(obj.getString("number"));
                });
            }
        }
    }

    /**
     * 获取经过财年和期间映射后的总账年份和期间
     */
    private String[] getGLPeriodNum() {
        String srcYear, srcPeriod;
        Pair<Long, String> fyPair = singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), _ctx.getFy().p2);
        if (fyPair == null) {
            if (singleMapModel.getSrc(DimTypesEnum.YEAR.getNumber(), "*") == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("集成选择的财年“%s”没有维护在维度成员映射中。", "GLFormulaDataProvider_0", "fi-bcm-business"), _ctx.getFy().p2));
            }
            srcYear = _ctx.getFy().p2.substring(2);//如果是*映射，去掉财年编码的前两位
        } else {
            srcYear = fyPair.p2.substring(0, 4);
        }
        Pair<Long, String> periodPair = singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), _ctx.getPeriod().p2);
        // Any exception in this block, such as a number too short for substring, becomes a
        // business exception about the period format.
        try {
            if (periodPair == null) {
                if (singleMapModel.getSrc(DimTypesEnum.PERIOD.getNumber(), "*") == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("集成选择的期间“%s”没有维护在维度成员映射中。", "GLFormulaDataProvider_1", "fi-bcm-business"), _ctx.getPeriod().p2));
                }
                srcPeriod = _ctx.getPeriod().p2.substring(3);//如果是*映射，去掉期间编码的前三位
            } else {
                srcPeriod = periodPair.p2.substring(4);
            }
        } catch (Exception e) {
            log.error("periodPair is error:", e);
            throw new KDBizException(ResManager.loadKDString("期间格式填写不正确，请修改后重试。", "GLFormulaDataProvider_11", "fi-bcm-business"));
        }
        return new String[]{srcYear, srcPeriod};
    }

    /**
     * Starts from the second part of the "scene" custom parameter and takes the first default
     * member of any target default for the "Scenario" dimension instead.
     */
    private String getScenario() {
        Recorder<String> scenario = new Recorder<>((String) ((Pair) _ctx.getCustomParam("scene")).p2);
        _ctx.getTargetDefaultValsMap().forEach((key, value) -> {
            String dimNum = value.getDimItem().getNumber();
            if ("Scenario".equals(dimNum)) {
                scenario.setRecord(value.getDefVals().get(0).getNumber());
            }
        });
        return scenario.getRecord();
    }

    /**
     * 批量查询acctcf浮动公式
     */
    private Table<String, String, List<String>> queryFloatAcctcfFormula(Map<String, String> floatAcctcf, String orgNum, String yearNum, String periodNum) {
        String schemeAndOrg = _ctx.getSchema().p2 + "|" + _ctx.getOrg().p2;
        Table<String, String, List<String>> result = HashBasedTable.create();
        Map<CashflowCommonParam, Pair<Set<String>, PairList<String, String>>> queryParam = new HashMap<>();
        String defaultBookType = FormulaAnalyze.setBookTypeDefaultValue().getValue();
        // 组装批量查询参数
        for (Map.Entry<String, String> entry : floatAcctcf.entrySet()) {
            String formula = entry.getValue();
            List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(formula);
            if (exprs.isEmpty()) {
                continue;
            }
            // Function arguments are read by position: 0 org, 1 book type, 2 account, 4 year, 5
            // period, 6 currency. An empty org, book type, year or period falls back to the load's
            // values, and so does a year or period of "0".
            for (FunctionExpr expr : exprs) {
                List<Object> parameters = expr.getParameters();
                String account = parameters.get(2).toString().replaceAll("\"", "");
                if (!account.contains("@")) {
                    continue;
                }
                String org = parameters.get(0).toString().replaceAll("\"", "");
                if (org.isEmpty()) {
                    org = orgNum;
                }
                String bookType = parameters.get(1).toString().replaceAll("\"", "");
                if (bookType.isEmpty()) {
                    bookType = defaultBookType;
                }
                String currency = parameters.get(6).toString().replaceAll("\"", "");
                String year = parameters.get(4).toString().replaceAll("\"", "");
                if (year.isEmpty() || "0".equals(year)) {
                    year = yearNum;
                }
                String period = parameters.get(5).toString().replaceAll("\"", "");
                String glPeriod = year;
                if (period.isEmpty() || "0".equals(period)) {
                    glPeriod += periodNum;
                } else {
                    // A one-character period is padded; year Y with period "3" gives the GL period
                    // "Y03".
                    if (period.length() == 1) {
                        glPeriod += '0';
                    }
                    glPeriod += period;
                }
                Set<String> asstSet = new HashSet<>(16);
                // The account string alternates item and dimension parts; "cf|D1|@|D2|@" yields
                // the cash-flow item "cf" at index 0 and the assistant dimensions D1 and D2 at odd
                // indexes.
                String[] subjectValues = account.split("\\|");
                for (int i = 1; i < subjectValues.length; i += 2) {
                    asstSet.add(subjectValues[i]);
                }
                CashflowCommonParam param = new CashflowCommonParam(org, bookType, glPeriod, currency, asstSet);
                // Functions with equal parameters share one query; the pair gathers their
                // cash-flow items and the keys of the formulas to rebuild.
                queryParam.computeIfAbsent(param, p -> Pair.onePair(new HashSet<>(), new PairList<>()));
                Pair<Set<String>, PairList<String, String>> accountAndFormula = queryParam.get(param);
                accountAndFormula.p1.add(subjectValues[0]);
                accountAndFormula.p2.addPair(entry.getKey(), entry.getValue());
            }
        }

        queryParam.forEach((k, v) -> {
            CashflowQueryParamApi param = new CashflowQueryParamApi();
            param.setOrgNumber(k.getOrgNumber());
            param.setPeriodNumber(k.getPeriodNumber());
            param.addSelector("yearamount");
            param.addSelector("amount");
            param.setBookTypeNumber(k.getBookTypeNumber());
            param.setCurrencyNumber(k.getCurrencyNumber());
            // Each assistant dimension is requested with no member filter and used for grouping,
            // so the result lists every member combination that has data.
            for (String asst : k.getAsstSet()) {
                param.setAssgrp(asst, null);
                param.addGroupBy(asst);
            }
            param.setCfitemNumbers(v.p1.toArray(new String[0]));
            param.addGroupBy("cfitem.number");
            log.info(String.format("集成总账[%1$s]公式预查询参数：[%2$s]", schemeAndOrg, param));
            Map<String, Object> amounts = GlServiceHelper.getCashFlowAmount(param, _ctx);
            log.info(String.format("集成总账[%1$s]公式预查询结果：[%2$s]", schemeAndOrg, amounts));
        
            if ((Boolean) amounts.get("getSuccess")) {
                String getData = amounts.get("getData").toString();
                try {
                    List<Map<String, Object>> queryData = (List<Map<String, Object>>) JSONUtils.cast(getData, List.class);
                    Set<Map<String, String>> existDataMembers = new HashSet<>(16);
                    for (Map<String, Object> data : queryData) {
                        Map<String, Map<String, String>> assgrp = (Map<String, Map<String, String>>) data.get("assgrp");
                        if (assgrp == null) {
                            continue;
                        }
                        Map<String, String> asstValue = new HashMap<>(16);
                        // An empty assistant value counts as "None". A returned member is kept
                        // only when it is a candidate of that dimension, and a dimension without
                        // candidates throws.
                        assgrp.forEach((dim, value) -> {
                            String key = getSrcAndTargetKey(dim, glDimToBcmDim.get(dim));
                            if (allAsstMember.get(key) == null) {
                                throw new KDBizException(String.format(ResManager.loadKDString("源维度“%s”未配置单维度成员映射。", "GLFormulaDataProvider_10", "fi-bcm-business"), dim));
                            }
                            String number;
                            if (value == null) {
                                number = NONE;
                            } else {
                                number = value.get("number");
                            }
                            if (allAsstMember.get(key).contains(number)) {
                                asstValue.put(dim, number);
                            }
                        });
                        // Only rows where every requested assistant dimension resolved to a
                        // candidate member are kept; the set removes repeated combinations.
                        if (asstValue.size() == param.getAssgrp().size()) {
                            existDataMembers.add(asstValue);
                        }
                    }
                    for (Pair<String, String> pair : v.p2) {
                        String uuid = pair.p1;
                        String formula = FormulaAnalyze.fillAcctTypeParam(pair.p2, orgNum, yearNum, periodNum);
                        // 按获取到的数据重新赋公式值
                        existDataMembers.forEach(map -> {
                            String realFormula = formula;
                            List<String> replaceMember = new ArrayList<>(10);
                            for (Map.Entry<String, String> entry1 : map.entrySet()) {
                                String member = String.join(SPLIT, entry1.getKey(), entry1.getValue());
                                String regex = String.join(SPLIT, entry1.getKey(), "@");
                                realFormula = realFormula.replace(regex, member);
                                replaceMember.add(member);
                            }
                            result.put(uuid, realFormula, replaceMember);
                        });
                    
                    }
                } catch (IOException exception) {
                    // A result that cannot be parsed as JSON stops the load with a business
                    // exception.
                    throw new KDBizException(String.format("cast [%s] to Map error", getData));
                }
            }
            
        });
        return result;
    }

    /**
     * Same flow as queryFloatIctFormula for acct floating formulas. The optional member filter
     * narrows the reference parameters before the query, and the keys stored in the table carry
     * comassist suffixes that are mapped to targets before the pack key members are appended.
     */
    public void queryFloatAcctFormula(Pair<Long, String> org, Table<List<String>, String, AbstractFormula> floatAcctTable) {
        log.startWatch();
        int num = 1;
        // Built once for every group; when filtering is on it carries the model, the numeric year,
        // the adapted period and the org number.
        CommonParam commonParam = genCommonParams(org);
        Set<String> needFilterMemberFormulaNums = DataCollectUtil.getNeedFilterMemberFormulaNums();
      
        for (List<String> asst : floatAcctTable.rowKeySet()) {
            Map<String, AbstractFormula> floatAcct = floatAcctTable.row(asst);
            List<ExpressStatus> statusList = new ArrayList<>();
            List<AbstractFormula> failFormula = Lists.newArrayList();
            List<AbstractFormula> batchCalFormula = new ArrayList<>();
            // 打包批量查询参数
            List<AbstractFormula> batchCalList = Lists.newArrayList(floatAcct.values());
            RefParamResult refParamResult = packRefParam(batchCalList, glDimToBcmDim);

            // Narrowing runs after packRefParam has filled the reference members and before the
            // service reads them.
            if (isNeedFilterMember) {
                //按过滤结果收窄引用参数中的维度成员
                filterMems(commonParam, needFilterMemberFormulaNums, batchCalList, refParamResult, batchCalFormulaSize, failFormula);
            }

            // 获取批量查询和解析服务             
            CollectCalculateService service = getCollectCalculateService(org, refParamResult);
            /**
             * 获取查询的公式表达式，公式解析后，封装一个ExpressStatus 对象。
             * batchCalList 过滤后的公式列表集合。
             * batchCalFormula 公式执行的集合。
             */
            addFormula2Service(batchCalList, service, statusList, batchCalFormula, failFormula);

            // 调用计算服务
            Long startTime = System.currentTimeMillis();
            service.calculateCollect();
            IntegrationUtil.addTimeUse(_ctx, startTime, "FloatAcctFormula");
            Map<String, Object> collectResultSet = service.getCollectResultSet();
            ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
            List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFormula, collectResultSet, _ctx.getModel().p1, refParamResult.getGlMem2BcmMems(), failFormula, null, null, null);
            log.info("get packKeys size is:" + (packKeys == null ? "null" : packKeys.size()));
            Map<Integer, Pair<Map<String, List<String>>, List<String>>> index2formulaGlDim = new HashMap<>(10);
            for (int i = 0; i < batchCalFormula.size(); i++) {
                Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(batchCalFormula.get(i).getFormulaStr());
                index2formulaGlDim.put(i, pair);
            }
            PairList<String, ExpressStatus> resultKey = new PairList<>();
            if (packKeys == null) {
                continue;
            }
            for (IPackKey key : packKeys) {
                statusList.clear();
                resultKey.clear();
                service.reset();
                floatAcct.forEach((k, v) -> {
                    if (StringUtils.isEmpty(v.getMsg())) {
                        ExpressStatus status = service.addCollectCalculateExpress(v.getFormulaStr());
                        resultKey.addPair(k, status);
                    }
                });
                for (int i = 0; i < resultKey.size(); i++) {
                    String uuid = resultKey.getPair(i).p1;
                    ExpressStatus status = resultKey.getPair(i).p2;
                    Object value = service.evalExpress(status, key, handle);
                    List<String> comassistMember = new ArrayList<>(10);
                    // A key such as "u1|D|m1" is split back into uuid "u1" and comassist ["D|m1"];
                    // the members are then mapped, and a null key skips the value.
                    if (uuid.contains(SPLIT)) {
                        int index = uuid.indexOf(SPLIT);
                        String comassist = uuid.substring(index + 1);
                        String[] temp = comassist.split("\\|");
                        for (int j = 0; j < temp.length; j += 2) {
                            comassistMember.add(temp[j] + SPLIT + temp[j + 1]);
                        }
                        uuid = uuid.substring(0, index);
                    }
                    String formulaKey = getFormulaKey(uuid, new ArrayList(), comassistMember);
                    if (formulaKey != null) {
                        StringBuilder sb = new StringBuilder(formulaKey);
                        List<String> bcmDims = ((PackKey) key).getBcmDims();
                        List<String> bcmMembers = ((PackKey) key).getBcmMems();
                        for (int j = 0; j < ((PackKey) key).getBcmDims().size(); j++) {
                            sb.append('|').append(bcmDims.get(j)).append('|').append(bcmMembers.get(j));
                        }
                        DataTraceFrom dc = null;
                        if (!(value instanceof Exception)) {
                            // 按公式行列填充维度成员，用于数据追溯
                            String[] rowcols = batchCalFormula.get(i).getRowcols();
                            String[] rowcolMemNum = batchCalFormula.get(i).getRowcolMemNum();
                            String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
                            dc = service.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols), Arrays.asList(dimMems), index2formulaGlDim.get(i), glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), true, null);
                        }
                        packedResultMap(sb.toString(), value, dc);
                    }
                }
            }
            if (refParamResult.getRefParam() != null) {
                refParamResult.getRefParam().clear();
                refParamResult.getGlDimBcmMem2GlMems().clear();
                refParamResult.getGlMem2BcmMems().clear();
            }
            // The collected messages replace any "errMsg" text already stored.
            StringBuilder errMsg = new StringBuilder();
            for (AbstractFormula f : failFormula) {
                errMsg.append(f.getFormulaStr()).append(":").append(f.getMsg()).append(";");
            }
            if (errMsg.length() > 0) {
                _ctx.putCustomParam("errMsg", errMsg.toString());
            }
            log.info(String.format("集成总账第[%1$d]次acct浮动公式查询耗时，查询公式个数：%2$d", num++, batchCalList.size()));
        }
        log.infoEnd("集成总账acct浮动公式查询总耗时");
    }

    /**
     * Formulas whose parsed pair is empty on both sides are marked unsupported and fail. For the
     * others, filter parameters are gathered and resolved together into members per dimension.
     * Each reference member set is then cut down to those members, and a dimension with no filter
     * members is emptied, so it fetches nothing.
     */
    public static void filterMems(CommonParam commonParam, Set<String> needFilterMemberFormulaNums, List<AbstractFormula> batchCalList, RefParamResult refParamResult, Map<String, Integer> batchCalFormulaSize, List<AbstractFormula> failFormula) {
        List<CommonParam> allGlFormulaFilterParams = new ArrayList<>(16);
        for (AbstractFormula formula : batchCalList) {
            Pair<Map<String, List<String>>, List<String>> pair = AnalysisFormulaUtil.getFormulaDimPairByCache(formula.getFormulaStr());
            if (pair.p2.isEmpty() && pair.p1.isEmpty()) {
                formula.setMsg("not support formula format.");
                failFormula.add(formula);
                continue;
            }
            //收集总账公式的过滤参数
            List<CommonParam> glFormulaFilterParams = CollectCalculateHelp.collectGlFormulaFilterParams(commonParam, pair, formula, needFilterMemberFormulaNums);
            if (!CollectionUtil.isEmpty(glFormulaFilterParams)) {
                allGlFormulaFilterParams.addAll(glFormulaFilterParams);
            }
        }

        Map<String, Set<String>> filterMembers = CollectCalculateHelp.getFilterMembers(allGlFormulaFilterParams, batchCalFormulaSize);
        for (CommonParam f : allGlFormulaFilterParams) {
            // A formula given a message while its filter members were resolved is moved into the
            // failures.
            if (f.getFormula().getMsg() != null) {
                failFormula.add(f.getFormula());
            }
        }

        Map<String, Set<String>> refParam = refParamResult.getRefParam();
        if (refParam != null) {
            for (Map.Entry<String, Set<String>> entry : refParam.entrySet()) {
                String key = entry.getKey();
                Set<String> nums = entry.getValue();
                Set<String> filterMems = filterMembers.get(key);
                if (CollectionUtil.isEmpty(filterMems)) {
                    nums.clear();
                    continue;
                }
                nums.retainAll(filterMems);
            }
        }

    }

    /**
     * Only the model number is set unless member filtering is on. With filtering, a numeric period
     * "05" becomes "5", "03T" becomes "3T", and other periods are passed unchanged. The year must
     * parse as an integer; any exception is logged and the partly filled parameter is returned.
     */
    protected CommonParam genCommonParams(Pair<Long, String> org) {
        CommonParam commonParam = new CommonParam();
        commonParam.setCube(_ctx.getModel().p2);
        if (isNeedFilterMember) {
            try {
                //过滤只用到财年、期间和组织
                String[] glPeriod = getGLPeriodNum();
                String srcFy = glPeriod[0];
                String srcPeriod = glPeriod[1];
                //过滤参数的period和gl period格式不尽相同，需要特殊适配
                if (NumberUtils.isNumber(srcPeriod)) {
                    commonParam.setComPeriod(String.valueOf(Integer.parseInt(srcPeriod)));
                } else {
                    if (srcPeriod.contains("T")) {
                        String srcPeriodNum = srcPeriod.replace("T", "");
                        if (NumberUtils.isNumber(srcPeriodNum)) {
                            int period = Integer.parseInt(srcPeriodNum);
                            srcPeriod = period + "T";
                        }
                    }

                    commonParam.setComPeriod(srcPeriod);
                }

                commonParam.setComFy(Integer.parseInt(srcFy));
                commonParam.setOrgNumber(org.p2);

            } catch (Exception e) {
                log.error(e);
            }
        }
        return commonParam;
    }

    /**
     * Like packRefParamIct, but addSet shares dimensions across formulas: a source dimension's
     * members and maps are built only for the first formula that uses it, unless isNotUseIndex is
     * set. rowcols and the "@" placeholders are still set for every formula.
     */
    public RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
        RefParamResult refParamResult = new RefParamResult();
        Set<String> addSet = new HashSet<>(16);
        for (AbstractFormula formula : batchCalList) {
            Pair<List<String>, List<String>> pair = CollectCalculateHelp.getFormulaDimPair(formula.getFormulaStr());
            List<String> srcDims = pair.p2;
            if (srcDims.isEmpty()) {
                formula.setMsg("not support formula format.");
                continue;
            }
            String[] rowcols = new String[srcDims.size()];
            String[] rowcolMemNum = new String[srcDims.size()];
            Map<String, Set<String>> refParam = Maps.newHashMap();
            HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
            HashMultimap<String, String> glDimBcmMem2GlMems = HashMultimap.create();
            for (int i = 0; i < srcDims.size(); i++) {
                String srcDim = srcDims.get(i);
                String targetDim = glDimToBcmDim.get(srcDim);
                if (addSet.add(srcDim) || isNotUseIndex) {
                    String gl2BcmDim = getSrcAndTargetKey(srcDim, targetDim);
                    if (allAsstMember.get(gl2BcmDim) == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("公式：%1$s，源维度[%2$s]未配置单维度成员映射。", "GLFormulaDataProvider_8", "fi-bcm-business"), formula, srcDim));
                    }
                    Set<String> members = refParam.computeIfAbsent(srcDim, s -> new HashSet<>(16));
                    // 加入该维度映射后的全部源成员
                    members.addAll(allAsstMember.get(gl2BcmDim));
                    /*
                         gl 到bcm中的映射关系，比如CNY->RMB。
                         memberMapping：映射集合。
                     */
                    List<DynamicObject> memberMapping = singleMemberMap.get(gl2BcmDim);
                    // 遍历所有值的集合，拿到gl到bcm映射关系
                    for (String srcMember : members) {
                        String targetMember = getTargetMember(srcMember, memberMapping, targetDim, gl2BcmDim);
                        if (StringUtils.isEmpty(targetMember)) {
                            continue;
                        }
                        glMem2BcmMems.put(srcDim + '-' + srcMember, targetDim + '-' + targetMember);
                        glDimBcmMem2GlMems.put(srcDim + "_#-" + targetMember, srcMember);
                    }
                }
                rowcols[i] = targetDim;
                rowcolMemNum[i] = "@";
            }
            refParamResult.setRefParam(refParam);
            refParamResult.setGlMem2BcmMems(glMem2BcmMems);
            refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
            formula.setRowcols(rowcols);
            formula.setRowcolMemNum(rowcolMemNum);
        }
        return refParamResult;
    }

    /**
     * A fresh context is built for every group so that its reference parameters, read by the
     * collect service through the "is_calc_collect_ref_param" property, belong to that group
     * alone.
     */
    private CollectCalculateService getCollectCalculateService(Pair<Long, String> org, RefParamResult refParamResult) {
        ICalContext ctx = buildCalContext(org);
        ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
        CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
        collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
        return collectCalculateService;
    }

    /**
     * A formula that already has a message fails at once. One whose parse raised an exception
     * receives that message and fails too. Each remaining formula's status and the formula itself
     * are added at the same index of the two output lists.
     */
    private void addFormula2Service(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService, List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula) {
        for (AbstractFormula formula : batchCalList) {
            if (kd.bos.util.StringUtils.isNotEmpty(formula.getMsg())) {
                failFormula.add(formula);
                continue;
            }
            ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
            if (expressStatus.hasException()) {
                formula.setMsg(expressStatus.getException().getMessage());
                failFormula.add(formula);
                continue;
            }
            statusList.add(expressStatus);
            batchCalFromula.add(formula);
        }
    }

    /**
     * Turns raw collect results into a value for one pack key. getKeyByRes gives the source result
     * keys behind the target members. With several keys the values are summed, a tip naming the
     * members is set, and a value that fails to convert records its exception and is left out of
     * the sum; keys whose values are 10 and 5 give 15. With one key its value is used directly.
     */
    private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult) {
        // 多对一的取数转换，
        return (collects, dynaKey, formula, ctx) -> {
            if (collects instanceof Map) {
                List<String> keys = dynaKey.getKeyByRes(formula, glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems(), collects);
                BigDecimal value = BigDecimal.ZERO;
                if (keys.size() > 1) {
                    String msg = String.format(ResManager.loadKDString("%1s 映射多个核算维度成员 %2s。", "OrgDataCollectService_12", "fi-bcm-business"),
                            ((PackKey) dynaKey).getBcmMems(), String.join(",", keys));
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
                    // 只有一个对应成员时直接取该成员的值
                    formula.setValue(((Map) collects).get(keys.get(0)));
                }
            }
        };
    }

    /**
     * Fills the "@" slots from left to right with the pack key's members; ["@","@"] with [b1,b2]
     * gives [b1,b2]. The clone leaves the formula's own array unchanged for the next key.
     */
    private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
        String[] cloneMems = rowcolMemNum.clone();
        for (String bcmMem : key.getBcmMems()) {
            for (int j = 0; j < cloneMems.length; j++) {
                if (cloneMems[j].equals("@")) {
                    cloneMems[j] = bcmMem;
                    break;
                }
            }
        }
        return cloneMems;
    }

    /**
     * An exception becomes an error row under "-1". A decimal becomes a row with its trace, except
     * zero when zero and null are not kept apart. Values of any other type add no row.
     */
    private void packedResultMap(String key, Object value, DataTraceFrom dc) {
        if (value instanceof Exception) {
            Map<String, Object> map = new HashMap<>();
            map.put("-1", DataCollectUtil.getErrorMsg((Exception) value));
            FormulaRow row = new FormulaRow(key, map);
            ds.addRow(row);
        } else if (value instanceof BigDecimal) {
            if (!isDistinguish0AndNull) {
                if (BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                    return;
                }
            }
            FormulaRow row = new FormulaRow(key, value);
            if (dc != null) {
                row.setDataTraceFrom(dc);
            }
            ds.addRow(row);
        }
    }

    /**
     * 根据gl 映射成bcm 映射关系
     *
     * @param srcMember   维度成员
     * @param isSingleMap 映射集合的集合
     * @param targetDim   gl 映射之后的bcm维度
     * @param gl2BcmDim   key
     * @return 映射后的bcm成员，没有映射时返回null
     */
    public String getTargetMember(String srcMember, List<DynamicObject> isSingleMap, String targetDim, String gl2BcmDim) {
        if (StringUtils.isEmpty(srcMember) || CollectionUtil.isEmpty(isSingleMap)) {
            return null;
        }
        if (table.contains(srcMember, gl2BcmDim)) {
            return table.get(srcMember, gl2BcmDim).orElse(null);
        } else if (!srcMap4EqualsL.containsKey(gl2BcmDim) && !srcMap4EqualsH.containsKey(gl2BcmDim) && !srcMap4In.containsKey(gl2BcmDim) && !srcMap4Like.containsKey(gl2BcmDim) && !srcMap4null.containsKey(gl2BcmDim) && !srcMap4Between.containsKey(gl2BcmDim)) {
            collectSrcMap(isSingleMap, gl2BcmDim);
        }
        String result = match4targetMem(srcMember, targetDim, gl2BcmDim);
        table.put(srcMember, gl2BcmDim, Optional.ofNullable(result));
        return result;
    }

    /**
     * Tries scopes in a fixed order: specific "=", range, include, like, "=*", then mappings
     * without a source member, and stops at the first non-null answer. An empty result or IGNORE
     * is returned as null, so callers drop the member.
     */
    protected String match4targetMem(String srcMember, String targetDim, String gl2BcmDim) {
        String result = null;
        String srcDimFromKey = gl2BcmDim.substring(0, gl2BcmDim.indexOf(SPLIT));
        ListMultimap<String, MappedSourceItem> equalsSrcMaps = srcMap4EqualsH.get(gl2BcmDim);
        //等于固定值
        if (equalsSrcMaps != null) {
            List<MappedSourceItem> mappedSourceItems = equalsSrcMaps.get(srcMember);
            if (mappedSourceItems != null) {
                result = collectTargetMem(srcMember, targetDim, srcDimFromKey, mappedSourceItems);
            }
        }
        //范围映射
        List<MappedSourceItem> betweenMappedSourceItems = srcMap4Between.get(gl2BcmDim);
        if (result == null && betweenMappedSourceItems != null) {
            result = collectTargetMem(srcMember, targetDim, srcDimFromKey, betweenMappedSourceItems);
        }
        //包含映射
        List<MappedSourceItem> inMappedSourceItems = srcMap4In.get(gl2BcmDim);
        if (result == null && inMappedSourceItems != null) {
            result = collectTargetMem(srcMember, targetDim, srcDimFromKey, inMappedSourceItems);
        }
        //like映射
        List<MappedSourceItem> likeMappedSourceItems = srcMap4Like.get(gl2BcmDim);
        if (result == null && likeMappedSourceItems != null) {
            result = collectTargetMem(srcMember, targetDim, srcDimFromKey, likeMappedSourceItems);
        }
        //等于*映射
        ListMultimap<String, MappedSourceItem> equalsSrcMapsL = srcMap4EqualsL.get(gl2BcmDim);
        if (result == null && equalsSrcMapsL != null) {
            List<MappedSourceItem> mappedSourceItems = equalsSrcMapsL.get(ALL);
            if (mappedSourceItems != null) {
                result = collectTargetMem(srcMember, targetDim, srcDimFromKey, mappedSourceItems);
            }
        }
        //源成员为空的映射
        Map<String, String> mem2map = srcMap4null.get(gl2BcmDim);
        if (result == null && mem2map != null) {
            result = matchMem(srcMember, targetDim, srcDimFromKey, mem2map.get(srcMember));
        }
        if (!"".equals(result) && !IGNORE.equals(result)) {
            return result;
        }
        return null;
    }

    /**
     * Each mapping's entry rows are merged into one MappedSourceItem carrying the target number.
     * The item is then filed by scope: "=" with "*" into EqualsL, "=" with a specific number into
     * EqualsH keyed by that number, range, include and like into their lists. A "=" mapping
     * without entry rows goes to srcMap4null as source number to target number.
     */
    protected void collectSrcMap(List<DynamicObject> isSingleMap, String gl2BcmDim) {
        //按映射范围类型归类单成员映射
        for (DynamicObject isObject : isSingleMap) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                    sourceItem.setTarNumber(isObject.getString("targmembnumber"));
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                //处理 = *
                if (sourceItem != null) {
                    if (ALL.equals(sourceItem.getNumber())) {
                        ListMultimap<String, MappedSourceItem> listMultimap = srcMap4EqualsL.computeIfAbsent(gl2BcmDim, e -> ArrayListMultimap.create());
                        listMultimap.put(sourceItem.getNumber(), sourceItem);
                    } else {
                        ListMultimap<String, MappedSourceItem> listMultimap = srcMap4EqualsH.computeIfAbsent(gl2BcmDim, e -> ArrayListMultimap.create());
                        listMultimap.put(sourceItem.getNumber(), sourceItem);
                    }
                } else {
                    //处理 = 源成员为空
                    String srcmembnumber = isObject.getString("srcmembnumber");
                    Map<String, String> memMap = srcMap4null.computeIfAbsent(gl2BcmDim, e -> new HashMap<>());
                    memMap.put(srcmembnumber, isObject.getString("targmembnumber"));
                }
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.RANGE) {
                List<MappedSourceItem> mappedSourceItems = srcMap4Between.computeIfAbsent(gl2BcmDim, e -> new ArrayList<>());
                mappedSourceItems.add(sourceItem);
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.INCLUDE) {
                List<MappedSourceItem> mappedSourceItems = srcMap4In.computeIfAbsent(gl2BcmDim, e -> new ArrayList<>());
                mappedSourceItems.add(sourceItem);
            } else if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.LIKE) {
                List<MappedSourceItem> mappedSourceItems = srcMap4Like.computeIfAbsent(gl2BcmDim, e -> new ArrayList<>());
                mappedSourceItems.add(sourceItem);
            }
        }
    }

    /**
     * Returns the target of the first item that matches, in list order. A "*" source item matches
     * any member without consulting its filter.
     */
    protected String collectTargetMem(String srcMember, String targetDim, String srcDim, List<MappedSourceItem> mappedSourceItems) {
        for (MappedSourceItem mappedSourceItem : mappedSourceItems) {
            if (!ALL.equals(mappedSourceItem.getNumber())) {
                if (FilterFactory.getFilter(mappedSourceItem, _ctx).isMatched(mappedSourceItem, srcMember, _ctx)) {
                    return matchMem(srcMember, targetDim, srcDim, mappedSourceItem.getTarNumber());
                }
            } else {
                return matchMem(srcMember, targetDim, srcDim, mappedSourceItem.getTarNumber());
            }
        }
        return null;
    }

    /**
     * IGNORE, in any letter case, is passed on as IGNORE. A "*" target keeps the source number,
     * resolved through the attribute reverse index when the source dimension has one, or otherwise
     * by a case-insensitive lookup of the same number in the target dimension; no match gives "".
     * Any other target is returned as is.
     */
    protected String matchMem(String srcMember, String targetDim, String srcDim, String targetMemNum) {
        if (IGNORE.equalsIgnoreCase(targetMemNum)) {
            return IGNORE;
        }
        if (ALL.equals(targetMemNum)) {
            Map<String, String> reverseIndex = attrExpandedMap.get(srcDim);
            if (reverseIndex != null && !reverseIndex.isEmpty()) {
                String attrResult = IntegrationUtil.matchByAttrMapping(attrExpandedMap, srcMember, srcDim, targetDim, _ctx.getModel().p2);
                return attrResult != null ? attrResult : "";
            }
            IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, targetDim, srcMember);
            return m != null ? m.getNumber() : "";
        }
        return targetMemNum;
    }

    /**
     * Candidate source numbers are taken from the target dimension's member numbers in the model.
     * A specific "=" adds its own number. "=*" adds every target member, unless attribute mapping
     * is present. Every other scope adds the target members that its filter accepts.
     */
    private Set<String> getAllSrcMember(List<DynamicObject> members, String targetDim, boolean hasAttrMapping) {
        Set<String> allMembers = new HashSet<>(10);
        Collection<IDNumberTreeNode> allNode = MemberReader.getAllNodeByDimNum(targetDim, _ctx.getModel().p2);

        for (DynamicObject isObject : members) {
            int scope = isObject.getInt("scope");
            MappedSourceItem sourceItem = null;
            for (DynamicObject srcDyn : isObject.getDynamicObjectCollection("issinglemapentry")) {
                if (sourceItem == null) {
                    sourceItem = buildSourceMapped(srcDyn, scope);
                } else {
                    sourceItem.mergeSourceItem(buildSourceMapped(srcDyn, scope));
                }
            }
            if (sourceItem == null) {
                continue;
            }
            String number = sourceItem.getNumber();
            if (MapScopeEnum.getEnumByindex(scope) == MapScopeEnum.EQUALS) {
                //处理 = *
                if (ALL.equals(sourceItem.getNumber())) {
                    if (hasAttrMapping) {
                        continue;
                    }
                    allNode.forEach(node -> allMembers.add(node.getNumber()));
                } else {
                    allMembers.add(number);
                }
            } else {
                for (IDNumberTreeNode node : allNode) {
                    if (FilterFactory.getFilter(sourceItem, _ctx).isMatched(sourceItem, node.getNumber(), _ctx)) {
                        allMembers.add(node.getNumber());
                    }
                }
            }
        }
        return allMembers;
    }
}
