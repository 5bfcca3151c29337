/*
 * Prepares the cube of model DI85, posts one integration batch to the consumer facade in the host,
 * and checks the batch record and the cube cells. seed and cells are public so that the other
 * integration tests can reuse them. Each of those tests starts from seed, which drops and rebuilds
 * the cube, so no figure from an earlier test remains, and reads its result through cells. batch
 * serializes the content and parameter maps into the message in the form the dispatcher sends.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DIIntegrationBatConsumerTest {

    static final String SEED = "src/test/resources/seed/di-integration.sql";

    /**
     * Stores the id under key+"Id" and the number under key+"Name"; for example, modelId holds
     * 85001 and modelName holds DI85.
     */
    private static void put(Map<String, Object> map, String key, long id, String number) {
        map.put(key + "Id", id);
        map.put(key + "Name", number);
    }

    /** The batch of execution 85900 for E85 in S85/FY85/M85 of scheme 85100, as the dispatcher sends it. */
    static String batch() {
        HashMap<String, Object> content = new HashMap<>();
        put(content, "model", 85001L, "DI85");
        put(content, "scheme", 85100L, "DIS85");
        put(content, "currency", 85031L, "CNY");
        put(content, "scene", 85040L, "S85");
        put(content, "fy", 85050L, "FY85");
        put(content, "period", 85060L, "M85");
        put(content, "org", 85021L, "E85");
        HashMap<String, Object> params = new HashMap<>();
        params.put("singlemetric", "amount");
        // executeId 85900 ties the batch to the execution whose status row the test reads back.
        params.put("executeId", 85900L);
        params.put("fromType", 1);
        params.put("offset", 0);
        params.put("mark", "m85");
        params.put("batchNumber", 1);
        HashMap<String, Map<String, Object>> mqMap = new HashMap<>();
        mqMap.put("contentMap", content);
        mqMap.put("paramMap", params);
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBat);
        // The nested map is serialized whole and carried under mqMap in the send message.
        message.getSendMessage().put("mqMap", ObjectSerialUtil.toByteSerialized(mqMap));
        return message.genSendMQFormatMessage();
    }

    /** Seeds the store and builds the empty cube of model DI85, as the model's creation does. */
    public static void seed() throws Exception {
        // drops the cube of an earlier run (fails when there is none)
        HostRun.of("--seed", SEED, "call", OlapServiceHelper.class.getName() + "#dropCubeSchemes", "\"DI85\"");
        // Runs in the test process and loads model 85001, which the host run above put into the
        // store along with the seed.
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(85001L, "bcm_model"));
        // The first entry of each row is the dimension, used as both its number and its name; the
        // rest are its members, so Account gets A1, A2 and A3.
        String[][] dims = {{"Entity", "E85"}, {"Currency", "CNY"}, {"Scenario", "S85"}, {"Year", "FY85"},
                {"Period", "M85"}, {"Account", "A1", "A2", "A3"}, {"Process", "IRpt"}};
        for (String[] d : dims) {
            OlapServiceHelper.batchCreateDimensionSchemes("DI85", d[0], d[0], Arrays.copyOfRange(d, 1, d.length));
        }
    }

    /** The figures of the cube DI85, by account (A1, A2, A3). */
    public static List<String> cells() throws Exception {
        // Returns only the cells that hold a value, in coordinate order, so an empty cube gives an
        // empty list.
        return HostRun.query("select val from olap_cell where cube = 'DI85' and val is not null order by coord");
    }

    /**
     * The batch thread maps the rows of the execution (1001 to A1, 2500 and 2600 in the range to A2, their sum,
     * 3100 like 3* to A3; 9999 by no rule), writes them to the cube and records the batch of five rows.
     */
    @Test
    public void batchWritesTheMappedRowsAndRecordsTheBatch() throws Exception {
        seed();
        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), batch());
        assertEquals(run.out, 0, run.rc);
        String status = "select fstatus, fdatasize, fmsg from t_di_batchstatus where fexecuteid = 85900";
        // Five rows are recorded although only three cells get figures: 2500 and 2600 fall into
        // the one A2 cell, and 9999 maps to no cell at all.
        assertEquals("[1|5|]", HostRun.query(status).toString());
        assertEquals("[100.00, 225.00, 300.00]", cells().toString());
    }
}
