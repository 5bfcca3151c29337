/*
 * Runs a list of operation types over one set of adjustment ids. For each type it looks up the
 * batch task and drives it through the setter-then-doJob sequence. Each sub-task gets its own copy
 * of the context with its type set, but the sub-tasks share the ids, parameters and log, so the
 * successes and errors of all operations add up in one progress record.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Several operations on the same adjustments, one after the other, in the order given under the
 * parameter {@link #MIX_OPER_TYPES}; each runs with the same context, ids, parameters and log.
 */
public class MixOperationTask implements IBatchOperationTask {

    /** The parameter that lists the operations to run (a list of {@link AdjustOperTypeEnum}). */
    public static final String MIX_OPER_TYPES = "MixOperTypes";

    private AdjRecordLog log = new AdjRecordLog();
    private AdjustOperationContext ctx;
    private List<Long> pkIds = Collections.emptyList();
    private Map<String, Object> userDefineParam = Collections.emptyMap();

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        // the operations run are those of the parameter
    }

    @Override
    public void set_ctx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam == null ? Collections.emptyMap() : userDefineParam;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doJob() {
        List<AdjustOperTypeEnum> operTypes = (List<AdjustOperTypeEnum>) userDefineParam.get(MIX_OPER_TYPES);
        // Without the list nothing runs and nothing is logged.
        if (operTypes == null) {
            return;
        }
        for (AdjustOperTypeEnum operType : operTypes) {
            // A mixed type inside the list is skipped, so only plain operations run.
            if (operType == AdjustOperTypeEnum.MIX_OPERATION) {
                continue;
            }
            IBatchOperationTask task = AdjustOperTaskStrategy.getStrategy(operType);
            // Cloning keeps each sub-task's operation type out of the shared context and out of
            // the other sub-tasks.
            AdjustOperationContext taskCtx = (AdjustOperationContext) ctx.clone();
            taskCtx.setOperTypeEnum(operType);
            // Every sub-task adds to the same log, so one id handled by two operations can add two
            // successes.
            task.setLog(log);
            task.setAdjustOperTypeEnum(operType);
            task.set_ctx(taskCtx);
            task.setPkIds(pkIds);
            task.setUserDefineParam(userDefineParam);
            task.doJob();
        }
    }
}
