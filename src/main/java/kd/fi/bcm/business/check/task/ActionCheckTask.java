/*
 * Runs a full check as a background task for the entities chosen on the check page. It
 * deserialises checkParam and the entity list from the params map and runs
 * ActionCheck.executeCheck, forwarding each progress percentage. The outcome is published through
 * feedbackCustomdata. Exceptions are caught and logged and become success false with their
 * message, so the custom data is sent even when the check fails.
 */
package kd.fi.bcm.business.check.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * description: 执行调和
 */
public class ActionCheckTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ActionCheckTask.class);


    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if(context!=null){
            // The form id is set only when an operation context exists.
            context.setFormId("bcm_checkmainpage");
        }
        String message = ResManager.loadKDString("正在对账中，请稍后。", "ActionCheckTask_01", "fi-bcm-business", new Object[0]);
        feedbackProgress(0, message, null);
        if (isStop()) {
            stop();
        }
        Boolean success = true ;
        String errorMessage = "";
        // Stays 0 when deserialisation fails before the model is read.
        Long modelId = 0L;
        Map<String, Object> executeCheckRes = new HashMap<>(16);
        try {
            // The stop flag is checked again inside the try, just before the work starts.
            if (isStop()) {
                stop();
            }
            CheckUtil.requestContextWrapper(requestContext, params);
            CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
            modelId = checkParam.getModel().p1;
            List<Tuple<Long, String, String>> entities = (List<Tuple<Long, String, String>>) ObjectSerialUtil.deSerializedBytes((String) params.get("entities"));
            // Each percentage from ActionCheck is reported with the same running message.
            ActionCheck actionCheck = new ActionCheck(checkParam, entities, i -> feedbackProgress(i, message, null));
            executeCheckRes = actionCheck.executeCheck();
        } catch (Exception e) {
            // A busy entity lock makes executeCheck throw KDBizException, which lands here, and
            // its message becomes the task message.
            errorMessage = e.getMessage();
            success = false;
            log.error(e);
        } finally {
            //需要增加这个以提示前端任务状态
            feedbackProgress(100, errorMessage, null);
        }
        // Built after the finally block's 100 percent report, which carries errorMessage, empty on
        // success. permInfo and taskType are copied through from params, and the check result is
        // sent serialised.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("modelId", modelId);
        result.put("message", errorMessage);
        result.put("permInfo", params.get("permInfo"));
        result.put("taskType", params.get("taskType"));
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }
}
