/*
 * Calls convertNumMapForDynamic through the host with context ids for model, scenario, year and
 * period, and with one API head of member numbers carrying two entries. parse varies only the
 * second entry's amount fields, so one template yields both the accepted case and the refused
 * case.
 */
package kd.fi.bcm.business.adjust.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.HostRun;

/** Adjustments read from the API's rows of member numbers, on model 52001 (seed adjust-currency.sql). */
public class AdjustDynParserForAPITest {

    static final String CTX = "{\"model\":52001L,\"scenario\":52101L,\"year\":52111L,\"period\":52121L}";

    static HostRun parse(String credit) throws Exception {
        // The head is IN-1 in process ERAdj with entity id 52133 and its common members. Its
        // entries are D52 on AR with debit 120, and D52 on AP with the given amount fields.
        String rows = "[{\"name\":\"in1\",\"number\":\"IN-1\",\"process\":\"ERAdj\",\"entity\":52133L,\"commembentry\":["
                + "{\"dimensionnum\":\"Scenario\",\"membnum\":\"S52\",\"seq\":0},{\"dimensionnum\":\"Year\",\"membnum\":\"FY2026\",\"seq\":1},"
                + "{\"dimensionnum\":\"Period\",\"membnum\":\"M01\",\"seq\":2},{\"dimensionnum\":\"Process\",\"membnum\":\"ERAdj\",\"seq\":3}],"
                + "\"adjustdatas\":[{\"entity\":\"D52\",\"account\":\"AR\",\"currency\":\"CNY\",\"audittrail\":\"EJE\",\"changetype\":\"CT0\",\"groupnum\":\"1\",\"debit\":120},"
                + "{\"entity\":\"D52\",\"account\":\"AP\",\"currency\":\"CNY\",\"audittrail\":\"EJE\",\"changetype\":\"CT0\",\"groupnum\":\"1\"," + credit + "}]}]";
        return HostRun.of("--seed", "src/test/resources/seed/adjust-currency.sql", "call",
                AdjustDynParserForAPI.class.getName() + "#convertNumMapForDynamic", CTX, rows);
    }

    /** Member numbers become ids and each row's amount is its debit less its credit; a row with neither is refused. */
    @Test
    public void rowsOfMemberNumbersBecomeAnAdjustmentWithItsEntries() throws Exception {
        JSONObject result = (JSONObject) parse("\"credit\":120.5").value("result");
        JSONObject head = result.getJSONArray("p1").getJSONObject(0);
        assertEquals("IN-1|ERAdj|52133", head.getString("number") + "|" + head.getString("process") + "|" + head.getLong("entity"));
        List<String> rows = new ArrayList<>();
        // p2 is an object keyed per head; with a single head, its only value is the array of
        // entries.
        for (Object o : (JSONArray) result.getJSONObject("p2").values().iterator().next()) {
            JSONObject e = (JSONObject) o;
            rows.add(e.getString("olaporg") + "|" + e.getLong("account") + "|" + e.getLong("currency") + "|" + e.getLong("process") + "|" + e.getBigDecimal("summoney"));
        }
        // Amounts are debit less credit: 120 - 0 = 120 and 0 - 120.5 = -120.5. Account, currency
        // and process become ids, while olaporg stays D52.
        assertEquals("[D52|52151|52141|52181|120, D52|52152|52141|52181|-120.5]", rows.toString());
        // Zero on both sides makes the call fail with exit code 1 and the printed refusal.
        HostRun refused = parse("\"debit\":0,\"credit\":0");
        assertEquals(1, refused.rc);
        assertTrue(refused.out, refused.out.contains("借贷方金额填写错误"));
    }
}
