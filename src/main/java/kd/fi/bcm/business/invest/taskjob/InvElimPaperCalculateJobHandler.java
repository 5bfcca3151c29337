/*
 * A scheduled task that asks the bcm_calcnode microservice to recalculate a set of investment
 * elimination papers and reports the outcome to the scheduler. It decodes the context and paper
 * ids from string job parameters. It then sends them, with two boolean flags, to
 * InvestMsService.reCalculatePaperInvestPaperEntry and reshapes the returned map into success,
 * error, count and message entries. Custom data goes out through feedbackCustomdata, and progress
 * 100 is reported last, after success and after failure.
 */
package kd.fi.bcm.business.invest.taskjob;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * desc: 底稿重新取数定时任务
 */

public class InvElimPaperCalculateJobHandler extends AbstractTask {

    protected static final Log LOG = LogFactory.getLog(InvPaperGenerateJobHandler.class);

    /**
     * Both parameter values are strings that ObjectSerialUtil.deSerializedBytes decodes, into a
     * FixedItem and a Set of paper ids.
     */
    public static final String PARAM_FIXED_ITEM = "paperGenerateParam";//生成底稿的参数
    public static final String SHEET_LIST = "sheetList";//准备计算的底稿
    public static final String BACK = "paperCalculateBack";

    /**
     * Keys read from the service result and also used in the custom data sent back.
     */
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String DEAL_COUNT = "dealCount";
    public static final String MESSAGE = "message";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> resultMap = new HashMap<>(4);
        try {
            feedbackProgress(0, ResManager.loadKDString("开始执行任务", "InvElimPaperCalculateJobHandler_1", "fi-bcm-business", new Object[0]), null);
            FixedItem fixedItem = (FixedItem) ObjectSerialUtil.deSerializedBytes((String) map.get(PARAM_FIXED_ITEM));
            Set<Long> pkSet = (Set<Long>) ObjectSerialUtil.deSerializedBytes((String) map.get(SHEET_LIST));
            // With no paper ids there is no service call and no custom data, and the final
            // progress carries an empty map.
            if (!CollectionUtil.isEmpty(pkSet)) {
                Map<String, Object> properTies = new HashMap<>(4);
                properTies.put("model", fixedItem.getModelId());
                properTies.put("scenario", fixedItem.getScenarioId());
                properTies.put("year", fixedItem.getFyId());
                properTies.put("period", fixedItem.getPeriodId());
                properTies.put("org", fixedItem.getOrg().getId());
                properTies.put("investPaperPks", pkSet);
                // Boolean.TRUE.equals turns a missing or non-Boolean entry into false.
                properTies.put("excuteCalculate", Boolean.TRUE.equals(map.get("excuteCalculate")));
                properTies.put("excuteRule", Boolean.TRUE.equals(map.get("excuteRule")));
                Map<String, Object> result = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm_calcnode", "InvestMsService", "reCalculatePaperInvestPaperEntry",
                        new Object[]{properTies});
                // A null result still leads to a feedbackCustomdata call, but with an empty map.
                if (result != null) {
                    resultMap.put(DEAL_COUNT, pkSet.size());
                    resultMap.put(SUCCESS,result.get(SUCCESS));
                    Map<Long, String> errorMap = (Map<Long, String>) result.get(ERROR);
                    String message = (String) result.get(MESSAGE);
                    // Error texts are joined with commas and appended directly to the service
                    // message. For example, message "done" with errors "a" and "b" gives
                    // "donea,b", with the order following the error map's values.
                    String errormessage = errorMap == null ? "" : String.join(",", errorMap.values());
                    message = (message == null ? "" : message) + errormessage;
                    resultMap.put(MESSAGE, message);
                    resultMap.put(ERROR,errorMap);

                }
                this.feedbackCustomdata(resultMap);
            }
        } catch (Throwable e) {
            LOG.error(ResManager.loadKDString("底稿重新取数失败。", "InvElimPaperCalculateJobHandler_2", "fi-bcm-business", new Object[0]), e);
            // Any throwable, including decode or cast failures, is reported as success 0 and count
            // 0, with the message built from the exception.
            resultMap.put(SUCCESS, 0);
            resultMap.put(DEAL_COUNT, 0);
            resultMap.put(MESSAGE, AdjustmentServiceHelper.toString_Adj(e));
            this.feedbackCustomdata(resultMap);
        }
        feedbackProgress(100, ResManager.loadKDString("执行任务结束", "InvElimPaperCalculateJobHandler_3", "fi-bcm-business", new Object[0]), resultMap);
    }
}
