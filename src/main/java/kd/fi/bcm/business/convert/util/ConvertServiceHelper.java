/*
 * Entry points for foreign-currency conversion and the currency lookups it depends on. Callers
 * pass model, entity, year, period, scenario and currency pairs, where p1 is the id and p2 the
 * number. These are packed into a FixScopeParameter and a conversion context (CvtContext,
 * ReportCvtContext, CvtContext4Adjust, CvtContext4InvElim or GeneratorContext), which
 * ConvertService or a generator then executes. Other methods work out which currencies an
 * organization converts into, from its default currency, parent currencies, special rate plans and
 * the merge structure, and cache the answers in ThreadCache by id. The last group marks rows in
 * the convert-status table.
 */
package kd.fi.bcm.business.convert.util;

import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.IRunner;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ConvertService;
import kd.fi.bcm.business.convert.IConvertService;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowCurrPeriodGenYDT;
import kd.fi.bcm.business.convert.convertor.LossOrCashFlowYDTGenCurrPeriod;
import kd.fi.bcm.business.convert.convertor.UserDefinedFormulaConvertor;
import kd.fi.bcm.business.convert.ctx.CvtContext;
import kd.fi.bcm.business.convert.ctx.CvtContext4Adjust;
import kd.fi.bcm.business.convert.ctx.CvtContext4InvElim;
import kd.fi.bcm.business.convert.ctx.FixScopeParameter;
import kd.fi.bcm.business.convert.ctx.GeneratorContext;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.ctx.ReportCvtContext;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.ChangewayEnum;
import kd.fi.bcm.common.enums.ConvertStatusEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.msservice.param.ConvertParam;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class ConvertServiceHelper {
    private final static Log logger = LogFactory.getLog(ConvertServiceHelper.class);
    /**
     * Process member numbers that convert4ProcessSpilt may convert, checked in this order. A task
     * is queued only for members found in the requested process subtree. Rpt and ADJ are always
     * eligible; the rest need the model's isConvertOrgRelaProcessMemb setting.
     */
    private static String[] toCvtProcess = {"Rpt", "ADJ", "CADJ", "EOE", "EICA", "EIT", "ECF", "EOther", "EJE", "CCADJ", "DEJE", "DADJ"};


    /**
     * 提交一个外币折算任务
     *
     * @param cvtparam
     * @return errorMsgs
     */
    public static Set<String> convert(ConvertParam cvtparam) {

        // Each fixed dimension of the param becomes a typed scope entry, so the currency read on
        // the next line is the source currency, not the target.
        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        // The task is refused with one message if either the fixed source currency or the target
        // currency is OC; ConvertService is never built in that case.
        if (Objects.equals("OC", currency.number) || Objects.equals("OC", cvtparam.getCvtCurrency().p2)) {
            String msg = String.format(ResManager.loadKDString("原币不执行折算。", "ConvertServiceHelper_7", "fi-bcm-business"));
            return Sets.newHashSet(msg);
        }


        // The model and the target currency become SimpleVo (number, id) values, and the force
        // flag controls whether conversion runs regardless of current status.
        ICvtContext ctx = new CvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam, cvtparam.isForceExec());
        // Each non-fixed scope entry is copied as a pair keyed by its dimension number, so the
        // context sees the same member lists the param carried.
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        ctx.setNeedMonitorDataStatus(cvtparam.isNeedMonitorDataStatus());

        IConvertService converter = new ConvertService(ctx);
        // The returned set holds the error messages produced by the conversion; an empty set means
        // no errors were reported.
        return converter.convert();
    }

    /**
     * 根据模板提交一个外币折算任务
     *
     * @param cvtparam
     * @return errorMsgs
     */
    public static Set<String> convert(TemplateModel template, ConvertParam cvtparam) {

        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);
        SimpleVo currency = fixScopeParam.getFixScopeByDimType(DimTypesEnum.CURRENCY);
        // Because && binds tighter than ||, this reads as (source currency present and OC) or
        // target OC. A null source currency therefore does not stop the check on the target. The
        // OC case returns an empty set rather than a message.
        if (currency != null && "OC".equals(currency.number) || "OC".equals(cvtparam.getCvtCurrency().p2)) {
            return new HashSet<>(0);
        }

        // ReportCvtContext carries the template, so the conversion is limited to what that
        // template covers; no force or monitor flag is set on this path.
        ICvtContext ctx = new ReportCvtContext(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam, template);
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }

        IConvertService converter = new ConvertService(ctx);
        return converter.convert();
    }




    /**
     * 获取自定义公式定义的业务汇率
     */
    public static String getUserDefindedRateNumber(List<Pair<Long, String>> cvtPaths,
                                                   Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                                   Pair<Long, String> period, Pair<Long, String> scene, Map<String, String[]> scopeMap,Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter) {
        // The index stays 0, so only the first two path entries are used, source at 0 and target
        // at 1. The path needs at least two entries or get(1) fails.
        int i=0;
        Pair<Long, String> cvtCurrency = Pair.onePair(cvtPaths.get(i + 1).p1, cvtPaths.get(i + 1).p2);
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, cvtPaths.get(i).p2, cvtPaths.get(i).p1);
        // Free scope members are added after the fixed dimensions and are copied into the context
        // just below.
        cvtparam.getScope().putAll(scopeMap);

        FixScopeParameter fixScopeParam = paramToFixScopeParam(cvtparam);

        ICvtContext ctx = new CvtContext4Adjust(SimpleVo.newOne(cvtparam.getModel().p2, cvtparam.getModel().p1),
                SimpleVo.newOne(cvtparam.getCvtCurrency().p2, cvtparam.getCvtCurrency().p1), fixScopeParam);
        for (Map.Entry<String, String[]> e : cvtparam.getScope().entrySet()) {
            ctx.addScope(e.getKey(), Pair.onePair(e.getKey(), e.getValue()));
        }
        // The convertor is built only to resolve the rate number from the sequence-grouped formula
        // rows; no conversion is run here.
        UserDefinedFormulaConvertor userDefinedFormulaConvertor = new UserDefinedFormulaConvertor(ctx );

        return userDefinedFormulaConvertor.getConvertRateNumber(seqUserDefGroupNotFilter);
    }

    public static Set<String> convertByPath(TemplateModel template, List<Pair<Long, String>> cvtPaths,
                                            Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                            Pair<Long, String> period, Pair<Long, String> scene) {
        Set<String> errorMsgs = new HashSet<>(10);
        // Consecutive path entries are converted one step at a time. For a path [EC, USD, CNY]
        // this runs EC to USD, then USD to CNY. Every step's errors are merged into one set, so
        // identical messages appear once.
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            Pair<Long, String> srcCurrency = cvtPaths.get(i);
            Pair<Long, String> cvtCurrency = cvtPaths.get(i + 1);
            ConvertParam cvtparam = new ConvertParam(template.getId(), cvtCurrency, model);
            cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
            cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
            cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
            cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
            cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
            errorMsgs.addAll(convert(template, cvtparam));
        }
        return errorMsgs;
    }

    public static boolean generateDataOfCurrPeriodOrYDT(TemplateModel template, Pair<Long, String> model,
                                                        Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
                                                        Pair<Long, String> scenario, Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {

        // All five fixed dimensions are set, and the given currency is both the fixed currency and
        // the generator's target.
        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));

        // The template is optional; without it the generator context is unrestricted by a
        // template.
        GeneratorContext ctx = template == null
                ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1),
                scopeParam) :
                new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), SimpleVo.newOne(currency.p2, currency.p1),
                        scopeParam, template);

        ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);

        // The scenario's input change type picks the direction. YTD input derives current-period
        // values, and current-period input derives YTD. Any other type returns false without
        // generating anything.
        if (DChangeTypeEnum.YTD == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowYDTGenCurrPeriod(ctx, 1).generate();
        }
        if (DChangeTypeEnum.CurrentPeriods == ctx.getScenarioInputChangType()) {
            return new LossOrCashFlowCurrPeriodGenYDT(ctx, 1).generate();
        }

        return false;
    }

    /**
     * 根据条件生成当期发生和YTD数据
     */
    public static boolean generateDataOfCurrPeriodOrYDT(Pair<Long, String> model, Pair<Long, String> entity,
                                                        Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scenario,
                                                        Pair<Long, String> currency, boolean isNeedMonitorDataStatus) {
        return generateDataOfCurrPeriodOrYDT(null, model, entity, fy, period, scenario, currency,
                isNeedMonitorDataStatus);
    }


    /**
     * 生成期初结转
     */
    public static boolean generateBeginPeriodCarry(TemplateModel template, Pair<Long, String> model,
                                                   Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
                                                   Pair<Long, String> scenario, Pair<Long, String> currency) {

        FixScopeParameter scopeParam = new FixScopeParameter();
        scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(entity.p2, entity.p1));
        scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fy.p2, fy.p1));
        scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(period.p2, period.p1));
        scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(scenario.p2, scenario.p1));
        scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(currency.p2, currency.p1));

        // No target currency is passed; the carry-forward works within the fixed currency only.
        GeneratorContext ctx = template == null
                ? new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam) :
                new GeneratorContext(SimpleVo.newOne(model.p2, model.p1), null, scopeParam, template);

        // CvtInfluenceConvertor does the actual generation, and its boolean result is returned
        // unchanged.
        return new CvtInfluenceConvertor(ctx, false).generate();
    }

    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, SimpleVo orgv) {
        // With no explicit target number, only the organization's auto-convert setting can yield a
        // non-empty path.
        return getOrgConvertPath(baseData, orgv, null);
    }

    /**
     * The result is either [default-currency member, target member] or a path with no conversion
     * step. An explicit target number (not null, EC or DC) takes priority; otherwise auto-convert
     * uses the parent organization's default currency. Example: default CNY with target USD gives
     * [(id, CNY), (id, USD)].
     */
    public static PairList<Long, String> getOrgConvertPath(BaseData baseData, SimpleVo orgv, String pcCurrencyNumber) {
        Long modelId = baseData.getModel().id;
        boolean isAutoConvert = ExchangeQueryHelper.getAutoConvertByOrg(baseData, orgv);
        PairList<Long, String> path = new PairList<>();
        // Nothing is looked up unless there is an explicit effective target or auto-convert is on.
        if (isEffectPcNumber(pcCurrencyNumber) || isAutoConvert) {
            // The organization's default currency is read for the given year and period. An empty
            // number stops the whole call with a business exception naming the organization.
            DynamicObject org = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgv.id, baseData.getYear().id,
                    baseData.getPeriod().id);
            String orgECNumber = org.getString("currency.number");
            if (StringUtils.isEmpty(orgECNumber)) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("组织 %s 默认币不存在，请维护默认币。", "ConvertServiceHelper_1", "fi-bcm-business"),
                        org.getString("number")));
            }
            // 查询EC对应币种维度成员
            DynamicObject currencyEC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    new QFBuilder().add("model", "=", modelId).add("number", "=", orgECNumber).toArray());
            if (currencyEC == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("币种维度成员不存在组织 %1$s 的默认币 %2$s，请维护币种维度成员。",
                                "ConvertServiceHelper_3", "fi-bcm-business"),
                        org.getString("number"), orgECNumber));
            }
            // The organization's own currency member is always the first path entry.
            path.addPair(currencyEC.getLong("id"), currencyEC.getString("number"));
            if (isEffectPcNumber(pcCurrencyNumber)) {
                IDNumberTreeNode currencyPC = MemberReader.findCurrencyMemberByNum(baseData.getModel().number,
                        pcCurrencyNumber);
                // A target equal to the default currency needs no conversion, so control falls
                // through to the empty-path ending.
                if (!currencyEC.getString("number").equals(currencyPC.getNumber())) {
                    path.addPair(currencyPC.getId(), currencyPC.getNumber());
                    return path;
                }
            } else if (isAutoConvert) {
                // 自动折算时查询上级组织默认币对应的币种维度成员
                DynamicObject perant = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgv.id,
                        baseData.getYear().id, baseData.getPeriod().id);
                // If the parent has no currency number, no second entry is added.
                if (perant.getString("currency.number") != null) {
                    DynamicObject currencyPC = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                            new QFBuilder().add("model", "=", modelId)
                                    .add("number", "=", perant.getString("currency.number")).toArray());
                    // 比较EC对应币种
                    if (!currencyEC.getString("number").equals(currencyPC.getString("number"))) {
                        path.addPair(currencyPC.getLong("id"), currencyPC.getString("number"));
                        return path;
                    }
                }
            }
        }
        // Reached when no distinct target was found, for example when the target number equals the
        // default currency.
        path.toList().clear();
        return path;
    }

    private static Set<String> getAllEffectCvtTargetCurrencyNumberSet(long modelId, long sceneId, long yearId,
                                                                      long periodId, long orgId) {
        // Results are cached per thread under a key built by concatenating the ids, so repeat
        // calls within one request do not query again.
        return ThreadCache.get("getAllEffectCvtTargetCurrencyNumberSet" + modelId + sceneId + yearId + periodId + orgId,
                () -> {
                    Set<String> convertCurrencyNumberSet = new HashSet<>(16);
                    IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);

                    // An unknown organization yields an empty set and an error log instead of an
                    // exception.
                    if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                        logger.error("getAllConvertCurrency: org is not exist, modelId = {}, orgId = {}", modelId,
                                orgId);
                        return convertCurrencyNumberSet;
                    }

                    // The dimension root Entity has no conversion targets, so it also returns an
                    // empty set.
                    if ("Entity".equals(orgNode.getNumber())) {
                        logger.error("getAllConvertCurrency: org is Entity, modelId = {}, orgId = {}", modelId, orgId);
                        return convertCurrencyNumberSet;
                    }

                    // An applicable special rate plan wins. Otherwise the model's base formula
                    // with scenario 0 is used, and failing that, the RatePreset entity member with
                    // auto-convert left true.
                    DynamicObject targetRatePlan = queryApplySpecialRate(modelId, sceneId, yearId, periodId,
                            orgId);
                    long rateOrgId = 0L;
                    boolean isAutoConvert = true;
                    if (targetRatePlan == null) {
                        QFilter qFilter = new QFilter("model", "=", modelId);
                        qFilter.and("scenario", "=", 0);
                        DynamicObject basicRate = BusinessDataServiceHelper.loadSingle("bcm_basecvtformula",
                                "exchangerate.id, isautoconvert", qFilter.toArray());
                        if (basicRate != null) {
                            rateOrgId = basicRate.getLong("exchangerate.id");
                            isAutoConvert = basicRate.getBoolean("isautoconvert");
                        } else {
                            QFilter defaultRateFilter = new QFilter("model", "=", modelId).and("number",
                                    "=", "RatePreset");
                            DynamicObject ratePreset = BusinessDataServiceHelper.loadSingleFromCache(
                                    "bcm_entitymembertree", "id,number,name", defaultRateFilter.toArray());
                            // With no special plan, no base formula and no RatePreset member, the
                            // call fails with a message naming the organization.
                            if (ratePreset == null) {
                                throw new KDBizException(
                                        ResManager.loadKDString("组织%s找不到通用汇率方案。",
                                                "ConvertServiceHelper_6", "fi-bcm-business",
                                                orgNode.getNumber()));
                            }
                            rateOrgId = ratePreset.getLong("id");
                        }
                    } else {
                        rateOrgId = targetRatePlan.getLong("exchangerate.id");
                        isAutoConvert = targetRatePlan.getBoolean("isautoconvert");
                    }
                    // Targets are collected only when a rate organization was resolved and
                    // auto-convert is enabled; otherwise the set stays empty.
                    if (rateOrgId > 0 && isAutoConvert) {
                        // An organization can sit under several parents as shared nodes, so the
                        // base node and every share node are checked.
                        IDNumberTreeNode baseOrgNode = orgNode.getBaseTreeNode();
                        List<IDNumberTreeNode> shareNodes = new ArrayList<>(baseOrgNode.getShareNodes());
                        shareNodes.add(baseOrgNode);
                        String yearNumber = MemberReader.findFyMemberById(modelId, yearId).getNumber();
                        // 按合并结构过滤出有效的组织
                        FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber
                                , periodId);
                        // Only nodes still effective in the merge structure for this scenario,
                        // year and period are kept, keyed by node id.
                        Map<Long, String> effectiveOrgMap = EntityVersioningUtil.filterEffectiveOrgByMergeStruct(
                                filterOrgStructParam,
                                shareNodes.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList()));
                        // 是否合并
                        Table<String, String, Boolean> isMergeMap = MergeControlHelper.getAllStructInfoForTable(
                                modelId, sceneId, yearId, periodId);
                        for (IDNumberTreeNode shareNode : shareNodes) {
                            if (effectiveOrgMap.containsKey(shareNode.getId())) {
                                IDNumberTreeNode parent = shareNode.getParent();

                                MergeDataSourceEnum mergeDataSourceEnum =
                                        MergeControlHelper.getMergeSource(modelId, sceneId, yearId, periodId,
                                                parent.getId());
                                boolean isSIRpt = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.SIRpt.getIndex());
                                Boolean isMerge = isMergeMap.get(parent.getNumber(), shareNode.getNumber());
                                // A parent's currency is added when the parent's merge source is
                                // SIRpt, the merge flag is not explicitly false (a missing entry
                                // counts as merged), and the parent currency is present and
                                // differs from the organization's. Example: currency CNY under
                                // SIRpt parents in USD and HKD gives {USD, HKD}.
                                if (isSIRpt && !Boolean.FALSE.equals(isMerge)
                                        && !orgNode.getCurrency().equals(parent.getCurrency())
                                        && parent.getCurrency() != null) {
                                    convertCurrencyNumberSet.add(parent.getCurrency());
                                }
                            }
                        }
                    }
                    return convertCurrencyNumberSet;
                });
    }

    /**
     * 查询指定条件应用的特殊汇率方案
     *
     * @param modelId    模型ID
     * @param sceneId    场景ID
     * @param yearId     年ID
     * @param periodId   期间ID
     * @param orgId      组织ID
     */
    private static DynamicObject queryApplySpecialRate(long modelId, long sceneId, long yearId, long periodId,
                                                       long orgId) {
        // An unknown organization has no applicable plan, so null is returned before any plans are
        // loaded.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }

        QFilter filter = new QFilter("model", "=", modelId);
        // Only plans whose status is "1" are candidates.
        filter.and("status", "=", "1");
        // All fields of the bcm_specialrate entity are selected, so the effective, entryentity,
        // notcvtcurrency and exchangerate values read later are all loaded.
        String selectField = String.join(",",
                EntityMetadataCache.getDataEntityType("bcm_specialrate").getAllFields().keySet());
        // Plans come back with the highest execution order first.
        DynamicObject[] specialRatePlan = BusinessDataServiceHelper.load("bcm_specialrate", selectField,
                filter.toArray(), "executionorder desc");

        // 按执行顺序分组
        Map<Integer, List<DynamicObject>> specialRatePlanByOrderMap = new LinkedHashMap<>(specialRatePlan.length);
        for (DynamicObject dy : specialRatePlan) {
            Integer execOrder = dy.getInt("executionorder");
            List<DynamicObject> list = specialRatePlanByOrderMap.computeIfAbsent(execOrder, k -> new ArrayList<>(10));
            list.add(dy);
        }

        DynamicObject targetRatePlan = null;
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);

        for (List<DynamicObject> planGroupList : specialRatePlanByOrderMap.values()) {
            // 组内按ID倒序排列
            planGroupList.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject o1, DynamicObject o2) {
                    return Long.compare(o2.getLong("id"), o1.getLong("id"));
                }
            });
            for (DynamicObject ratePlan : planGroupList) {
                // 判断期间、场景是否符合应用范围
                DynamicObjectCollection effectSettingList = ratePlan.getDynamicObjectCollection("effective");
                // 场景是否在方案内
                if (ratePlan.getDynamicObject("scenario") != null && ratePlan.getDynamicObject("scenario").getLong(
                        "id") != sceneId) {
                    continue;
                }
                // 期间是否在生效范围内
                if (ConvertDifferenceHandle.isApply(yearId, periodId, effectSettingList, yearIdsList)) {
                    DynamicObjectCollection entryEntity = ratePlan.getDynamicObjectCollection("entryentity");
                    // A plan with no member entries applies to every organization, so it is taken
                    // at once.
                    if (entryEntity.isEmpty()) {
                        targetRatePlan = ratePlan;
                        break;
                    } else {
                        // 判断是否在实体范围内
                        for (DynamicObject member : entryEntity) {
                            boolean isCustom = member.getDynamicObject("propertyid") != null;
                            Set<String> temp = new HashSet<>(16);
                            new MembRangeItem(member.getDynamicObject("dimension").getString("membermodel"),
                                    member.getLong("memberid"), null,
                                    RangeEnum.getRangeByVal(member.getInt("membbound")), isCustom, modelId)
                                    .matchItems(c -> temp.add(c.number));
                            if (temp.contains(orgNode.getNumber())) {
                                targetRatePlan = ratePlan;
                                break;
                            }
                        }
                        // These breaks carry the first match out of both loops, so the first plan
                        // found in the order above is the one returned.
                        if (targetRatePlan != null) {
                            break;
                        }
                    }
                }
            }
            if (targetRatePlan != null) {
                break;
            }
        }
        return targetRatePlan;
    }

    public static Pair<String, Set<String>> findSpecialRateNotCvtCurrencyNumber(long modelId,
                                                                                long sceneId, long yearId,
                                                                                long periodId, long orgId) {
        // Returns the matched plan's exchange rate number paired with the currency numbers that
        // plan excludes, or null when no special plan applies.
        return ThreadCache.get("findNotCvtCurrencyNumber" + modelId + sceneId + yearId + periodId + orgId, () -> {
            Set<String> notCvtCurrencySet = new HashSet<>(16);
            String rateNumber = "";
            // 查询应用的特殊汇率方案
            DynamicObject specialRatePlan = queryApplySpecialRate(modelId, sceneId, yearId, periodId, orgId);
            if (specialRatePlan != null) {
                rateNumber = specialRatePlan.getString("exchangerate.number");
                logger.info("NotCvtCurrencyNumber: orgId = {}, specialRatePlan number = {}", orgId, rateNumber);
                DynamicObjectCollection notCvtCurrencyList =
                        specialRatePlan.getDynamicObjectCollection("notcvtcurrency");
                for (DynamicObject notCvtRecord : notCvtCurrencyList) {
                    // Each notcvtcurrency row holds one base-data currency, read by its number.
                    notCvtCurrencySet.add(notCvtRecord.getString("fbasedataid.number"));
                }
                logger.info("NotCvtCurrencyNumber: orgId = {}, notCvtCurrency = {}", orgId, notCvtCurrencySet.toString());
                return Pair.onePair(rateNumber, notCvtCurrencySet);
            }
            return null;
        });
    }

    public static Set<String> getAllConvertTargetCurNumSet(long modelId, long sceneId, long yearId, long periodId,
                                                           long orgId) {
        // Combines the effective targets with the special plan's exclusions. Example: targets
        // {USD, HKD} with HKD excluded leaves {USD}.
        return ThreadCache.get("getAllConvertTargetCurNumSet" + modelId + sceneId + yearId + periodId + orgId, () -> {
            Set<String> cvtTargetCurrencyNumberSet = getAllEffectCvtTargetCurrencyNumberSet(modelId, sceneId, yearId
                    , periodId, orgId);
            Pair<String, Set<String>> specialRateNotCvtCurrencyNumberPair =
                    findSpecialRateNotCvtCurrencyNumber(modelId, sceneId, yearId, periodId, orgId);
            if (specialRateNotCvtCurrencyNumberPair != null) {
                // The exclusions are removed only when a special plan applied; with no plan, every
                // effective target is kept.
                cvtTargetCurrencyNumberSet.removeAll(specialRateNotCvtCurrencyNumberPair.p2);
            }
            return cvtTargetCurrencyNumberSet;
        });
    }

    public static Set<String> getCanInputDataCurrencyNumberSet(long modelId, long sceneId, long yearId, long periodId,
                                                               long orgId) {
        return ThreadCache.get("getCanInputDataCurrencyNumberSet" + modelId + sceneId + yearId + periodId + orgId,
                () -> {
                    Set<String> inputCurrencyNumberSet = new HashSet<>(16);
                    // All descendants of the Currency member are candidates. If that member is
                    // missing, the set starts empty and only the target subtraction runs.
                    IDNumberTreeNode currencyMemberNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), "Currency");
                    if (currencyMemberNode != IDNumberTreeNode.NotFoundTreeNode) {
                        List<IDNumberTreeNode> allChildren = currencyMemberNode.getAllChildren();
                        for (IDNumberTreeNode child : allChildren) {
                            if (!"EC".equals(child.getNumber()) && !"DC".equals(child.getNumber()) && !"PC".equals(child.getNumber())) {
                                inputCurrencyNumberSet.add(child.getNumber());
                            }
                        }
                    }
                    // 可录数据币种：币种成员除去EC、DC、PC及折算目标币种
                    inputCurrencyNumberSet.removeAll(getAllConvertTargetCurNumSet(modelId, sceneId, yearId, periodId, orgId));
                    return inputCurrencyNumberSet;
                });
    }

    public static PairList<Long, String> getOrgConvertPath(FixedItem commonItem, String currencyNumber) {
        // Any non-positive id returns an empty path without touching the database.
        if (commonItem.getModelId() <= 0 || commonItem.getOrgId() <= 0 || commonItem.getScenarioId() <= 0 || commonItem.getFyId() <= 0 || commonItem.getPeriodId() <= 0) {
            return new PairList<>();
        }

        // The model id is cast to Long; the organization is wrapped as SimpleVo for the shared
        // path method.
        BaseData baseData = new BaseData((Long) commonItem.getModel().getId(), commonItem.getScenario(),
                commonItem.getFy(), commonItem.getPeriod());
        return getOrgConvertPath(baseData, SimpleVo.newOne(commonItem.getOrg()), currencyNumber);
    }

    /**
     * Collects parent default-currency numbers for the organization and its shared nodes whose
     * rate query flags them, using the given scenario, year and period numbers.
     */
    public static Set<String> getAutoPCByOrgNum(String cube, String orgNumber, String sceneNumber, String yearNumber, String periodNumber) {
        Set<String> currencys = new HashSet<>(8);
        List<SimpleVo> orgVos = new ArrayList<>(16);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(cube, orgNumber);
        if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
        }
        // The org itself and its share nodes are queried here.
        orgVos.add(SimpleVo.newOne(orgNode.getNumber(), orgNode.getId()));
        orgNode.getShareNodes().forEach(s -> orgVos.add(SimpleVo.newOne(s.getNumber(), s.getId())));
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(cube, sceneNumber);
        IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(cube, yearNumber);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(cube, periodNumber);
        if (IDNumberTreeNode.NotFoundTreeNode != sceneNode && IDNumberTreeNode.NotFoundTreeNode != yearNode && IDNumberTreeNode.NotFoundTreeNode == periodNode) {
        }

        BaseData baseData = new BaseData(cube, sceneNode, yearNode, periodNode);
        // The result is keyed by organization id; only entries whose Boolean p1 is TRUE contribute
        // a currency.
        Map<Long , Pair<Boolean ,Long>> result = ExchangeQueryHelper.queryOrgRate(baseData, orgVos);
        result.forEach((k , v) -> {
            if (Objects.equals(v.p1,Boolean.TRUE))
            {
                // The parent's currency is read for the same year and period ids, and a null
                // currency number is skipped.
                DynamicObject parent = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(k, yearNode.getId(),
                        periodNode.getId());
                if (parent.getString("currency.number") != null) {
                    currencys.add(parent.getString("currency.number"));
                }
            }
        });
        return currencys;
    }

    public static Set<String> convertByPath(long templateId, List<Pair<Long, String>> cvtPaths,
                                            Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                            Pair<Long, String> period, Pair<Long, String> scene) {
        // The template is loaded by id and the chained path conversion above runs with it.
        return convertByPath(TemplateServiceHelper.getTemplateModelById(templateId), cvtPaths, model, entity, fy,
                period, scene);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model,
                                            Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period,
                                            Pair<Long, String> scene) {
        // Data-status monitoring is on by default here.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, true);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths,
                                            Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                            Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus) {
        // Forced execution is on by default here.
        return convertByPath(cvtPaths, model, entity, fy, period, scene, isNeedMonitorDataStatus, true);
    }

    public static Set<String> convertByPath(List<Pair<Long, String>> cvtPaths,
                                            Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> fy,
                                            Pair<Long, String> period, Pair<Long, String> scene, boolean isNeedMonitorDataStatus, boolean isForceExec) {
        Set<String> errorMsg = new HashSet<>(16);
        // Unlike the template version, this overload converts exactly one step. Any path that is
        // null or not two entries long returns an empty set with no conversion.
        if (cvtPaths == null || cvtPaths.size() != 2) {
            return errorMsg;
        }

        // Entry 0 becomes the fixed source currency and entry 1 the conversion target.
        Pair<Long, String> srcCurrency = cvtPaths.get(0);
        Pair<Long, String> cvtCurrency = cvtPaths.get(1);
        ConvertParam cvtparam = new ConvertParam(null, cvtCurrency, model);
        cvtparam.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
        cvtparam.addFixScope(PresetConstant.ENTITY_DIM, entity.p2, entity.p1);
        cvtparam.addFixScope(PresetConstant.FY_DIM, fy.p2, fy.p1);
        cvtparam.addFixScope(PresetConstant.PERIOD_DIM, period.p2, period.p1);
        cvtparam.addFixScope(PresetConstant.SCENE_DIM, scene.p2, scene.p1);
        cvtparam.addFixScope(PresetConstant.CURRENCY_DIM, srcCurrency.p2, srcCurrency.p1);
        cvtparam.setForceExec(isForceExec);
        errorMsg.addAll(convert(cvtparam));

        return errorMsg;
    }

    public static Map<String, Set<String>> convert4ProcessSpilt(ICalContext _ctx, boolean isNeedMonitorDataStatus) {
        // A missing context or no pending convert parameters returns an immutable empty map.
        if (_ctx == null || _ctx.getConvertParam() == null || _ctx.getConvertParam().isEmpty()) {
            return Collections.emptyMap();
        }

        // A concurrent map is used because every task writes its result from a pool thread.
        Map<String, Set<String>> resultMap = new ConcurrentHashMap<>(_ctx.getConvertParam().size());
        List<IRunner> tasks = new ArrayList<>(_ctx.getConvertParam().size());

        // Each convert parameter key k maps to a triple of entity number, process number and
        // target currency number, in that order.
        _ctx.getConvertParam().forEach((k, t) -> {
            tasks.add(() -> {
                Set<String> result = convert4ProcessSpilt(_ctx.getModelId(), _ctx.getScenario(), _ctx.getYear(), _ctx.getPeriod(), t.p1, t.p2, t.p3, isNeedMonitorDataStatus);
                // Only non-empty error sets are stored, so the returned map lists just the keys
                // that reported errors.
                if (!CollectionUtil.isEmpty(result)) {
                    resultMap.put(k, result);
                }
            });
        });

        if (!tasks.isEmpty()) {
            // All tasks are handed to the thread pool service together.
            ThreadPoolService.runInWaitingAdjExportTaskThread(tasks.toArray(new IRunner[0]));
        }
        // The pending convert parameters are cleared after dispatch, so the context does not
        // submit the same entries again.
        _ctx.getConvertParam().clear();

        return resultMap;
    }

    public static Set<String> convert4ProcessSpilt(Long model, String scene, String fy, String period, String entityNum,
                                                   String process, String cvtCurrency, boolean isNeedMonitorDataStatus) {
        // OC, PC, EC and DC are never conversion targets here, so they return an empty set at
        // once.
        if ("OC".equals(cvtCurrency) || "PC".equals(cvtCurrency) || "EC".equals(cvtCurrency) || "DC".equals(cvtCurrency)) {
            return new HashSet<>(0);
        }
        String modelNum = MemberReader.findModelNumberById(model);
        // The requested process and all its descendants form the set of processes to match.
        IDNumberTreeNode processNode = BcmThreadCache.findMemberByNum(modelNum, "Process", process);
        List<String> detailProcess = processNode.getAllChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toList());
        detailProcess.add(process);
        // If ERpt or IRpt is present, Rpt is added too, so the Rpt conversion also runs.
        if (detailProcess.contains("ERpt") || detailProcess.contains("IRpt")) {
            detailProcess.add("Rpt");
        }

        if (detailProcess.contains("EJE")) {
            IDNumberTreeNode proNode = BcmThreadCache.findMemberByNum(modelNum, "Process", "EJE");
            if (!proNode.isLeaf()) {
                detailProcess.add("EJE");
            }
        }


        Set<String> errorMsg = new HashSet<>();
        IDNumberTreeNode orgNode = BcmThreadCache.findMemberByNum(modelNum, "Entity", entityNum);
        IDNumberTreeNode sceneNode = BcmThreadCache.findMemberByNum(modelNum, "Scenario", scene);
        IDNumberTreeNode fyNode = BcmThreadCache.findMemberByNum(modelNum, "Year", fy);
        IDNumberTreeNode periodNode = BcmThreadCache.findMemberByNum(modelNum, "Period", period);
        IDNumberTreeNode cvtNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtCurrency);

        // If any member cannot be resolved, an empty set is returned silently; no task runs and no
        // error is reported.
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode || sceneNode == IDNumberTreeNode.NotFoundTreeNode
                || fyNode == IDNumberTreeNode.NotFoundTreeNode || periodNode == IDNumberTreeNode.NotFoundTreeNode
                || cvtNode == IDNumberTreeNode.NotFoundTreeNode) {
            return errorMsg;
        }
        // DADJ and DEJE are dropped for leaf organizations, so those processes only convert for
        // non-leaf entities.
        if (orgNode.isLeaf()) {
            detailProcess.remove("DADJ");
            detailProcess.remove("DEJE");
        }
        // The key prefix, together with entity, process and currency, lets a conversion be queued
        // only once per thread for the same combination.
        String cvtPathPrefixKey = "convert4ProcessSpilt_" + model + "_" + scene + "_" + fy + "_" + period + "_";

        boolean isConvertOrgRel = ConfigServiceHelper.getBoolParam(model, "isConvertOrgRelaProcessMemb");
        List<Callable<Set<String>>> tasks = new ArrayList<>(toCvtProcess.length);
        for (String cvtProcess : toCvtProcess) {
            // Rpt、ADJ始终折算，其余过程仅在开启组织关系过程成员折算参数时折算
            if (cvtProcess.equals("Rpt") || cvtProcess.equals("ADJ") || isConvertOrgRel) {
                if (detailProcess.contains(cvtProcess)) {
                    // The task is added inside the cache loader, so it is queued only when the
                    // loader runs for that key. The returned "1" is just the cached marker.
                    BcmThreadCache.get(cvtPathPrefixKey, entityNum, cvtProcess, cvtCurrency, () -> {
                        tasks.add(() -> {
                            try {
                                FixScopeParameter scopeParam = new FixScopeParameter();
                                // For relational process members, the entity is addressed by its
                                // getParent_SonNumber value instead of its plain number.
                                if(OrgRelaProcessMembPool.isRelaProcess(cvtProcess))
                                {
                                    scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getParent_SonNumber(), orgNode.getId()));
                                }
                                else
                                {
                                    scopeParam.addFixScope(DimTypesEnum.ENTITY, SimpleVo.newOne(orgNode.getNumber(), orgNode.getId()));
                                }
                                scopeParam.addFixScope(DimTypesEnum.YEAR, SimpleVo.newOne(fyNode.getNumber(), fyNode.getId()));
                                scopeParam.addFixScope(DimTypesEnum.PERIOD, SimpleVo.newOne(periodNode.getNumber(), periodNode.getId()));
                                scopeParam.addFixScope(DimTypesEnum.SCENARIO, SimpleVo.newOne(sceneNode.getNumber(), sceneNode.getId()));
                                String cvtBeforeCurrency = orgNode.getCurrency();
                                // For relational processes the source currency switches to the
                                // parent's currency, unless there is no parent or the parent is
                                // the root Entity.
                                if(OrgRelaProcessMembPool.isRelaProcess(cvtProcess)) {
                                    if(!(orgNode.getParent() == null || "Entity".equals(orgNode.getParent().getNumber())))
                                        cvtBeforeCurrency = orgNode.getParent().getCurrency();
                                }
                                // The number and the id here both come from the source currency.
                                scopeParam.addFixScope(DimTypesEnum.CURRENCY, SimpleVo.newOne(cvtBeforeCurrency,
                                        BcmThreadCache.findMemberByNum(modelNum, "Currency", cvtBeforeCurrency).getId()));

                                // CvtContext4InvElim restricts the conversion to this one process
                                // member.
                                ICvtContext ctx = new CvtContext4InvElim(SimpleVo.newOne(modelNum, model),
                                        SimpleVo.newOne(cvtNode.getNumber(), cvtNode.getId()), scopeParam, cvtProcess);

                                ctx.setNeedMonitorDataStatus(isNeedMonitorDataStatus);
                                IConvertService converter = new ConvertService(ctx);
                                return converter.convert();
                            } catch (Throwable t) {
                                return Collections.singleton(AdjustmentServiceHelper.toString_Adj(t));
                            }

                        });
                        return "1";
                    });
                }
            }
        }
        if (!tasks.isEmpty()) {
            // Results are collected from every task and merged into one error set.
            List<Set<String>> results = ThreadPoolService.runInConvertOlapWaiting4Thread(tasks);
            results.forEach(errorMsg::addAll);
        }

        return errorMsg;
    }

    /**
     * 将折算参数转换成固定范围参数
     *
     * @param cvtparam
     * @return
     */
    public static FixScopeParameter paramToFixScopeParam(ConvertParam cvtparam) {
        FixScopeParameter scopeParam = new FixScopeParameter();
        // Each dimension number maps to its enum; memb.p1 is the member number and memb.p2 the id,
        // matching SimpleVo.newOne(number, id).
        cvtparam.getFixScopeParam().forEach((dimNum, memb) -> scopeParam.addFixScope(
                DimTypesEnum.getDimTypesEnumByNumber(dimNum), SimpleVo.newOne(memb.p1, memb.p2)));
        return scopeParam;
    }

    public static boolean checkCanDisplayFormula(Long modelId, String accountType, String changeWay, String changeTypeMember, String exchange) {
        // A formula is shown only when all four inputs are present.
        if (StringUtils.isEmpty(accountType)
                || StringUtils.isEmpty(changeWay)
                || StringUtils.isEmpty(changeTypeMember)
                || StringUtils.isEmpty(exchange)) {
            return false;
        }
        // Early-year carry-forward, ACCOUNT and NONE change ways never show a formula.
        switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
            case EARLYYEARTURN:
            case ACCOUNT:
            case NONE:
                return false;
            default:
        }
        // For LOSS accounts in models with a change-type dimension, any member other than YTD
        // shows a formula only with the THIS or CREATE change way.
        if (AccountTypeEnum.LOSS == AccountTypeEnum.getEnum(accountType)
                && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))
                && !"YTD".equals(changeTypeMember)) {
            switch (ChangewayEnum.getChangewayEnumByIndex(changeWay)) {
                case THIS:
                case CREATE:
                    break;
                default:
                    return false;
            }
        }
        ExchangeEnum exchangeEnum = ExchangeEnum.getExchangeEnumByIndex(exchange);
        // An unknown exchange index (null) still shows the formula; only ExchangeEnum.NONE hides
        // it.
        return exchangeEnum == null || exchangeEnum != ExchangeEnum.NONE;
    }


    public static List<Pair<Long, String>> getCurrectCvtPath(List<Pair<Long, String>> cvtPaths, long entityId,
                                                             Long yearId, Long periodId) {
        // The organization's currency is loaded lazily, at most once per call.
        DynamicObject currency = null;
        List<Pair<Long, String>> result = new ArrayList<>(10);
        for (Pair<Long, String> path : cvtPaths) {
            // Each EC entry is replaced by the organization's actual currency for that year and
            // period; other entries are kept as given. Example: [EC, USD] for a CNY organization
            // gives [(id, CNY), USD].
            if (path.p2.equals("EC")) {
                if (currency == null) {
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId);
                }
                result.add(Pair.onePair(currency.getLong("id"), currency.getString("number")));
            } else {
                result.add(path);
            }
        }
        return result;
    }


    public static void updateConvertStatus(String modelNum, String sceneNum, String yearNum, String periodNum,
                                           String orgNum, String currencyNum, String processNum, String cvtCurrencyNum) {
        // Wraps one row of six dimension numbers into a batch so the batch path handles it.
        Set<Map<String, String>> rows = new HashSet<>(1);
        Map<String, String> row = new HashMap<>(6);
        row.put(PresetConstant.SCENE_DIM, sceneNum);
        row.put(PresetConstant.FY_DIM, yearNum);
        row.put(PresetConstant.PERIOD_DIM, periodNum);
        row.put(PresetConstant.ENTITY_DIM, orgNum);
        row.put(PresetConstant.CURRENCY_DIM, currencyNum);
        row.put(PresetConstant.PROCESS_DIM, processNum);
        rows.add(row);
        updateConvertStatusBatch(modelNum, rows, cvtCurrencyNum);
    }

    /**
     * 批量更新换算状态
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows) {
        // An empty batch returns early; otherwise the rows are updated with no target currency.
        if (rows.isEmpty()) {
            return;
        }
        updateConvertStatusBatch(cube, rows, null);
    }

    /**
     * 批量更新换算状态
     */
    public static void updateConvertStatusBatch(String cube, Set<Map<String, String>> rows, String cvtCurrencyNum) {
        ConvertUtil.updateConvertStatusBatch(cube, rows, cvtCurrencyNum);
    }

    /**
     * 将指定范围内的换算状态置为已更新
     */
    public static void updateConvertStatusBatch(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        // Sets every matching row's status to UPDATED for the model. Each non-null scenario, year
        // or period id narrows the update, and a null widens it to all values of that dimension.
        // Example: model 5 with year 7 gives "where fmodelid = 5 and fyearid = 7".
        StringBuilder sb = new StringBuilder("update t_bcm_convertstatus");
        sb.append(" set fstatus='").append(ConvertStatusEnum.UPDATED.getIndex()).append("' where fmodelid = ").append(
                modelId);
        if (scenarioId != null) {
            sb.append(" and fsceneid = ").append(scenarioId);
        }
        if (yearId != null) {
            sb.append(" and fyearid = ").append(yearId);
        }
        if (periodId != null) {
            sb.append(" and fperiodid = ").append(periodId);
        }
        // The statement runs on the bcm database route.
        DB.execute(new DBRoute("bcm"), sb.toString());
    }

    public static boolean isSingleOrgConvert(String cvtOrgScope) {
        // Any scope other than direct sub-organizations or all sub-organizations, including null,
        // counts as single-organization.
        return !ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtOrgScope)
                && !ConvertOrgScopeEnum.ALL_SUB_ORG.getScope().equals(cvtOrgScope);
    }

    public static boolean isEffectPcNumber( Object pcCurrencyNumber) {
        // Null, EC and DC are not effective targets; because the check uses equals on Object, a
        // non-string value is never equal to them and counts as effective.
        return pcCurrencyNumber != null && !"EC".equals(pcCurrencyNumber)
            && !"DC".equals(pcCurrencyNumber);
    }

}
