/*
 * Calls generateData in the host with a parameter naming the model, template, entity, scenario,
 * year, period and currency, then reads the returned table. The column numbers are taken from
 * head, and each entry of rows becomes one summary string. The rows are sorted before the
 * comparison, so the check does not depend on the order in which the helper returns them.
 */
package kd.fi.bcm.business.innertrade.report;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class IntrMergeHelperTest {

    /**
     * Each member is given as p1, its id, and p2, its number; the entity adds p3.
     */
    static final String PARAM = "{\"model\":{\"p1\":93001,\"p2\":\"IC93\"},\"templateId\":93401,"
            + "\"entity\":{\"p1\":93101,\"p2\":\"G93\",\"p3\":\"Entity!G93\"},\"scenario\":{\"p1\":93120,\"p2\":\"S93\"},"
            + "\"year\":{\"p1\":93130,\"p2\":\"FY2026\"},\"period\":{\"p1\":93140,\"p2\":\"M01\"},\"currency\":{\"p1\":93111,\"p2\":\"CNY\"}}";

    /**
     * G93's sheet of template IT93 (intr-merge.sql): the merged model's columns, a row for each of the
     * buyer's business types with the seller's 100 spread over them, and the difference of 10.
     */
    @Test
    public void buildsTheSheetFromTheSellerAndBuyerRows() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/intr-merge.sql",
                "call", IntrMergeHelper.class.getName() + "#generateData", PARAM);
        assertEquals(run.out, 0, run.rc);
        JSONObject result = (JSONObject) run.value("result");
        assertEquals(run.out, true, result.get("success"));
        JSONObject table = result.getJSONObject("table");
        List<String> head = new ArrayList<>();
        table.getJSONArray("head").forEach(f -> head.add(((JSONObject) f).getString("number")));
        assertEquals("[Entity, InternalCompany, INTR_001, INTR_000, SAMT]", head.toString());
        List<String> rows = new ArrayList<>();
        table.getJSONArray("rows").forEach(r -> {
            // Row data is keyed by column number. Entity and InternalCompany hold objects whose p1
            // prints as the org number, for example A93, while INTR_001 and SAMT are plain values.
            JSONObject d = ((JSONObject) r).getJSONObject("data");
            // stripTrailingZeros turns 60.00 into 60, and toPlainString keeps the stripped 10 from
            // printing as 1E+1.
            rows.add(d.getJSONObject("Entity").getString("p1") + ">" + d.getJSONObject("InternalCompany").getString("p1")
                    + " " + d.getString("INTR_001") + " " + d.getBigDecimal("SAMT").stripTrailingZeros().toPlainString()
                    + (((JSONObject) r).getBooleanValue("diffRow") ? " diff" : ""));
        });
        Collections.sort(rows);
        // GOODS 60 plus SERV 30 plus the difference row of 10 make up the seller's 100.
        assertEquals("[A93>B93 DIFF 10 diff, A93>B93 GOODS 60, A93>B93 SERV 30]", rows.toString());
    }
}
