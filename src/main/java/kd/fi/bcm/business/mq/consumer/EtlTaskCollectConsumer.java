/*
 * Runs a batch of ETL tasks for one model, scenario, year and period and records each outcome in
 * bcm_etltaskrecord. onMessage deserializes the etlTaskParams map from the message and loads the
 * existing records for the listed tasks in one query. It then calls runEtlTask for each task in
 * order and either updates the matching record or builds a new one. All records are saved together
 * at the end. Every failure is logged and swallowed, so nothing is thrown to the MQ layer.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class EtlTaskCollectConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(EtlTaskCollectConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> messageBody;
        Map<String, Object> etlTaskParams;
        try {
            messageBody = message.getSendMessage();
            String etlTaskParamsStr = (String) messageBody.get("etlTaskParams");
            // A missing or undeserializable etlTaskParams value is logged, and the method returns
            // without running any task.
            if (etlTaskParamsStr == null) {
                LOG.error("EtlTaskCollectConsumer: etlTaskParams is null, messageId=" + messageId);
                return;
            }
            etlTaskParams = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(etlTaskParamsStr);
            if (etlTaskParams == null) {
                LOG.error("EtlTaskCollectConsumer: deserialize etlTaskParams failed, messageId=" + messageId);
                return;
            }
        } catch (Exception e) {
            LOG.error("EtlTaskCollectConsumer: parse message failed, messageId=" + messageId, e);
            return;
        }

        // Values are cast straight from the map, so the producer must store ids as Long and
        // numbers as String. task2refDims maps a task id to a map from dimension name to that
        // task's ETL parameter name.
        Long modelId = (Long) etlTaskParams.get("modelId");
        Long scenarioId = (Long) etlTaskParams.get("scenarioId");
        Long yearId = (Long) etlTaskParams.get("yearId");
        Long periodId = (Long) etlTaskParams.get("periodId");
        String yearNum = (String) etlTaskParams.get("yearNum");
        String periodNum = (String) etlTaskParams.get("periodNum");
        String scenarioNum = (String) etlTaskParams.get("scenarioNum");
        List<Map<String, Object>> taskList = (List<Map<String, Object>>) etlTaskParams.get("taskList");
        Map<Long, Map<String, String>> task2dims = (Map<Long, Map<String, String>>) etlTaskParams.get("task2refDims");

        // An empty task list returns before the start log, so neither the start line nor the done
        // line is written.
        if (taskList == null || taskList.isEmpty()) {
            return;
        }

        LOG.info(String.format("EtlTaskCollectConsumer start, messageId=%s, taskCount=%d", messageId, taskList.size()));

        try {
            // 1. Collect task, org and currency ids
            List<Long> taskIds = new ArrayList<>(taskList.size());
            List<Long> orgIds = new ArrayList<>(taskList.size());
            List<Long> currencyIds = new ArrayList<>(taskList.size());
            for (Map<String, Object> taskParam : taskList) {
                taskIds.add((Long) taskParam.get("taskId"));
                orgIds.add((Long) taskParam.get("orgId"));
                currencyIds.add((Long) taskParam.get("currencyId"));
            }

            // 2. Batch load existing records
            QFilter existQf = new QFilter("model", "=", modelId)
                    .and("scenario", "=", scenarioId)
                    .and("fy", "=", yearId)
                    .and("period", "=", periodId)
                    .and("task", "in", taskIds)
                    .and("org", "in", orgIds)
                    .and("currency", "in", currencyIds);
            // The three in-filters are independent, so the query can return records for task, org
            // and currency combinations that are not in the list; only records matching a listed
            // triple are picked out of the map.
            DynamicObject[] existingRecords = BusinessDataServiceHelper.load("bcm_etltaskrecord",
                    "id,msg,task,org,currency,tasklog,collectstatus,modifier,optime,endtime",
                    existQf.toArray());
            Map<String, DynamicObject> existingRecordMap = new HashMap<>(existingRecords.length);
            for (DynamicObject rec : existingRecords) {
                // The key has the form taskId_orgId_currencyId, so ids 11, 22 and 33 give
                // "11_22_33", and the lookup in the loop must build it the same way. When two
                // records share a key, the last one loaded wins.
                existingRecordMap.put(rec.getLong("task.id") + "_" + rec.getLong("org.id")
                        + "_" + rec.getLong("currency.id"), rec);
            }

            // 3. Sequentially run ETL tasks and collect results
            Long currUserId = RequestContext.get().getCurrUserId();
            List<DynamicObject> logs = new ArrayList<>(taskList.size());

            for (Map<String, Object> taskParam : taskList) {
                Long taskId = (Long) taskParam.get("taskId");
                Long orgId = (Long) taskParam.get("orgId");
                Long currencyId = (Long) taskParam.get("currencyId");
                String orgNum = (String) taskParam.get("orgNum");
                String currencyNum = (String) taskParam.get("currencyNum");

                // A runningId of 0 means no run id came back and ends as FAIL. msg starts as a
                // single space and is replaced only when the service reports failure or throws.
                long runningId = 0;
                String msg = " ";

                try {
                    // task2dims.get(taskId) is evaluated inside this try, so a null task2dims map
                    // is caught below and recorded as a failure for this task instead of ending
                    // the batch.
                    EPDMDataResponse<Object> response = runEtlTask(taskId, yearNum, periodNum, scenarioNum,
                            currencyNum, orgNum, task2dims.get(taskId));

                    if (response != null) {
                        if (response.isSuccess()) {
                            Object data = response.getData();
                            // A successful response counts only if its data is a Long; any other
                            // type leaves runningId at 0, so the status is FAIL with the blank
                            // message.
                            if (data instanceof Long) {
                                runningId = (Long) data;
                            }
                        } else {
                            String responseMessage = response.getMessage();
                            if (responseMessage != null) {
                                // Messages longer than 2000 characters are cut to their first
                                // 1990, so a 2500-character message keeps 1990.
                                msg = responseMessage.length() > 2000 ? responseMessage.substring(0, 1990) : responseMessage;
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("EtlTaskCollectConsumer runEtlTask error, taskId=" + taskId, e);
                    msg = String.format(ResManager.loadKDString("执行异常: %s", "EtlTaskCollectConsumer_1", "fi-bcm-business", new Object[0]),
                            e.getMessage());
                    if (msg.length() > 2000) {
                        msg = msg.substring(0, 1990);
                    }
                }

                // Build or update record
                String recordKey = taskId + "_" + orgId + "_" + currencyId;
                DynamicObject existingRec = existingRecordMap.get(recordKey);
                // The status is COMPLETE for any non-zero runningId and FAIL otherwise, stored as
                // the string form of the enum value.
                String status = String.valueOf(runningId != 0 ? CollectStatusEnum.COMPLETE.getValue() : CollectStatusEnum.FAIL.getValue());

                if (existingRec != null) {
                    // Reusing the loaded record keeps one row per task, org and currency for the
                    // period, and endtime is reset to null on every rerun.
                    existingRec.set("tasklog", runningId);
                    existingRec.set("collectstatus", status);
                    existingRec.set("modifier", currUserId);
                    existingRec.set("optime", new Date());
                    existingRec.set("endtime", null);
                    existingRec.set("msg", msg);
                    logs.add(existingRec);
                } else {
                    DynamicObject newRec = BusinessDataServiceHelper.newDynamicObject("bcm_etltaskrecord");
                    newRec.set("model", modelId);
                    newRec.set("task", taskId);
                    newRec.set("org", orgId);
                    newRec.set("scenario", scenarioId);
                    newRec.set("fy", yearId);
                    newRec.set("period", periodId);
                    newRec.set("currency", currencyId);
                    newRec.set("tasklog", runningId);
                    newRec.set("collectstatus", status);
                    newRec.set("msg", msg);
                    newRec.set("optime", new Date());
                    logs.add(newRec);
                }
            }

            // 4. Save all records
            if (!logs.isEmpty()) {
                // Everything is saved once at the end, so a failure before this point loses the
                // outcome of every task already invoked.
                OperateOption op = OperateOption.create();
                op.setVariableValue("updateModifyDate", "false");
                SaveServiceHelper.save(logs.toArray(new DynamicObject[0]), op);
            }

        } catch (Exception e) {
            // Errors here are only logged, and the done line below is still written after a
            // failure.
            LOG.error(String.format("EtlTaskCollectConsumer error, messageId=%s", messageId), e);
        }

        LOG.info(String.format("EtlTaskCollectConsumer done, messageId=%s", messageId));
    }

    /**
     * Builds the parameter map by looking up the ETL parameter name for Year, Period, Scenario,
     * Currency and Entity in ref2dims and pairing each with the matching number. It then calls
     * runningEtlTask2 on the epdm EtlTaskMsService with the task id, that map and an empty string.
     */
    private EPDMDataResponse<Object> runEtlTask(Long taskId, String yearNum, String periodNum,
                                                String scenarioNum, String currencyNum, String orgNum,
                                                Map<String, String> ref2dims) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put(ref2dims.get("Year"), yearNum);
            params.put(ref2dims.get("Period"), periodNum);
            params.put(ref2dims.get("Scenario"), scenarioNum);
            params.put(ref2dims.get("Currency"), currencyNum);
            params.put(ref2dims.get("Entity"), orgNum);

            return (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService(
                    "epm", "epdm", "EtlTaskMsService", "runningEtlTask2", new Object[]{taskId, params, ""});
        } catch (Exception e) {
            // Any error, including a null ref2dims, is logged and returned as a null response,
            // which onMessage records as FAIL with the blank default message.
            LOG.error("runEtlTask error, taskId=" + taskId, e);
            return null;
        }
    }
}
