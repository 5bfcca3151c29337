/*
 * Runs the business rules allocated to a paper template for one set of dimension members and
 * reports the outcome in a ResultBox. execBizRule picks the trigger method from the run type and
 * loads the rules allocated to the template for the chosen process. It asks getExecParams for a
 * single execution parameter built from the dimension map, then hands the parameters and rules to
 * doExecBizRule. That method creates execution records, calls the OLAP engine, and fills each
 * record's status, reason and times from the engine result and per-rule values in ThreadCache
 * before saving them. At each stage an empty outcome becomes a localized message in the box
 * instead of data.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.innertrade.report.IntrBizRuleHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.common.enums.BizRuleDebugLogInfoEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecMethodEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.BizRuleDebugLogInfo;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 * 表样规则工具类
 * PaperTemplateRuleHelper
 */
public class PaperTemplateRuleHelper {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, IntrBizRuleHelper.class);

    /**
     * 执行表样规则
     */
    public static ResultBox execBizRule(Long modelId,
                                        Long templateId,
                                        Map<String, Long> dimValueMap,
                                        PaperTemplateRuleTypeEnum ruleExecType,
                                        BizRuleExecuteTypeEnum ruleType,
                                        Consumer<BizRuleExecParam> paramConsumer) {

        // The box ends up holding either a message or, on success, the saved execution records as
        // its data.
        ResultBox resultBox = ResultBox.of();
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(modelId, templateId);
        BizRuleExecMethodEnum execMethodEnum;
        // Manual runs select rules bound to the execute button. Any other run type, including
        // null, selects rules bound to opening the template.
        if (PaperTemplateRuleTypeEnum.MANUAL == ruleExecType) {
            execMethodEnum = BizRuleExecMethodEnum.EXEC_BUTTON;
        } else {
            execMethodEnum = BizRuleExecMethodEnum.TEMP_OPEN;
        }
        // 获取表样分配的规则信息
        List<DynamicObject> allocatedRules = BizRuleServiceHelper.getAmountedBizRules(modelId, templateId, BizRuleExecuteTypeEnum.INTR_ONLY, execMethodEnum, dimValueMap.get(PresetConstant.PROCESS_DIM));

        // The list checked here was queried with INTR_ONLY and the process member from
        // dimValueMap; the ruleType argument only reaches the parameter built below.
        if (CollectionUtils.isNotEmpty(allocatedRules)) {
            // 获取参数
            List<BizRuleExecParam> paramList = getExecParams(modelId, template, dimValueMap, allocatedRules, ruleType, paramConsumer);
            if (CollectionUtils.isEmpty(paramList)) {
                // The process member is resolved again here only so the message can name it.
                IDNumberTreeNode processNode = MemberReader.findProcessMemberById(MemberReader.findModelNumberById(modelId), dimValueMap.get(PresetConstant.PROCESS_DIM));
                logger.info(String.format("模板%s在过程%s上没有可调用的规则。", template.getString("number"), processNode.getNumber()));
                resultBox.add(String.format(ResManager.loadKDString("当前模板在过程%s上没有可调用的规则，请检查相关配置。", "PaperTemplateRuleHelper_1", "fi-bcm-business", new Object[0]), processNode.getNumber()));
            } else {
                //执行
                Object[] result = doExecBizRule(modelId, paramList, allocatedRules);
                // The result is the array of execution records, so zero length means no record was
                // created for the rules passed in.
                if (result.length == 0) {
                    logger.info(String.format("模板%s没有可调用的规则。", template.getString("number")));
                    resultBox.add(ResManager.loadKDString("当前模板没有可调用的规则，请检查相关配置。", "PaperTemplateRuleHelper_2", "fi-bcm-business", new Object[0]));
                } else {
                    resultBox.setData(result);
                }
            }
        } else {
            logger.info(String.format("模板%s分配规则为空。", template.getString("number")));
            resultBox.add(ResManager.loadKDString("当前模板分配规则为空，请检查相关配置。", "PaperTemplateRuleHelper_3", "fi-bcm-business", new Object[0]));
        }

        return resultBox;
    }

    /**
     * 调用引擎从而调用计算脚本
     */
    private static Object[] doExecBizRule(Long modelId,
                                          List<BizRuleExecParam> params,
                                          List<DynamicObject> rules) {

        // Only the first parameter is used to create records and to read the model number;
        // getExecParams supplies a list of exactly one.
        BizRuleExecParam param = params.get(0);
        // 需要执行的规则
        List<Long> bizRuleIds = new ArrayList<>(10);
        // This uses the same non-empty-content filter as getExecParams, so the records match the
        // rules actually sent to the engine.
        for (DynamicObject ruleDyn : rules) {
            String content = ruleDyn.getString("entryentity.bizrule.content");
            if (StringUtils.isNotEmpty(content)) {
                bizRuleIds.add(ruleDyn.getLong("entryentity.bizrule.id"));
            }
        }
        // Records are created before the engine runs so that each one carries a bizrule id to
        // match against the engine result afterwards.
        DynamicObject[] records = BizRuleExecStarter.createExecRecord(bizRuleIds, param, modelId);

        // 调计算引擎
        Map<Long, String> result = OlapServiceHelper.excuteScript4ReportParams(params.get(0).getModelNum(), params, ApplicationTypeEnum.CM);

        // 更新执行记录
        for (DynamicObject record : records) {
            // The engine result maps rule id to a failure reason. A missing or empty entry counts
            // as success.
            long bizRuleId = record.getLong("bizrule");
            // Debug entries are read from ThreadCache under the rule id as a string. Only
            // LOG-level entries are kept and joined with commas, so two entries "a" and "b" give
            // "a,b".
            List<BizRuleDebugLogInfo> infolist = (List<BizRuleDebugLogInfo>) ThreadCache.get(String.valueOf(bizRuleId));
            String executeInfoMsg = "";
            if (CollectionUtils.isNotEmpty(infolist)) {
                executeInfoMsg = infolist.stream().filter(log -> log.getLevel() == BizRuleDebugLogInfoEnum.LOG).map(BizRuleDebugLogInfo::getInfo).collect(Collectors.joining(","));
            }
            String reason = result.get(bizRuleId);
            // On failure the stored reason is the engine message, a line separator, then the
            // joined log text.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason + System.lineSeparator() + executeInfoMsg);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", executeInfoMsg);
            }
            // The start time is copied only when the run cached one; otherwise the record's
            // starttime is left unchanged.
            if (ThreadCache.get(bizRuleId + "startTime") != null) {
                record.set("starttime", ThreadCache.get(bizRuleId + "startTime"));
            }
            // Without a cached end time the current time in milliseconds is used, so every record
            // gets an end time.
            if (ThreadCache.get(bizRuleId + "endTime") != null) {
                record.set("endtime", ThreadCache.get(bizRuleId + "endTime"));
            } else {
                record.set("endtime", System.currentTimeMillis());
            }
        }
        // All updated records are saved in a single call and then returned to the caller as the
        // result data.
        SaveServiceHelper.update(records);
        return records;
    }

    /**
     * Builds the execution parameter from rules with non-empty script content and the members
     * resolved from dimValueMap's entity, scene, year, period, currency and process ids. The
     * template number and id are also recorded.
     */
    public static List<BizRuleExecParam> getExecParams(Long modelId,
                                                       DynamicObject template,
                                                       Map<String, Long> dimValueMap,
                                                       List<DynamicObject> rules,
                                                       BizRuleExecuteTypeEnum ruleType,
                                                       Consumer<BizRuleExecParam> paramConsumer) {

        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(modelNum, dimValueMap.get(PresetConstant.PROCESS_DIM));
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(10);
        for (DynamicObject ruleDyn : rules) {
            String content = ruleDyn.getString("entryentity.bizrule.content");
            if (StringUtils.isNotEmpty(content)) {
                bizRuleList.add(Pair.onePair(ruleDyn.getLong("entryentity.bizrule.id"), content));
            }
        }
        BizRuleExecParam param = new BizRuleExecParam(modelNum);

        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNum, dimValueMap.get(PresetConstant.ENTITY_DIM));
        IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelNum, dimValueMap.get(PresetConstant.SCENE_DIM));
        IDNumberTreeNode yearMember = MemberReader.findFyMemberById(modelNum, dimValueMap.get(PresetConstant.FY_DIM));
        IDNumberTreeNode periodMember = MemberReader.findPeriodMemberById(modelNum, dimValueMap.get(PresetConstant.PERIOD_DIM));
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberById(modelNum, dimValueMap.get(PresetConstant.CURRENCY_DIM));
        // The EC and DC currency members are replaced by the entity's own currency. For example,
        // EC for an entity whose currency number is CNY resolves to the CNY member.
        if (CurrencyEnum.EC.getNumber().equals(currencyNode.getNumber()) || CurrencyEnum.DC.getNumber().equals(currencyNode.getNumber())) {
            currencyNode = MemberReader.findCurrencyMemberByNum(modelNum, orgNode.getCurrency());
        }

        param.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgNode.getId(), orgNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, sceneMember.getId(), sceneMember.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, yearMember.getId(), yearMember.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, periodMember.getId(), periodMember.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, currencyNode.getId(), currencyNode.getNumber());
        param.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, processNode.getId(), processNode.getNumber());
        param.setBizRuleList(bizRuleList);
        param.setExecuteType(ruleType);

        param.setPaperTemplateNumber(template.getString("number"));
        param.setPaperTemplateId(template.getLong("id"));

        // The consumer runs after every field is set, so it can add to or override anything above.
        if (paramConsumer != null) {
            paramConsumer.accept(param);
        }

        // The result is always a one-element list, which is why the caller's empty check and
        // doExecBizRule's first-element read line up.
        return Lists.newArrayList(param);
    }

}
