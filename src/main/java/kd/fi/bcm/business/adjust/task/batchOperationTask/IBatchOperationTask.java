/*
 * Contract of a batch task: the caller hands over the shared log, operation type, context, ids and
 * parameters through the setters, then calls doJob once; the task reports successes and errors
 * through that log.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * One group of adjustments of a batch operation, run by {@link AdjustOperTaskSchedulePlan}: it is
 * given the operation, context, ids, parameters and the shared progress log, then does its job.
 */
public interface IBatchOperationTask {

    void setLog(AdjRecordLog log);

    void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum);

    void set_ctx(AdjustOperationContext ctx);

    void setPkIds(List<Long> pkIds);

    void setUserDefineParam(Map<String, Object> userDefineParam);

    /**
     * MixOperationTask calls every setter before this, in the order they are declared here.
     */
    void doJob();

    /** Whether the ids are always split into groups, however few they are. */
    default boolean isForceBatch() {
        return false;
    }
}
