/*
 * Fallback batch task for operation types with no batch support: doJob writes one error per given
 * id naming the operation, so each adjustment counts as failed in the shared log. Context and
 * parameters are ignored.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/** An operation that has no batch task: each adjustment is reported as not handled. */
public class EmptyOperationTask implements IBatchOperationTask {

    /**
     * Until setLog is called, messages land in this private log, which has no record and so is
     * never saved.
     */
    private AdjRecordLog log = new AdjRecordLog();
    private AdjustOperTypeEnum operTypeEnum;
    private List<Long> pkIds = Collections.emptyList();

    @Override
    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    @Override
    public void set_ctx(AdjustOperationContext ctx) {
        // the context is not needed: nothing is done
    }

    @Override
    public void setPkIds(List<Long> pkIds) {
        // A null id list becomes empty, so doJob then reports nothing.
        this.pkIds = pkIds == null ? Collections.emptyList() : pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        // no parameters are read
    }

    @Override
    public void doJob() {
        // Without an operation type, the message names an empty operation.
        String operation = operTypeEnum == null ? "" : operTypeEnum.getName();
        String msg = String.format(ResManager.loadKDString("批量任务不支持%s操作。", "EmptyOperationTask_0", "fi-bcm-business"), operation);
        for (Long pkId : pkIds) {
            log.addErrorMsg(pkId, msg);
        }
    }
}
