/*
 * Converts extension-dimension data between currencies for the org, scenario, year and period in a
 * merge context, and converts the data of internal-trade merge nodes. The entry points each decide
 * which orgs, source and target currencies and extension models apply. Each converted org passes
 * three gates: period status open, flow not submitted, and target currency not excluded by a
 * special rate scheme. The work goes into ExtConvertBaseUnit lists that convertExtModel runs, one
 * thread-pool task per extension model, and then replaces the old IRpt target rows inside a new
 * transaction. After each successful hand-off, EXTCONV_ONLY business rules run on IRpt for the
 * target currency. Lookups are cached in ThreadCache or the common cache, and the clear methods
 * drop the common-cache entries.
 */
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.extend.ExtConvertBaseUnit;
import kd.fi.bcm.business.convert.extend.ExtConvertUnitsUtil;
import kd.fi.bcm.business.convert.extend.ExtendDataModelInfo;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.query.ModelRate;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.convert.query.RateSchema;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataLockServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 扩展汇率折算ServiceHelper
 */
public class ExtConvertServiceHelper {

    /**
     * Key prefix shared by the ThreadCache entries for extension model lists and the common-cache
     * entries for ExtendDataModelInfo. clearExtModelCache rebuilds the same prefix, so both sides
     * must keep it identical.
     */
    private static final String PREFIX = "extConvert";
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtConvertServiceHelper.class);

    /**
     * 执行扩展维度数据折算，按照单位和单位ec
     * @param ctx 执行上下文
     * @param isExecChildNode 非叶子节点时是否同时折算下级组织
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean isExecChildNode) {
        // Every early return hands back this empty box, so callers cannot tell a skipped org from
        // a converted org that produced no messages.
        ResultBox result = ResultBox.of();
        Long modelId = (Long) ctx.getModel().getId();
        // 若模型未启用扩展维度，不执行
        if (!checkIsExistExtDimension(modelId)) {
            return result;
        }
        // 根节点不执行
        Long orgId = (Long) ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // The tree root member is numbered "Entity" and is never converted.
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        // The current conversion path must hold at least two entries: index 0 is the source
        // currency and index 1 is the target.
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        Pair<Long, String> sourceCurrencyPair = cvtPaths.get(0);
        String sourceCurrency = sourceCurrencyPair.p2;
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        BaseData baseData = new BaseData((Long) model.getId(), scenario, year, period);
        // Merge data sources keyed by org id. An empty map means no partial-merge settings, so
        // only leaf orgs take the first branch.
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scenario.getId(), year.getId(), period.getId());
        // A leaf org, or an org whose merge source is CSTE, converts only its own ERpt data with
        // the path's source currency. Other orgs take the else branch, which may also handle
        // descendants.
        if (orgNode.isLeaf() || (!mdsMap.isEmpty() && MergeDataSourceEnum.CSTE.getIndex().equals(mdsMap.get(orgId)))) {
            // 判断组织期间状态，若关闭则跳过
            if (!PeriodSettingHelper.checkPeriodStatus((Long) model.getId(), org.getNumber(), (Long) scenario.getId(), (Long) year.getId(),
                (Long) period.getId(), "datastatus")) {
                return result;
            }
            // 如果当前组织流程已提交则跳过扩展汇率折算
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber((Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(),
                (Long) period.getId(), (Long) org.getId(), targetCurrency);
            // A submitted flow for the target currency freezes the target data, so conversion is
            // skipped.
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }
            // p1 is the special rate scheme name and p2 the set of currency numbers it marks as
            // not to convert. A null pair means no such scheme applies.
            Pair<String, Set<String>> notCvtCurrencyNumberSetPair =
                ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber((Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(),
                    (Long) period.getId(), orgNode.getId());

            if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(targetCurrency)) {

                log.debug(String.format(
                    ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6", "fi-bcm-business"), org.number,
                    notCvtCurrencyNumberSetPair.p1, targetCurrency));
                return result;
            }
            // 执行扩展维度折算
            List<SimpleVo> extModels = getConvertExtModels(modelId);
            if (!extModels.isEmpty()) {
                ExtConvertBaseUnit baseUnit =
                    new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, extModels);
                List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                baseUnits.add(baseUnit);
                result.append(convertExtModel(baseUnits));
                // 执行扩展折算规则校验
                BizRuleExecuteService bizRuleExecuteService =
                    getBizRuleExecuteService(model, SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), year, period, scenario);
                bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
            }
        } else {
            if (isExecChildNode) {
                // 折算下级组织的部分合并扩展模型
                Map<String, String> canCvtOrgAndECMap = getCanCvtOrgAndECMap(model, scenario, year, period, org, targetCurrency, true);
                // Children get only the partial-merge models; this org's own ERpt models are
                // handled after the loop.
                List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
                if (!partMergeExtModels.isEmpty()) {
                    for (Map.Entry<String, String> entry : canCvtOrgAndECMap.entrySet()) {
                        // Each child converts from its own currency, not from the context's source
                        // currency.
                        String orgEc = entry.getValue(); // 下级组织本位币作为原币
                        IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberByNum(model.getNumber(), entry.getKey());
                        // The same three gates run per child, but a failing child only skips
                        // itself through continue.
                        if (!PeriodSettingHelper.checkPeriodStatus((Long) model.getId(), orgTreeNode.getNumber(), (Long) scenario.getId(),
                            (Long) year.getId(), (Long) period.getId(), "datastatus")) {
                            continue;
                        }
                        // 如果当前组织流程已提交则跳过扩展汇率折算
                        McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber((Long) model.getId(), (Long) scenario.getId(),
                            (Long) year.getId(), (Long) period.getId(), orgTreeNode.getId(), targetCurrency);
                        if (mcStatus.getPcFlow().isSubmit()) {
                            continue;
                        }
                        Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber(
                            (Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(), (Long) period.getId(), orgTreeNode.getId());

                        if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(targetCurrency)) {
                            log.debug(String.format(
                                ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6",
                                    "fi-bcm-business"),
                                orgTreeNode.getNumber(), notCvtCurrencyNumberSetPair.p1, targetCurrency));
                            continue;
                        }
                        // Each child gets its own convertExtModel call, so each has its own
                        // delete-and-save transaction and its own rule run.
                        List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                        ExtConvertBaseUnit baseUnit =
                            new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgTreeNode), "ERpt", orgEc, targetCurrency, partMergeExtModels);
                        baseUnits.add(baseUnit);
                        result.append(convertExtModel(baseUnits));

                        // 执行扩展折算规则校验
                        BizRuleExecuteService bizRuleExecuteService =
                            getBizRuleExecuteService(model, SimpleItem.newOne(orgTreeNode.getId(), orgTreeNode.getNumber()), year, period, scenario);
                        bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                    }
                }
            }
            // 判断组织期间状态，若关闭则跳过
            if (!PeriodSettingHelper.checkPeriodStatus((Long) model.getId(), orgNode.getNumber(), (Long) scenario.getId(), (Long) year.getId(),
                (Long) period.getId(), "datastatus")) {
                return result;
            }
            // 如果当前组织流程已提交则跳过扩展汇率折算
            McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber((Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(),
                (Long) period.getId(), orgNode.getId(), targetCurrency);
            if (mcStatus.getPcFlow().isSubmit()) {
                return result;
            }

            Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber((Long) model.getId(),
                (Long) scenario.getId(), (Long) year.getId(), (Long) period.getId(), orgNode.getId());

            if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(targetCurrency)) {
                log.debug(String.format(
                    ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6", "fi-bcm-business"),
                    org.number, notCvtCurrencyNumberSetPair.p1, targetCurrency));
                return result;
            }
            // Both units below share one convertExtModel call, so the ERpt and RAdj conversions of
            // this org are deleted and saved in a single transaction.
            List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
            // 非部分合并扩展模型折算ERpt
            List<SimpleVo> extModels = getConvertExtModels(modelId, false);
            if (!extModels.isEmpty()) {
                ExtConvertBaseUnit baseUnit =
                    new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "ERpt", sourceCurrency, targetCurrency, extModels);
                baseUnits.add(baseUnit);
            }
            // 部分合并扩展模型折算RAdj
            List<SimpleVo> partMergeExtModels = getConvertExtModels(modelId, true);
            if (!partMergeExtModels.isEmpty()) {
                ExtConvertBaseUnit extConvertBaseUnit =
                    new ExtConvertBaseUnit(baseData, SimpleVo.newOne(orgNode), "RAdj", sourceCurrency, targetCurrency, partMergeExtModels);
                baseUnits.add(extConvertBaseUnit);
            }
            if (!baseUnits.isEmpty()) {
                result.append(convertExtModel(baseUnits));
                // 执行扩展折算规则校验
                BizRuleExecuteService bizRuleExecuteService =
                    getBizRuleExecuteService(model, SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()), year, period, scenario);
                bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), targetCurrency, BizRuleExecuteTypeEnum.EXTCONV_ONLY);
            }
        }
        return result;
    }

    /**
     * Converts the org's extension data from its own currency into each distinct ancestor currency
     * up to the entry merge org. Unlike convertExtModels, a failed gate is reported as a tip, and
     * exceptions are caught per target currency and added as errors, so one failing currency does
     * not stop the others. The model's extension-dimension existence is not checked here.
     */
    public static ResultBox convertExtModelsForMerge(ExecuteContext ctx) {
        ResultBox result = ResultBox.of();
        Long modelId = (Long) ctx.getModel().getId();
        // 根节点不执行
        Long orgId = (Long) ctx.getOrg().getId();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        if ("Entity".equals(orgNode.getNumber())) {
            return result;
        }
        // 通过当前组织以及父组织到合并所有需要折算的币种号码
        Long startMergeOrgId = ctx.getEntryOrgId();
        // Example: org A (CNY) under B (USD) under C (USD) under D (EUR), with C as entry org. The
        // walk visits B and C and stops at D, C's parent, giving {USD}.
        Set<String> needConvertCurrencyNumber = findNeedConvertCurrencyNumber(modelId, orgId, startMergeOrgId);
        log.info(String.format("%s ExtCvtCurrency: %s", orgNode.getNumber(), String.join(";", needConvertCurrencyNumber)));
        // 没有需要折算的币种则直接返回
        if (needConvertCurrencyNumber.isEmpty()) {
            return result;
        }
        SimpleItem model = ctx.getModel();
        SimpleItem scenario = ctx.getScenario();
        SimpleItem year = ctx.getFy();
        SimpleItem period = ctx.getPeriod();
        SimpleItem org = ctx.getOrg();
        BaseData baseData = new BaseData((Long) model.getId(), scenario, year, period);
        // 合并折算中，原始币种 = orgEc
        String orcEc = orgNode.getCurrency();

        // 所有需要折算的扩展模型
        List<SimpleVo> allConvertExtModels = getConvertExtModels(modelId);
        // 折算列表都不存在直接返回
        if (allConvertExtModels.isEmpty()) {
            // With no convertible model at all, neither branch could build a unit, so the loops
            // are skipped.
            return result;
        }

        // Merge source of this one org. The CSTE comparison uses getIndex, the same index form as
        // the mdsMap lookups elsewhere.
        MergeDataSourceEnum mergeDataSourceEnum = MergeControlHelper.getMergeSource(modelId, scenario.getId(), year.getId(), period.getId(), orgNode.getId());
        boolean isCSTE = mergeDataSourceEnum.getIndex().equals(MergeDataSourceEnum.CSTE.getIndex());
        // A non-leaf, non-CSTE org splits its models: partial-merge models read RAdj and the rest
        // read ERpt. Leaf or CSTE orgs convert all models from ERpt in the else branch.
        if (!orgNode.isLeaf() && !isCSTE) {
            List<SimpleVo> partMergeConvertExtModels = getConvertExtModels(modelId, true);
            List<SimpleVo> notPartMergeExtModels = getConvertExtModels(modelId, false);
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                // 每次执行扩展汇率折算前判断组织期间状态，若关闭则跳过
                try {
                    // The period check is repeated for each target currency, so every skipped
                    // currency adds its own tip.
                    if (!PeriodSettingHelper.checkPeriodStatus((Long) model.getId(), org.getNumber(), (Long) scenario.getId(), (Long) year.getId(),
                        (Long) period.getId(), "datastatus")) {
                        result.addTip(String.format(ResManager.loadKDString("组织%1$s在财年%2$s、期间%3$s的期间状态已关闭。", "ExtConvertServiceHelper_4",
                            "fi-bcm-business"), org.number, year.number, period.number));
                        continue;
                    }
                    // 如果当前组织流程已提交则跳过扩展汇率折算
                    McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber((Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(),
                        (Long) period.getId(), (Long) org.getId(), convertTargetCurrencyNumber);
                    if (mcStatus.getPcFlow().isSubmit()) {
                        result.addTip(String.format(
                            ResManager.loadKDString("组织%1$s在币种%2$s上的流程已提交。", "ExtConvertServiceHelper_5", "fi-bcm-business"),
                            org.number, convertTargetCurrencyNumber));
                        continue;
                    }
                    // The excluded-currency set is fetched for each currency, and only the current
                    // target currency is tested against it.
                    Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber((Long) model.getId(),
                        (Long) scenario.getId(), (Long) year.getId(), (Long) period.getId(), (Long) org.getId());

                    if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(convertTargetCurrencyNumber)) {
                        result.addTip(String.format(
                            ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6",
                                "fi-bcm-business"),
                            org.number, notCvtCurrencyNumberSetPair.p1, convertTargetCurrencyNumber));
                        continue;
                    }
                    // 部分合并扩展模型折算RAdj数据源，非部分合并扩展模型折算ERpt数据源
                    List<ExtConvertBaseUnit> extConvertBaseUnits = new ArrayList<>(10);
                    if (!partMergeConvertExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), (Long) org.getId()), "RAdj", orcEc,
                            convertTargetCurrencyNumber, partMergeConvertExtModels);
                        extConvertBaseUnits.add(baseUnit);
                    }
                    if (!notPartMergeExtModels.isEmpty()) {
                        ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), (Long) org.getId()), "ERpt", orcEc,
                            convertTargetCurrencyNumber, notPartMergeExtModels);
                        extConvertBaseUnits.add(baseUnit);
                    }
                    // Both lists may be empty only when no partial-merge and no non-partial-merge
                    // model exists; the rule run is then skipped too.
                    if (!extConvertBaseUnits.isEmpty()) {
                        result.append(convertExtModel(extConvertBaseUnits));
                        // 执行扩展折算规则校验
                        BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, year, period, scenario);
                        bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber,
                            BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                    }
                } catch (Exception e) {
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orgNode.getCurrency(), convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }
        } else {
            // Leaf or CSTE orgs convert every convertible model from ERpt, one unit per target
            // currency.
            for (String convertTargetCurrencyNumber : needConvertCurrencyNumber) {
                try {
                    // 每次执行扩展汇率折算前判断组织期间状态，若关闭则跳过
                    if (!PeriodSettingHelper.checkPeriodStatus((Long) model.getId(), org.getNumber(), (Long) scenario.getId(), (Long) year.getId(),
                        (Long) period.getId(), "datastatus")) {
                        result.addTip(String.format(ResManager.loadKDString("组织%1$s在财年%2$s、期间%3$s的期间状态已关闭。", "ExtConvertServiceHelper_4",
                            "fi-bcm-business"), org.number, year.number, period.number));
                        continue;
                    }
                    // 如果当前组织流程已提交则跳过扩展汇率折算
                    McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber((Long) model.getId(), (Long) scenario.getId(), (Long) year.getId(),
                        (Long) period.getId(), (Long) org.getId(), convertTargetCurrencyNumber);
                    if (mcStatus.getPcFlow().isSubmit()) {
                        result.addTip(String.format(
                            ResManager.loadKDString("组织%1$s在币种%2$s上的流程已提交。", "ExtConvertServiceHelper_5", "fi-bcm-business"),
                            org.number, convertTargetCurrencyNumber));
                        continue;
                    }

                    Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber((Long) model.getId(),
                        (Long) scenario.getId(), (Long) year.getId(), (Long) period.getId(), (Long) org.getId());

                    if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(convertTargetCurrencyNumber)) {
                        result.addTip(String.format(
                            ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6",
                                "fi-bcm-business"),
                            org.number, notCvtCurrencyNumberSetPair.p1, convertTargetCurrencyNumber));
                        continue;
                    }
                    // 构建折算单元，原始币种 = orcEC，折算ERpt数据源
                    List<ExtConvertBaseUnit> baseUnits = new ArrayList<>();
                    ExtConvertBaseUnit baseUnit = new ExtConvertBaseUnit(baseData, SimpleVo.newOne(org.getNumber(), (Long) org.getId()), "ERpt", orcEc,
                        convertTargetCurrencyNumber, allConvertExtModels);
                    baseUnits.add(baseUnit);
                    result.append(convertExtModel(baseUnits));
                    // 执行扩展折算规则校验
                    BizRuleExecuteService bizRuleExecuteService = getBizRuleExecuteService(model, org, year, period, scenario);
                    bizRuleExecuteService.executeRule(Collections.singletonList("IRpt"), convertTargetCurrencyNumber,
                        BizRuleExecuteTypeEnum.EXTCONV_ONLY);
                } catch (Exception e) {
                    log.error(String.format("%s:%s->%sExtCvtForMerge error:", org.getNumber(), orgNode.getCurrency(), convertTargetCurrencyNumber), e);
                    result.addError(e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * 通过当前组织开始至到合并执行的组织，查询到合并执行的组织的父节点（不包含）
     * 找到当前组织的所有需要折算的币种号码，忽略币种一致的
     * 
     * @param modelId 模型主键
     * @param currentOrgId 当前合并组织
     * @param entryMergeOrgId 合并执行组织根节点Id
     * @return 需要折算的币种号码
     */
    private static Set<String> findNeedConvertCurrencyNumber(long modelId, long currentOrgId, long entryMergeOrgId) {
        // Currency numbers are collected from ancestors, starting at the direct parent, never from
        // the current org itself.
        IDNumberTreeNode currentOrgNode = MemberReader.findEntityMemberById(modelId, currentOrgId);
        IDNumberTreeNode parentOrgNode = currentOrgNode.getParent();
        IDNumberTreeNode entryMergeOrgNode = MemberReader.findEntityMemberById(modelId, entryMergeOrgId);
        IDNumberTreeNode entryMergeOrgParentNode = entryMergeOrgNode.getParent();
        Set<String> cvtCurrencyNumberSet = new HashSet<>(16);

        // The walk ends at a missing or not-found node, at the "Entity" root, at an ancestor with
        // no currency, or on reaching the entry org's parent, which is excluded. If the entry org
        // has no usable parent, the set stays empty.
        while (parentOrgNode != null && parentOrgNode != IDNumberTreeNode.NotFoundTreeNode && entryMergeOrgParentNode != null
            && entryMergeOrgParentNode != IDNumberTreeNode.NotFoundTreeNode && !parentOrgNode.getNumber().equals("Entity")
            && parentOrgNode.getCurrency() != null && !parentOrgNode.getId().equals(entryMergeOrgParentNode.getId())) {
            // Each ancestor is compared with the current org's currency, not with its neighbour's.
            // The Set drops repeats, so two ancestors with the same currency give one entry.
            if (!currentOrgNode.getCurrency().equals(parentOrgNode.getCurrency())) {
                cvtCurrencyNumberSet.add(parentOrgNode.getCurrency());
            }
            parentOrgNode = parentOrgNode.getParent();
        }
        return cvtCurrencyNumberSet;
    }

    /**
     * 获取标准折算方案的折算后审计追踪
     *
     * @param modelId 模型主键
     * @return 审计追踪，未配置时为空串
     */
    private static String findStandardCvtPlanAuditTrail(long modelId) {
        // Loaded once into the common cache under "CvtAfterAuditTrail" plus model id, reading the
        // base formula of scheme 0. A null audit trail is stored as "", which
        // executeConvertExtendModel treats as having no post-conversion audit trail.
        return (String) GlobalCacheServiceHelper.getOrLoadFromCommonCache("CvtAfterAuditTrail" + modelId, () -> {
            BaseConvertFormula baseConvertFormula = ConvertSchemeServiceHelper.getBaseConvertFormula(modelId, 0L);
            return baseConvertFormula.getConvertAudittrial() == null ? "" : baseConvertFormula.getConvertAudittrial();
        });
    }

    /**
     * Drops the cached audit trail so the next findStandardCvtPlanAuditTrail call reloads it. The
     * key must match the one built there.
     */
    public static void clearStandardCvtPlanAuditTrail(long modelId) {
        CacheGenFactory.getCommonCache().invalidateByKey("CvtAfterAuditTrail" + modelId);
    }

    /**
     * 获得可折算的下级组织及其本位币
     *
     * @param org 组织对象
     * @param targetCurrency 目标币
     * @param isLeaf 是否只取叶子组织
     * @return 组织编码 -> 组织本位币
     */
    public static Map <String, String> getCanCvtOrgAndECMap(SimpleItem model, SimpleItem scene, SimpleItem year, SimpleItem period, SimpleItem org, String targetCurrency, boolean isLeaf) {
        Long modelId = (Long) model.getId();
        Long orgId = (Long) org.getId();
         // The org tree node supplies the children and their currencies used below.
         IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        // 校验企业模型生效的组织
        Map<String, Set<Long>> effectiveOrg =
                InvestServiceHelper.queryEffectiveOrgMapCache(modelId, (Long) scene.getId(), (Long) year.getId(), (Long) period.getId(), (Long) org.getId());
        // 当前组织的所有子组织
        List<IDNumberTreeNode> allChildren = orgNode.getAllChildren(isLeaf ? 2 : 1);
        // 合并数据源
        Map<Long, String> mdsMap = MergeControlHelper.geAllMergeDs(modelId, scene.getId(), year.getId(), period.getId());
        // Without partial-merge settings, no descendant is excluded by merge source.
        if (!mdsMap.isEmpty()) {// 有部分合并设置
            Set<Long> excludesOrg = new HashSet<>(16);
            // 自己的数据来源
            String ownType = mdsMap.get(orgId);
            // A CSTE org gets no children to convert.
            if (MergeDataSourceEnum.CSTE.getIndex().equals(ownType)) {// 自己是抵消组织
                return Collections.emptyMap();
            }
            // Every descendant whose merge source is CSTE is excluded together with its whole
            // subtree, even if only leaves were requested above.
            orgNode.getAllChildren(1).forEach(child -> {
                String type = mdsMap.get(child.getId());
                if (MergeDataSourceEnum.CSTE.getIndex().equals(type)) {// 找到所有抵消组织
                    excludesOrg.add(child.getId());
                   excludesOrg.addAll(child.getAllChildrenIds());
                }
            });
            // Works on a copy, so the list returned by the tree node is left unchanged.
            List<IDNumberTreeNode> temp = new ArrayList<>(allChildren);
            temp.removeIf(child -> excludesOrg.contains(child.getId()));
            allChildren = temp;
        }
        return getAllOrgNums(allChildren, targetCurrency, effectiveOrg.keySet());
    }

    /**
     * Keeps effective orgs whose currency differs from the target. Example: target USD with X
     * (CNY, effective), Y (USD) and Z (CNY, not effective) gives {X=CNY}. A later org with a
     * number already present overwrites the earlier entry.
     */
    private static Map<String, String> getAllOrgNums(List<IDNumberTreeNode> allLeafChildren, String targetCurrency, Set<String> effectiveOrg) {
        Map<String, String> orgCurrencyMap = new HashMap<>(16);
        for(IDNumberTreeNode idNumberTreeNode : allLeafChildren) {
            String number = idNumberTreeNode.getNumber();
            if (!effectiveOrg.contains(number)) {
                // 非当前组织下生效的组织
                continue;
            }
            // 折算过滤掉和目标币相等的组织
            if  (!Objects.equals(targetCurrency, idNumberTreeNode.getCurrency())) {
                orgCurrencyMap.put(number, idNumberTreeNode.getCurrency());
            }
        }
        return orgCurrencyMap;
    }

    /**
     * 获取当前模型下需要执行扩展汇率折算的扩展模型
     *
     * @param modelId 模型主键
     * @param isPartMerge 扩展分组是否参与部分合并
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId, boolean isPartMerge) {
        // Distinct cache keys keep the partial-merge and non-partial-merge lists apart within the
        // same thread.
        String cacheKey = isPartMerge ? "partExtModels" : "notPartMergeExtModels";
        // The first call per model and flag runs the query. Later calls with the same key get the
        // cached list from ThreadCache.
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + cacheKey, () -> {
            // Only enabled, convertible models whose group's partial-merge flag equals isPartMerge
            // are returned, and groups of type "3" are left out.
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1')
                    // 是否折算
                    .and("isconvert", "=", '1')
                    // 参与部分合并
                    .and("extendsgroup.isparticipmerge", "=", isPartMerge)
                    // 排除类型为3的扩展分组
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                    "id,number,extendsgroup.number", qFilter.toArray());
            // Only number and id are kept; the selected group number is not used.
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"),s.getLong("id")))
                    .collect(Collectors.toList());
        });
    }

    /**
     * 获取当前模型下需要执行扩展汇率折算的扩展模型
     * @param modelId 模型主键
     */
    public static List<SimpleVo> getConvertExtModels(Long modelId) {
        // Has its own cache key and no partial-merge filter, so it returns the models of both
        // partial-merge lists.
        return (List<SimpleVo>) ThreadCache.get(PREFIX + modelId + "allCvtExtModels", () -> {
            QFilter qFilter = new QFilter("model", "=", modelId).and("enable", "=", '1')
                    // 是否折算
                    .and("isconvert", "=", '1')
                    // 排除类型为3的扩展分组
                    .and("extendsgroup.grouptype", "!=", "3");
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_extendsmodel",
                    "id,number,extendsgroup.number", qFilter.toArray());
            return collection.stream().map(s -> SimpleVo.newOne(s.getString("number"),s.getLong("id")))
                    .collect(Collectors.toList());
        });
    }

    private static ExtendDataModelInfo generateExtDataInfo(ExtendsModel extModel) {
        // Built once per extension model into the common cache. Its key ends in
        // "ExtendDataModelInfo", which clearExtModelCache invalidates by prefix.
        return (ExtendDataModelInfo) GlobalCacheServiceHelper.getOrLoadFromCommonCache(PREFIX + extModel.getId() + "ExtendDataModelInfo", () -> {
            ExtendDataModelInfo extendDataModelInfo = new ExtendDataModelInfo();
            String groupType = extModel.getExtendsGroupType();
            extendDataModelInfo.setGroupType(groupType);
            extendDataModelInfo.setGroupNumber(extModel.getExtendsGroupNumber());
            // COMMON groups use bcm_extenddata and every other type uses bcm_extenddata_bus. That
            // choice also decides the Pair slot of the converted rows and which table
            // clearTargetData deletes from.
            extendDataModelInfo.setDataTableEntity(
                    ExtendDimGroupType.COMMON.getIndex().equals(groupType) ? "bcm_extenddata" : "bcm_extenddata_bus");
            // Extension field numbers and OLAP dimension numbers of the model. Each is collected
            // into a set, so repeated entries collapse.
            Set<String> extFeilds = extModel.getExtFieldEntry().stream().map(s -> s.getExtField().getNumber())
                    .collect(Collectors.toSet());
            Set<String> dimFeilds = extModel.getDimFieldEntry().stream().map(s -> s.getDimension().getNumber())
                    .collect(Collectors.toSet());
            extendDataModelInfo.setExtendField(extFeilds);
            extendDataModelInfo.setOlapDimField(dimFeilds);
            // The mapped-field service turns field and dimension numbers into the columns of the
            // data entity, used when copying rows.
            ExtFieldMappedService mapService = new ExtFieldMappedService(extModel.getModelId(), extendDataModelInfo.getGroupNumber());
            extendDataModelInfo.setFieldMap(mapService.getColsFieldMapped(extendDataModelInfo.getExtendField().toArray(new String[0])));
            extendDataModelInfo.setFieldDimMap(mapService.getDimsFieldMapped(extendDataModelInfo.getOlapDimField().toArray(new String[0])));
            // 查询扩展维度中数字类型的成员字段
            Map<String, String> cvtFieldToRateTypeMap = ExtDimensionHelper.getExtMemberForNumberType(extModel.getModelId(),
                    extendDataModelInfo.getGroupNumber(), extendDataModelInfo.getExtendField());
            extendDataModelInfo.setCvtFieldToRateTypeMap(cvtFieldToRateTypeMap);
            return extendDataModelInfo;
        });
    }

    /**
     * 执行扩展维度折算
     *
     * @param extConvertBaseUnits 折算单元
     * @return 折算结果
     * @see BaseData
     * @see ExtConvertBaseUnit
     */
    public static ResultBox convertExtModel(List<ExtConvertBaseUnit> extConvertBaseUnits) {
        List<Callable<ResultBox>> tasks = new ArrayList<>();
        ResultBox resultBox = ResultBox.of();

        // Only the units the util reports as effective are converted. The util also provides the
        // shared BaseData, target currency and extension model objects.
        ExtConvertUnitsUtil util = new ExtConvertUnitsUtil(extConvertBaseUnits);
        extConvertBaseUnits = util.getEffectiveExtConvertBaseUnit();
        for (ExtConvertBaseUnit unit : extConvertBaseUnits) {
            // A unit whose source-to-target rate model is empty gets an error and no tasks, so
            // executeConvertExtendModel never runs with an empty rate model from this path.
            ModelRate modelRate = ExchangeQueryHelper.getModeRate(util.getBaseData());
            RateSchema rateSchema = modelRate.getRateSchema(unit.getOrg().id);
            RateModel rateModel = rateSchema.getRateModelBySrcTgt(unit.getOrginCurrency(), unit.getTargetCurrency());
            if (rateModel == RateModel.EMPTY_RATE_MODEL) {
                resultBox.addError(
                        String.format(ResManager.loadKDString("组织%1$s在原币%2$s->目标币%3$s的汇率不存在，不执行折算，请查询“汇率管理”配置。", "ExtConvertServiceHelper_3", "fi-bcm-business"), unit.getOrg().number,
                                unit.getOrginCurrency(), unit.getTargetCurrency()));
                continue;
            }
            for (SimpleVo extModel : unit.getExtModels()) {
                ExtendsModel extendsModel = util.getExtModelById(extModel.id);
                // One task per unit and extension model. The lambda captures this unit and model
                // for the pool thread.
                tasks.add(() -> executeConvertExtendModel(unit.getBaseData(), unit.getOrg(), unit.getProcess(),
                        unit.getOrginCurrency(), unit.getTargetCurrency(), extendsModel));
            }
        }
        // With no tasks, nothing is deleted or saved and only the rate errors are returned.
        if (tasks.size() > 0) {
            // Blocks until every task has finished and returns their ResultBoxes.
            List<ResultBox> results = ThreadPoolService.runInConvertExtWaiting4Thread(tasks);
            DynamicObjectCollection convertedData = new DynamicObjectCollection();
            DynamicObjectCollection convertedBusData = new DynamicObjectCollection();

            results.forEach(s -> {
                if (s.isError()) {
                    resultBox.addError(s.getMessageText());
                } else {
                    // A successful task carries a Pair of common-table rows (p1) and bus-table
                    // rows (p2). A locked or empty source yields no data and contributes nothing.
                    if (s.getData() != null && s.getData() instanceof Pair) {
                        Pair<DynamicObjectCollection, DynamicObjectCollection> data =
                                (Pair<DynamicObjectCollection, DynamicObjectCollection>) s.getData();
                        // executeConvertExtendModel fills only one side of each Pair, so the
                        // else-if reads the bus rows when p1 is null.
                        if (data.p1 != null) {
                            convertedData.addAll(data.p1);
                        } else if (data.p2 != null) {
                            convertedBusData.addAll(data.p2);
                        }
                    }
                }
            });

            // The delete and both saves share one new transaction, separate from any caller
            // transaction. On failure, rollback keeps the old target rows, and the error is
            // returned rather than thrown.
            try (TXHandle txHandle = TX.requiresNew("insertExtConvertDataBatch")) {
                try {
                    // Deletion must come first, because the rows saved next are also IRpt in the
                    // target currency and would match the delete.
                    clearTargetData(util);
                    // 保存数据
                    SaveServiceHelper.save(convertedData.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(convertedBusData.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error(String.format("%s ExtCvt error:", util.getBaseData()), e);
                    resultBox.addError(e.getMessage());
                }
            }
        }

        return resultBox;
    }

    /**
     * 清理当前折算的目标数据
     * 
     * @param util 折算单元工具
     */
    public static void clearTargetData(ExtConvertUnitsUtil util) {
        BaseData baseData = util.getBaseData();
        // Grouping is by extension model, with the orgs converted for each. Every delete uses the
        // single target currency reported by the util.
        Map<SimpleVo, Collection<SimpleVo>> collectionMap = util.groupByExtModelOrgs();
        String targetCurrency = util.getTargetCurrency();
        Long modelId = baseData.getModel().id;
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        collectionMap.forEach((k, v) -> {
            ExtendsModel extendsModel = util.getExtModelById(k.id);
            Set<String> orgNums = v.stream().map(s -> s.number).collect(Collectors.toSet());
            // A model with no orgs would produce an empty IN list, so it is skipped.
            if (CollectionUtils.isEmpty(orgNums)) {
                return;
            }
            // 参数顺序与sql中的占位符一致
            List<Object> params = new ArrayList<>();
            params.add(modelShowNumber);
            params.add(extendsModel.getExtendsGroupNumber());
            params.add(k.number);
            params.addAll(orgNums);
            params.add(baseData.getScene().number);
            params.add(baseData.getYear().number);
            params.add(baseData.getPeriod().number);
            params.add(targetCurrency);
            // One placeholder per org; three orgs give "?,?,?".
            String orgPlaceholders = String.join(",", Collections.nCopies(orgNums.size(), "?"));
            // Only IRpt rows in the target currency are deleted, the same process and currency
            // that the conversion writes.
            String baseSql = "delete from t_bcm_extenddata where fmodelnumber = ? and fextendsgroup = ? and fdatamodel = ? and forg in  ( "
                    + orgPlaceholders + " ) and fscene = ? and fyear = ? and fperiod = ? and fprocess = 'IRpt' and fcurrency = ?";
            String baseBusSql = "delete from t_bcm_extenddata_bus where fmodelnumber = ? and fextendsgroup = ? and fdatamodel = ? and forg in  ( "
                    + orgPlaceholders + " ) and fscene = ? and fyear = ? and fperiod = ? and fprocess = 'IRpt' and fcurrency = ?";
            // Uses the same COMMON test as generateExtDataInfo, so each model clears the table its
            // converted rows are saved to.
            if (ExtendDimGroupType.COMMON.getIndex().equals(extendsModel.getExtendsGroupType())) {
                DB.execute(DBRoute.of("bcm"), baseSql, params.toArray());
            } else {
                DB.execute(DBRoute.of("bcm"), baseBusSql, params.toArray());
            }
        });
    }

    /**
     * 执行扩展维度折算
     *
     * @param baseData       基础数据
     * @param org            组织
     * @param process        数据源
     * @param orginCurrency  原币
     * @param targetCurrency 目标币
     * @param extendsModel   扩展维度数据模型
     * @return ResultBox
     */
    public static ResultBox executeConvertExtendModel(BaseData baseData, SimpleVo org, String process,
                                                      String orginCurrency, String targetCurrency, ExtendsModel extendsModel) {
        // Converts one extension model's data for one org and builds unsaved target rows. The rows
        // are returned in the ResultBox data and saved by the caller.
        Long modelId = baseData.getModel().id;
        Long sceneId = baseData.getScene().id;
        Long fyId = baseData.getYear().id;
        Long periodId = baseData.getPeriod().id;
        Long extModelId = extendsModel.getId();
        String extModelNum = extendsModel.getNumber();
        ResultBox resultBox = ResultBox.of();
        IDNumberTreeNode targetCurrencyNode = MemberReader.findCurrencyMemberByNum(baseData.getModel().number, targetCurrency);
        // A lock on the target currency member returns an empty result with no error, so existing
        // target data stays unless the caller's delete removes it.
        boolean locked = ExtDataLockServiceHelper.isLocked(modelId, extModelId, org.id, sceneId, fyId, periodId,
                targetCurrencyNode.getId());
        if (locked) {
            return resultBox;
        }
        ModelRate modelRate = ExchangeQueryHelper.getModeRate(baseData);
        RateSchema rateSchema = modelRate.getRateSchema(org.id);
        // The rate model is not checked for emptiness here; convertExtModel filters out empty rate
        // models before creating tasks.
        RateModel rateModel = rateSchema.getRateModelBySrcTgt(orginCurrency, targetCurrency);
        // 查询扩展维度groupDetail
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        String modelShowNumber = MemberReader.findModelSNumberById(modelId);
        String extendGroupNumber = extendDataModelInfo.getGroupNumber();
        String targetAuditTrail = findStandardCvtPlanAuditTrail(modelId);
        // An empty standard audit trail means no post-conversion audit trail is configured. Source
        // rows then keep their own audit trail, and otherwise every row is written with the
        // configured one.
        boolean isFlatTurn = StringUtil.isEmptyString(targetAuditTrail);
        EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendGroupNumber, extModelNum);
        edQueryComInfo.addDimFilter("Entity", org.number);
        edQueryComInfo.addDimFilter("Scenario", baseData.getScene().number);
        edQueryComInfo.addDimFilter("Year", baseData.getYear().number);
        edQueryComInfo.addDimFilter("Period", baseData.getPeriod().number);
        // In that case ERpt conversion reads both IRpt and RAdj source data, while every other
        // case reads only the requested process.
        if ("ERpt".equals(process) && isFlatTurn) {
            edQueryComInfo.addDimFilter("Process", "IRpt", "RAdj");
        } else {
            edQueryComInfo.addDimFilter("Process", process);
        }
        // With a configured audit trail, only the ATTotal audit-trail total is read.
        if (!isFlatTurn) {
            edQueryComInfo.addDimFilter("AuditTrail", "ATTotal");
        }
        edQueryComInfo.addDimFilter("Currency", orginCurrency);
        Set<String> olapDimField = new HashSet<>(extendDataModelInfo.getOlapDimField());
        // The AuditTrail dimension is added to the selection so that each row carries the value
        // later written back to "auditTrail". A copy of the set is used, so the cached model info
        // is not changed.
        if (isFlatTurn) { // 未配置折算后审计追踪时，按原始审计追踪查询原始数据
            if (!extendDataModelInfo.getOlapDimField().contains(DimTypesEnum.AUDITTRIAL.getNumber())) {
                olapDimField.add(DimTypesEnum.AUDITTRIAL.getNumber());
            }
            edQueryComInfo.setQueryOriData(true);
        }
        edQueryComInfo.setDimselects(olapDimField.toArray(new String[0]));
        edQueryComInfo.setExtselects(extendDataModelInfo.getExtendField().toArray(new String[0]));
        // The query sums values, so each row is one aggregate per selected dimension combination.
        edQueryComInfo.setNeedSum(true); // 汇总查询
        EDRow[] rows;
        // The result set is closed once its rows are read into memory.
        try (EDResultSet sourceEDSet = ExtDataServiceHelper.queryData(edQueryComInfo)) {
            rows = sourceEDSet.getRows();
        }
        if (rows.length > 0) {
            DynamicObjectCollection cvtDataResult = new DynamicObjectCollection();
            // 计算每个数字字段对目标币的折算汇率
            Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();

            // Rates per field come from a ThreadCache keyed by extension model and rate tag.
            // Fields with no usable rate are absent from the map.
            Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(extModelId, cvtFieldToRateTypeMap, rateModel);

            Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet(); // 目标折算字段
            // One global id per source row, reserved in a single call.
            long[] idArray = GlobalIdUtil.genGlobalLongIds(rows.length);
            // 循环结果集中每个数据，完成折算工作
            for (int i = 0; i < rows.length; i++) {
                DynamicObject cvtData =
                        BusinessDataServiceHelper.newDynamicObject(extendDataModelInfo.getDataTableEntity());
                EDRow row = rows[i];
                cvtData.set("modelnumber", modelShowNumber);
                cvtData.set("datamodel", extModelNum);
                cvtData.set("extendsgroup", extendGroupNumber);
                cvtData.set("id", idArray[i]);
                cvtData.set("sid", "TRA_" + idArray[i]);
                cvtData.set("org", org.number);
                cvtData.set("entity", org.number);
                cvtData.set("scenario", baseData.getScene().number);
                cvtData.set("year", baseData.getYear().number);
                cvtData.set("period", baseData.getPeriod().number);
                // Every converted row is written as IRpt, whatever process it was read from.
                cvtData.set("process", "IRpt");
                cvtData.set("auditTrail", isFlatTurn ? row.getString("AuditTrail") : targetAuditTrail);
                cvtData.set("currency", targetCurrency);

                // 根据字段映射关系，将其他属性往目标数据表填充
                Map<String, String> fieldMappedForCols = extendDataModelInfo.getFieldMap();
                // Each mapped column is either converted with the field's rate or copied
                // unchanged; the account decides the currency scale.
                fieldMappedForCols.forEach((key, value) -> dealConvertData(baseData.getCube(), baseData.getScene().number,
                        targetCurrency, key, value, cvtFieldSet, cvtExtFieldRateMap, row.getOriginalValue(key),
                        row.getString(DimTypesEnum.ACCOUNT.getNumber()), cvtData));
                Map<String, String> fieldMapForDims = extendDataModelInfo.getFieldDimMap();
                // Dimension columns are copied unchanged.
                fieldMapForDims.forEach((key, value) -> cvtData.set(value, row.getOriginalValue(key)));
                cvtDataResult.add(cvtData);
            }
            // No rows or an empty source leaves the ResultBox data null.
            if (cvtDataResult.size() > 0) {
                if (extendDataModelInfo.getDataTableEntity().equals("bcm_extenddata")) {
                    resultBox.setData(new Pair<>(cvtDataResult, null));
                } else {
                    resultBox.setData(new Pair<>(null, cvtDataResult));
                }
            }
        }
        return resultBox;
    }

    /**
     * 获得扩展维度的汇率政策
     */
    private static Map<String, Pair<Boolean, BigDecimal>> getCvtExtFieldRateMapPair(long extModelId, Map<String, String> cvtFieldToRateTypeMap, RateModel rateModel) {
        return (Map<String, Pair<Boolean, BigDecimal>>)
            ThreadCache.get("ExtFieldToRateMapPair" + extModelId + rateModel.getTag(), () -> {
            Map<String, Pair<Boolean, BigDecimal>> fieldToRateMap = new HashMap<>(cvtFieldToRateTypeMap.size());
            for (Map.Entry<String, String> entry : cvtFieldToRateTypeMap.entrySet()) {
                String field = entry.getKey();
                String rateType = entry.getValue();
                // Rate types that map to no ExchangeEnum are skipped.
                ExchangeEnum realExchange = ExchangeEnum.getExchangeEnumByIndex(rateType);
                if (realExchange == null) {
                    continue;
                }
                BigDecimal rate = ConvertUtil.getRate(rateModel, realExchange);
                // Null or zero rates are left out, so dealConvertData leaves those fields unset
                // instead of dividing by zero.
                if (rate != null && rate.compareTo(BigDecimal.ZERO) != 0) {
                    // p1 tells whether to multiply by the rate or divide by it; p2 is the rate.
                    fieldToRateMap.put(field, Pair.onePair(rateModel.isMultiply(), rate));
                }
            }
            return fieldToRateMap;
        });

    }

    /**
     * 执行一套内部交易折算扩展表
     *
     * @param srcCurrency 原币
     * @param targetCurrency 目标币
     * @param param 内部交易合并参数
     */
    public static void convertIntrMergeData(Pair<Long, String> srcCurrency, Pair<Long, String> targetCurrency, IntrMergeParam param) {
        // 判断组织期间状态，若关闭则跳过
        if (!PeriodSettingHelper.checkPeriodStatus(param.getModel().p1, param.getEntity().p2, param.getScenario().p1, param.getYear().p1,
                param.getPeriod().p1, "datastatus")) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在财年%2$s、期间%3$s的期间状态已关闭。", "ExtConvertServiceHelper_4",
                    "fi-bcm-business"), param.getEntity().p2, param.getYear().p2, param.getPeriod().p2));
        }
        // 如果当前组织流程已提交则跳过扩展汇率折算
        McStatus mcStatus = MergeStatusHelper.getMcStatusByCurrencyNumber(param.getModel().p1, param.getScenario().p1, param.getYear().p1,
                param.getPeriod().p1, param.getEntity().p1, targetCurrency.p2);
        if (mcStatus.getPcFlow().isSubmit()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%1$s在币种%2$s上的流程已提交。", "ExtConvertServiceHelper_5",
                    "fi-bcm-business"), param.getEntity().p2, targetCurrency.p2));
        }

        Pair<String, Set<String>> notCvtCurrencyNumberSetPair = ConvertServiceHelper.findSpecialRateNotCvtCurrencyNumber(param.getModel().p1,
                param.getScenario().p1, param.getYear().p1, param.getPeriod().p1, param.getEntity().p1);

        if (notCvtCurrencyNumberSetPair != null && notCvtCurrencyNumberSetPair.p2.contains(targetCurrency.p2)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("组织“%1$s”在高级汇率方案“%2$s”上配置了不执行折算币种“%3$s”。", "ExtConvertServiceHelper_6", "fi-bcm-business"),
                    param.getEntity().p2, notCvtCurrencyNumberSetPair.p1, targetCurrency.p2));
        }


        BaseData baseData = new BaseData(param.getModel().p1, param.getScenario(), param.getYear(), param.getPeriod());
        // 获取原币到目标币的汇率
        RateModel rateModel = ExchangeQueryHelper.getRateData(baseData, SimpleVo.newOne(param.getEntity().p2, param.getEntity().p1), srcCurrency.p2,
                targetCurrency.p2);
        if (rateModel == null || RateModel.EMPTY_RATE_MODEL == rateModel) {
            log.error(String.format(
                    "找不到对应的汇率，请查询“汇率管理”配置，体系：%s，情景：%s，组织编码：%s，财年：%s，期间：%s，原币：%s，目标币：%s", param.getModel().p2,
                    param.getScenario().p2, param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到对应的汇率，请查询“汇率管理”配置，组织编码：%1$s，财年：%2$s，期间：%3$s，原币：%4$s，目标币：%5$s。",
                            "ExtConvertServiceHelper_1", "fi-bcm-business"),
                    param.getEntity().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2, targetCurrency.p2));
        }
        // The template's merge node gives the extension model whose data is converted.
        DynamicObject templateInfo = IntrTemplateHelper.getTemplateInfo(param.getModel().p1, param.getTemplateId());
        String mergeExtNum = templateInfo.getString("mergenode.number");
        long mergeExtModelId = templateInfo.getLong("mergenode.id");

        // Source rows of the merge node in the source currency. When there are none, the method
        // returns without deleting existing target data.
        DynamicObjectCollection srcDyns = QueryIntrDataHelper.queryMergeData(param.getModel().p2, mergeExtNum, param.getEntity().p2,
                param.getScenario().p2, param.getYear().p2, param.getPeriod().p2, srcCurrency.p2);
        if (srcDyns == null || srcDyns.size() == 0) {
            return;
        }
        // 下面对具体字段进行折算
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        ExtendsModel extendsModel = new ExtendsModel(mergeExtModelId);
        ExtendDataModelInfo extendDataModelInfo = generateExtDataInfo(extendsModel);
        Map<String, String> cvtFieldToRateTypeMap = extendDataModelInfo.getCvtFieldToRateTypeMap();
        Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap = getCvtExtFieldRateMapPair(mergeExtModelId, cvtFieldToRateTypeMap, rateModel);
        // 自定义数字维度字段编码 -> 成员
        Map<String, String> mappedNumMap = cvtFieldToRateTypeMap.keySet().stream()
                .collect(Collectors.toMap(k -> extendDataModelInfo.getFieldMap().get(k), v -> v, (e11, e2) -> e11));
        Set<String> cvtFieldSet = cvtFieldToRateTypeMap.keySet();
        List<DynamicObject> targetDyns = new ArrayList<>(srcDyns.size());
        for (DynamicObject srcDyn : srcDyns) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_extenddata_bus");
            for (String field : fields) {
                // Columns with no numeric field get a null number, so dealConvertData copies the
                // source value as is. Numeric columns are converted with their field's rate.
                dealConvertData(param.getModelNumber(), param.getScenario().p2, targetCurrency.p2, mappedNumMap.get(field), field, cvtFieldSet,
                        cvtExtFieldRateMap, srcDyn.get(field),
                        srcDyn.getString(DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ENGLISH)), obj);
                // The currency column is overwritten with the target currency, replacing the
                // source value copied by the field loop.
                obj.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), targetCurrency.p2);
            }
            targetDyns.add(obj);

        }
        // Uses TX.required, so it joins a caller transaction if one exists. Any Throwable marks
        // rollback, is logged and is rethrown as KDBizException.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 先清空目标数据
                IntrReportHelper.deleteExtData(param.getModel().p2, param.getEntity().p2, param.getScenario().p2, param.getYear().p2,
                        param.getPeriod().p2, targetCurrency.p2, mergeExtNum);
                // 保存数据
                SaveServiceHelper.save(targetDyns.toArray(new DynamicObject[0]));
            } catch (Throwable t) {
                txHandle.markRollback();
                log.error("--内部交易合并节点折算出现问题--:\n" + ThrowableHelper.toString(t));
                throw new KDBizException(t, new ErrorCode("", ThrowableHelper.toString(t)));
            }
        }
    }

    /**
     * Writes one target column. Fields outside cvtFieldSet are copied; convertible fields are
     * converted at the rate and then scaled.
     */
    private static void dealConvertData(String cubeNumber, String sceneNumber, String targetCurrency, String fieldNum, String fieldMapping,
                                        Set<String> cvtFieldSet, Map<String, Pair<Boolean, BigDecimal>> cvtExtFieldRateMap,
                                        Object orginVal, String account, DynamicObject cvtData) {
        if (cvtFieldSet.contains(fieldNum)) {
            Pair<Boolean, BigDecimal> ratePair = cvtExtFieldRateMap.get(fieldNum);
            // A convertible field with no usable rate leaves the column at its default value.
            if (ratePair == null) {
                return;
            }
            // Null or zero source values, or a zero rate, also leave the column unset, so zero
            // amounts are not written.
            BigDecimal data = TypeConversionUtils.objToBigDecimal(orginVal);
            // 依次放入根据汇率值折算后的结果
            if (Objects.nonNull(data) && BigDecimal.ZERO.compareTo(data) != 0
                    && BigDecimal.ZERO.compareTo(ratePair.p2) != 0) {
                // The decimal scale depends on the cube, scene, target currency and account of the
                // row.
                Integer scale = ConvertUtil.getCurrencyScale(cubeNumber, sceneNumber, targetCurrency, account);
                // Division keeps 15 decimals, rounding half up. Example: 100 with a divide rate of
                // 6.5 gives 15.384615384615385 before scaling, and 100 with a multiply rate of
                // 0.14 gives 14.00.
                BigDecimal realvalue = ratePair.p1 ? data.multiply(ratePair.p2) : data.divide(ratePair.p2, 15, RoundingMode.HALF_UP);
                cvtData.set(fieldMapping, CurrencyScaleHandler.handleByScaleEnum(realvalue, scale));
            }
        } else {
            cvtData.set(fieldMapping, orginVal);
        }

    }

    /**
     * Finds the group's convertible, enabled models, using the same group-type filter as the
     * conversion lists, and drops each model's cached ExtendDataModelInfo. The ThreadCache lists
     * are not touched.
     */
    public static void clearExtGroupCache(Long groupId) {
        QFBuilder qfBuilder = new QFBuilder("extendsgroup.id", "=", groupId);
        qfBuilder.add(new QFilter("isconvert", "=", '1')); // 是否折算
        qfBuilder.add(new QFilter("enable", "=", '1')); // 是否启用
        qfBuilder.add( // 排除类型为3的扩展分组
                new QFilter("extendsgroup.grouptype", "!=", "3"));
        DynamicObjectCollection extmodels =
                QueryServiceHelper.query("bcm_extendsmodel", "id", qfBuilder.toArray());
        extmodels.forEach(s -> {
            Long extModelId = s.getLong("id");
            clearExtModelCache(extModelId);
        });
    }

    public static void clearExtModelCache(Long extModelId) {
        // Matches keys by prefix, so every common-cache entry for this model id starting with that
        // name is removed.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(PREFIX + extModelId + "ExtendDataModelInfo");
    }

    private static BizRuleExecuteService getBizRuleExecuteService(SimpleItem model, SimpleItem org, SimpleItem year, SimpleItem period, SimpleItem scene) {
        // Builds a fresh rule context for the given org; conversion callers pass the org that was
        // just converted.
        ExecuteContext exeCtx = new ExecuteContext(model, org, year, period, scene, false);
        return new BizRuleExecuteService(exeCtx);
    }


    public static boolean checkIsExistExtDimension(Long modelId) {
        // Cached per thread by model id; true when any bcm_dimension_ext row exists for the model.
        return (boolean) ThreadCache.get("checkIsExistExtDimension" + modelId, () -> {
            QFilter qFilter = new QFilter("model", "=", modelId);
            return QueryServiceHelper.exists("bcm_dimension_ext", qFilter.toArray());
        });
    }
}
