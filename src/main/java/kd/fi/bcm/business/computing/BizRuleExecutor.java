/*
 * Runs a chosen set of business rules once and records the outcome on their run records. run
 * collects each rule's script, using the debug script in debug mode, and hands the scripts to the
 * OLAP script service through the shared execution parameter. It then marks every record as
 * succeeded or failed with the reason returned for its rule, stamps an end time and saves all
 * records together.
 */
package kd.fi.bcm.business.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BRExecStatusEnum;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;

/**
 * 手动触发的业务规则执行：运行规则脚本（调试模式用 debug 脚本），把结果写回各规则的运行记录
 */
public class BizRuleExecutor implements Runnable {

    private final DynamicObject[] rules;
    private final DynamicObject[] records;
    private final BizRuleExecParam param;
    private final boolean isDebug;

    public BizRuleExecutor(DynamicObject[] rules, DynamicObject[] records, BizRuleExecParam param, boolean isDebug) {
        this.rules = rules;
        this.records = records;
        this.param = param;
        this.isDebug = isDebug;
    }

    @Override
    public void run() {
        List<Pair<Long, String>> bizRuleList = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            String script = rule.getString(isDebug ? "debug" : "content");
            // Rules with an empty script are left out of the run. Their records still get a status
            // below, and because no reason comes back for them they are marked succeeded.
            if (StringUtils.isNotEmpty(script)) {
                bizRuleList.add(Pair.onePair(rule.getLong("id"), script));
            }
        }
        // The caller's param object is changed here: its rule list is replaced by the one just
        // built.
        param.setBizRuleList(bizRuleList);
        Map<Long, String> result;
        try {
            result = OlapServiceHelper.excuteScript4ReportParams(param.getModelNum(), Collections.singletonList(param), ApplicationTypeEnum.CM);
        } catch (Exception e) {
            for (DynamicObject record : records) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", e.getMessage());
                record.set("endtime", System.currentTimeMillis());
            }
            SaveServiceHelper.save(records);
            return;
        }
        for (DynamicObject record : records) {
            // Results are keyed by rule id, and each record finds its rule through its bizrule
            // field; an absent or empty reason counts as success.
            String reason = result.get(record.getLong("bizrule"));
            if (StringUtils.isNotEmpty(reason)) {
                record.set("execstatus", BRExecStatusEnum.FAILED.getIndex());
                record.set("reason", reason);
            } else {
                record.set("execstatus", BRExecStatusEnum.SUCCESS.getIndex());
                record.set("reason", "");
            }
            record.set("endtime", System.currentTimeMillis());
        }
        SaveServiceHelper.save(records);
    }
}
