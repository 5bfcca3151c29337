/*
 * Runs the batch difference process as a background task. It deserialises checkParam and the
 * entity-to-record multimap from the params map, runs ActionCheck.executeBatchDiffProcess, and
 * forwards each progress percentage with a fixed message. The outcome goes out through
 * feedbackCustomdata with task type "2" and the display name of the diff pair. Exceptions are
 * caught, logged and reported as success false with their message, so the custom data is still
 * sent.
 */
package kd.fi.bcm.business.check.task;

import com.google.common.collect.HashMultimap;

import java.util.HashMap;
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
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class BatchDiffProcessTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BatchDiffProcessTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null) {
            // The form id is set only when an operation context exists.
            context.setFormId("bcm_checkmainpage");
        }

        String message = ResManager.loadKDString("正在批量处理中，请稍后。", "BatchDiffProcessTask_01", "fi-bcm-business", new Object[0]);

        feedbackProgress(0, message, null);

        if (this.isStop()) {
            this.stop();
        }

        Boolean success = true;
        String errorMessage = "";
        // modelId stays 0 and diffModeName stays empty when deserialisation fails before they are
        // read.
        Long modelId = 0L;
        String diffModeName = "";
        Map<String, Object> executeCheckRes = new HashMap<>(16);

        try {
            // The stop flag is checked again inside the try, just before the work starts.
            if (this.isStop()) {
                this.stop();
            }

            // 执行批量差异处理
            CheckUtil.requestContextWrapper(requestContext, params);
            CheckParam checkParam = (CheckParam) ObjectSerialUtil.deSerializedBytes((String) params.get("checkParam"));
            modelId = checkParam.getModel().p1;
            // Read before the batch runs, so the name is returned even when processing later
            // fails.
            diffModeName = CheckUtil.getDiffPairName(checkParam.getDiffPair());
            // The mulEntityMap entry must hold a serialised HashMultimap from entity pair to
            // template id and check record id pairs.
            HashMultimap<Pair<Long,String> , Pair<Long, Long>> mulMap = (HashMultimap<Pair<Long, String>, Pair<Long, Long>>) ObjectSerialUtil.deSerializedBytes((String) params.get("mulEntityMap"));
            ActionCheck actionCheck = new ActionCheck(checkParam, mulMap, i -> feedbackProgress(i, message, null));
            executeCheckRes = actionCheck.executeBatchDiffProcess();

        } catch (Exception e) {
            // A held entity lock makes executeBatchDiffProcess throw, so one busy entity fails the
            // whole batch here.
            errorMessage = e.getMessage();
            success = false;
            log.error(e);
        } finally {
            //需要增加这个以提示前端任务状态
            feedbackProgress(100, errorMessage, null);
        }
        // Sent after the finally block has reported 100 percent with errorMessage, which is empty
        // on success.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", success);
        result.put("modelId", modelId);
        result.put("taskType", "2");
        result.put("message", errorMessage);
        result.put("diffModeName", diffModeName);
        result.put("executeCheckRes", ObjectSerialUtil.toByteSerialized(executeCheckRes));
        feedbackCustomdata(result);
    }
}
