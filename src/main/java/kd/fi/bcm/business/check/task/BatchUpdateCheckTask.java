/*
 * Runs a batch update of check reports as a background task. It deserialises checkParam and the
 * set of update requests from the params map, runs ActionCheck.executeUpdateCheck with a progress
 * callback, and publishes the outcome with task type "3" through feedbackCustomdata. Exceptions
 * are caught and logged and turn success to false. Per-entity lock and update failures arrive
 * inside executeCheckRes under errorInfo, not as exceptions.
 */
package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.model.CheckUpdateParam;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BatchUpdateCheckTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BatchUpdateCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null) {
            context.setFormId("bcm_checkmainpage");
        }

        // Reuses the batch difference progress text and its resource key.
        String message = ResManager.loadKDString("正在批量处理中，请稍后。", "BatchDiffProcessTask_01", "fi-bcm-business", new Object[0]);

        feedbackProgress(0, message, null);

        if (this.isStop()) {
            this.stop();
        }

        Boolean success = true;
        String errorMessage = "";
        Long modelId = 0L;
        String diffModeName = "";
        Map<String, Object> executeCheckRes = new HashMap<>(16);

        try {
            // The stop flag is checked again inside the try, just before the work starts.
            if (this.isStop()) {
                this.stop();
            }

            // 执行批量更新对账
            CheckUtil.requestContextWrapper(requestContext, params);
            CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
            modelId = checkParam.getModel().p1;
            // The updateParams entry must hold a serialised set of CheckUpdateParam.
            Set<CheckUpdateParam> updateParams = (Set<CheckUpdateParam>) ObjectSerialUtil.deSerializedBytes((String) params.get("updateParams"));
            ActionCheck actionCheck = new ActionCheck(checkParam, updateParams, i -> feedbackProgress(i, message, null));
            executeCheckRes = actionCheck.executeUpdateCheck();

        } catch (Exception e) {
            // Busy entity locks do not reach this handler, because executeUpdateCheck records them
            // under errorInfo and moves on.
            errorMessage = e.getMessage();
            success = false;
            log.error(e);
        } finally {
            //需要增加这个以提示前端任务状态
            feedbackProgress(100, errorMessage, null);
        }
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("modelId", modelId);
        result.put("taskType", "3");
        // The message field is copied from params, not from errorMessage, so a caught exception's
        // text reaches the caller only through the final progress report.
        result.put("message", params.get("message"));
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }
}
