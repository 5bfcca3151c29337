/*
 * Sends one serialized ETL-task collection message with two tasks through MQConsumerFacade on the
 * etltask-collect.sql seed. It reads the recorded service calls for runningEtlTask2 and the dumped
 * bcm_etltaskrecord rows. Only task 6011 has dimension references, so only that task reaches the
 * service call, and its existing record is updated. Task 6012 gets a new record instead. A third
 * existing record shows that unrelated rows are left as they were.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class EtlTaskCollectConsumerTest {

    /**
     * Builds one task entry with the key names the message carries: task, org id and number,
     * currency id and number.
     */
    private static Map<String, Object> task(long taskId, long orgId, String orgNum, long currencyId, String currencyNum) {
        Map<String, Object> task = new HashMap<>();
        task.put("taskId", taskId);
        task.put("orgId", orgId);
        task.put("orgNum", orgNum);
        task.put("currencyId", currencyId);
        task.put("currencyNum", currencyNum);
        return task;
    }

    /**
     * Each task is run by the data platform with the period's members under its dimension references, and its
     * record keeps the run: the record of an earlier run is updated, a new one made; a task without dimension
     * references is not run and its record fails.
     */
    @Test
    public void runsEachTaskAndRecordsTheOutcome() throws Exception {
        // Maps dimension names to the reference keys task 6011 expects; task 6012 has no entry,
        // which is what keeps it from running.
        Map<String, String> dims = new HashMap<>();
        dims.put("Year", "y");
        dims.put("Period", "p");
        dims.put("Scenario", "s");
        dims.put("Currency", "c");
        dims.put("Entity", "e");
        Map<Long, Map<String, String>> task2dims = new HashMap<>();
        task2dims.put(6011L, dims);
        HashMap<String, Object> params = new HashMap<>();
        params.put("modelId", 6001L);
        params.put("scenarioId", 6002L);
        params.put("yearId", 6003L);
        params.put("periodId", 6004L);
        params.put("yearNum", "FY2024");
        params.put("periodNum", "M01");
        params.put("scenarioNum", "Actual");
        params.put("taskList", List.of(task(6011L, 6021L, "E1", 6031L, "CNY"), task(6012L, 6022L, "E2", 6032L, "USD")));
        params.put("task2refDims", task2dims);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_EtlTaskCollect);
        // The parameters travel as one serialized object under etlTaskParams rather than as
        // separate message fields.
        message.getSendMessage().put("etlTaskParams", ObjectSerialUtil.toByteSerialized(params));

        HostRun run = HostRun.of("--seed", "src/test/resources/seed/etltask-collect.sql", "--dump", "bcm_etltaskrecord",
                "mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage());
        assertEquals(run.out, 0, run.rc);
        // The result object is expected to hold a single entry, whose value must be "ack".
        assertEquals(run.out, "ack", ((JSONObject) run.value("result")).values().iterator().next());
        List<String> runs = HostRun.query("select fid, fargs from t_app_servicecall where fmethod = 'runningEtlTask2'");
        // Exactly one recorded call proves that task 6012, which has no references, was not run.
        assertEquals(runs.toString(), 1, runs.size());
        // A limit of 2 splits only at the first "|", giving the call id and the whole argument
        // text even if the arguments contain "|".
        String[] asked = runs.get(0).split("\\|", 2);
        // Comparing parsed JSON ignores key order; each reference key holds its period member, so
        // y=FY2024, p=M01, s=Actual, c=CNY and e=E1 (the task's org number).
        assertEquals(JSON.parse("[6011,{\"y\":\"FY2024\",\"p\":\"M01\",\"s\":\"Actual\",\"c\":\"CNY\",\"e\":\"E1\"},\"\"]"),
                JSON.parse(asked[1]));
        JSONObject updated = run.row("bcm_etltaskrecord", 6101);
        // Record 6101 ends with status 5, the recorded call's id as its task log, and an empty
        // message.
        assertEquals("5|" + asked[0] + "|", updated.getString("collectstatus") + "|" + updated.get("tasklog") + "|" + updated.get("msg"));
        JSONObject kept = run.row("bcm_etltaskrecord", 6102);
        assertEquals("4|2|other", kept.getString("collectstatus") + "|" + kept.get("tasklog") + "|" + kept.get("msg"));
        // The new record has no known id, so it is found by scanning for task 6012. If it is
        // missing, added stays null and the assertion below fails with a NullPointerException.
        JSONObject added = null;
        for (Object o : run.rows("bcm_etltaskrecord")) {
            JSONObject row = (JSONObject) o;
            if (row.getLongValue("task") == 6012L) {
                added = row;
            }
        }
        // The new record takes model 6001, period 6004, and the org and currency ids of task 6012,
        // with status 4, task log 0 and no message.
        assertEquals("6001|6004|6022|6032|4|0|", added.get("model") + "|" + added.get("period") + "|"
                + added.get("org") + "|" + added.get("currency") + "|" + added.get("collectstatus") + "|"
                + added.get("tasklog") + "|" + added.get("msg"));
    }
}
