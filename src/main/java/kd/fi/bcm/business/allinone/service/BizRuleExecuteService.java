/*
 * Runs a model's default business rules on the entity, year, period, scenario, currency and
 * process members of an execution context. Each run builds one BizRuleExecParam per org and
 * process and hands it to BizRuleExecStarter; an OrgNode, when given, replaces the context's org.
 * The template and from-report settings are written to the context and read at run time, so they
 * must be set before executeRule. Every entry point returns whether any rule ran.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.bizrule.BizRuleServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 在执行上下文（体系、情景、财年、期间、组织）上按过程、币种执行体系的默认业务规则
 */
public class BizRuleExecuteService {

    private final ExecuteContext ctx;
    private final OrgNode orgNode;

    public BizRuleExecuteService(ExecuteContext ctx) {
        // Without a node, the org comes from the context.
        this(ctx, null);
    }

    public BizRuleExecuteService(ExecuteContext ctx, OrgNode orgNode) {
        this.ctx = ctx;
        this.orgNode = orgNode;
    }

    /** The report templates the run is limited to (kept on the execution context). */
    public void setTemplateIds(List<Long> templateIds) {
        ctx.setTempids(templateIds);
    }

    /** Whether the run is asked from a report (kept on the execution context). */
    public void setFromRpt(boolean fromRpt) {
        ctx.setFromRpt(fromRpt);
    }

    public boolean executeRule(String process, String currency) {
        return executeRule(Collections.singletonList(process), currency);
    }

    public boolean executeRule(List<String> processes, String currency) {
        return executeRule(processes, currency, BizRuleExecuteTypeEnum.ALL);
    }

    /**
     * 逐个过程执行；有规则被执行时返回 true
     */
    public boolean executeRule(List<String> processes, String currency, BizRuleExecuteTypeEnum executeType) {
        SimpleItem org = ctx.getOrg();
        // The context's org id may be any Number and is narrowed to long.
        long orgId = orgNode != null ? orgNode.getId() : ((Number) org.id).longValue();
        String orgNumber = orgNode != null ? orgNode.getNumber() : org.getNumber();
        boolean executed = false;
        // Template rules are looked up only when the run comes from a report and templates are
        // listed. Otherwise every process runs all its rules of the execute type.
        List<Long> tmpRuleIds = ctx.isFromRpt() && ctx.getTempids() != null && !ctx.getTempids().isEmpty()
                ? BizRuleExecStarter.getRuleByTmp(ctx.getTempids()) : null;
        for (String process : processes) {
            BizRuleExecParam param = buildParam(orgId, orgNumber, currency, process);
            if (tmpRuleIds == null) {
                // The |= keeps running later processes after one has executed rules.
                executed |= BizRuleExecStarter.execBizRuleNew(executeType, null, null, param);
                continue;
            }
            // From a report with templates: only the process's rules allocated to those templates.
            List<Long> ids = new ArrayList<>();
            for (DynamicObject rule : BizRuleServiceHelper.getDefaultBizRules(ctx.getModel().getNumber(),
                    e -> e.add(new QFilter("bizrule.executetype", "=", executeType.getCode())),
                    new String[]{process})) {
                long id = rule.getLong("bizrule.id");
                // A default rule is kept when a template allocates it, its content is non-empty
                // and it is not listed yet. Example: rules 5, 5 and 8, with templates allowing 5,
                // give the single id 5.
                if (tmpRuleIds.contains(id) && StringUtils.isNotEmpty(rule.getString("bizrule.content")) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
            if (!ids.isEmpty()) {
                BizRuleExecStarter.execBizRule(ids, param, true, false);
                // Counts as executed once any id was sent; no result is read back from
                // execBizRule.
                executed = true;
            }
        }
        return executed;
    }

    public boolean executeRuleMultiRuleExecuteType(List<String> processes, String currency, Set<BizRuleExecuteTypeEnum> executeTypes) {
        boolean executed = false;
        // Each execute type runs all the processes, in the set's iteration order.
        for (BizRuleExecuteTypeEnum executeType : executeTypes) {
            executed |= executeRule(processes, currency, executeType);
        }
        return executed;
    }

    /**
     * 在多个组织（组织 id，组织与上级的关系成员编码）上执行
     */
    public boolean executeMultiOrgRule(List<String> processes, String currency, PairList<Long, String> orgs) {
        boolean executed = false;
        // Uses execute type ALL and the relation member code as the org number, and applies no
        // template limits.
        for (kd.fi.bcm.common.Pair<Long, String> org : orgs.toList()) {
            for (String process : processes) {
                executed |= BizRuleExecStarter.execBizRuleNew(BizRuleExecuteTypeEnum.ALL, null, null,
                        buildParam(org.p1, org.p2, currency, process));
            }
        }
        return executed;
    }

    private BizRuleExecParam buildParam(long orgId, String orgNumber, String currency, String process) {
        String modelNum = ctx.getModel().getNumber();
        BizRuleExecParam p = new BizRuleExecParam(modelNum);
        // Members are looked up by number, so the currency and process must be members of the
        // model.
        IDNumberTreeNode curNode = MemberReader.findCurrencyMemberByNum(modelNum, currency);
        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgId, orgNumber);
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, ctx.getFy().id, ctx.getFy().getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, ctx.getPeriod().id, ctx.getPeriod().getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, ctx.getScenario().id, ctx.getScenario().getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curNode.getId(), currency);
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,
                MemberReader.findMemberByNumber(modelNum, PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }
}
