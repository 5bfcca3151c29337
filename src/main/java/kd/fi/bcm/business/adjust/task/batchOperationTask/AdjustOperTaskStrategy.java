/*
 * Maps each adjustment operation type to a new batch task instance. Every call, and so every group
 * the scheduler runs, gets its own task with its own state. Period and year continue share one
 * task type, and unlisted types fall back to an empty task.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

public class AdjustOperTaskStrategy {

    public static IBatchOperationTask getStrategy(AdjustOperTypeEnum operatorType) {
        switch (operatorType) {
            //拆分
            case SHAREOPERATION:
                return new SpiltShareOperationTask();
            // 改变调整日志类型
            case CHANGE_JOURNALTYPE_OPERATION:
                return new ChangeJournalTypeOperationTask();
            // 滚动
            case PERIODCONTINUEOPERATION:
                // 年滚动
            case YEARCONTINUEOPERATION:
                return new ContinueOperationTask();
            case MIX_OPERATION:
                return new MixOperationTask();
            case SAVEOPERATION:
                // 保存
                return new SaveOperationTask();
            case DELETE_LINK_OPERATION:
                return new BatchDeleteLinkAdjustOperationTask();
            case CREATE_LINKAGE_OPERATION:
                return new LinkCreateOperationTask();
            default:
                return new EmptyOperationTask();
        }
    }

    public static boolean isForceBatch(AdjustOperTypeEnum operatorType) {
        // Builds a throwaway task only to ask whether its type forces batching.
        return getStrategy(operatorType).isForceBatch();
    }

}
