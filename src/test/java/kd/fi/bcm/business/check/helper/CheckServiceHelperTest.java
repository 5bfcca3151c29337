/*
 * Runs CheckServiceHelper.check through HostRun on seeded templates and balances, then inspects
 * the check records it writes, dumped from bcm_checkrecord. Each argument is a JSON pair of id
 * (p1) and number (p2) for task, scenario, year, period, org and currency, in check's parameter
 * order. The second test adds a seed whose catalog has no process and dumps the catalog table as
 * well.
 */
package kd.fi.bcm.business.check.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class CheckServiceHelperTest {

    /**
     * G's reconciliation by template CT1 (batch-diff.sql) on the balances of check-balances.sql: one
     * record of E1 against E2 with E1's receivable 100, E2's payable 90 and the difference of 10.
     */
    @Test
    public void reconcilesTheTwoCompaniesBalances() throws Exception {
        // The method name carries its parameter types to select the six-Pair overload; --dump
        // captures the written rows for rowsOfModel and row.
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/batch-diff.sql", "--seed", "src/test/resources/seed/check-balances.sql",
                "--dump", "bcm_checkrecord", "call", CheckServiceHelper.class.getName() + "#check(Pair,Pair,Pair,Pair,Pair,Pair)",
                "{\"p1\":97501L,\"p2\":\"TSK97501\"}", "{\"p1\":97531L,\"p2\":\"S1\"}", "{\"p1\":97541L,\"p2\":\"FY2026\"}",
                "{\"p1\":97551L,\"p2\":\"M01\"}", "{\"p1\":97520L,\"p2\":\"G\"}", "{\"p1\":97561L,\"p2\":\"CNY\"}");
        assertEquals(run.out, 0, run.rc);
        // success must be true in the returned JSON; a zero exit code alone is not enough.
        assertEquals(run.out, true, ((JSONObject) run.value("result")).get("success"));
        List<JSONObject> recs = run.rowsOfModel("bcm_checkrecord", 97501L);
        assertEquals(run.out, 1, recs.size());
        JSONObject rec = recs.get(0);
        // Org, our entity and opposite entity are joined in one string, so a mismatch shows all
        // three.
        assertEquals("97520 97522>97523", rec.getLong("entity") + " " + rec.getLong("myentity") + ">" + rec.getLong("oppositeentity"));
        assertEquals(0, BigDecimal.TEN.compareTo(rec.getBigDecimal("difference")));
        List<String> rows = new ArrayList<>();
        rec.getJSONArray("entryentity").forEach(o -> {
            JSONObject e = (JSONObject) o;
            // Each row prints as org>company debit/credit, with " diff" on the difference row;
            // stripTrailingZeros and toPlainString make 100.00 print as 100.
            rows.add(e.getLong("entryorg") + ">" + e.getLong("entrycompany") + " " + e.getBigDecimal("entrydebit").stripTrailingZeros().toPlainString()
                    + "/" + e.getBigDecimal("entrycredit").stripTrailingZeros().toPlainString() + (e.getIntValue("isdiffitem") == 1 ? " diff" : ""));
        });
        // Sorted so the comparison doesn't depend on the stored entry order; the difference row
        // sorts first because its org and company are 0.
        Collections.sort(rows);
        assertEquals("[0>0 0/10 diff, 97522>97572 100/0, 97523>97579 0/90]", rows.toString());
    }

    /** A catalog without a process gets the process member of its number, and the check goes on. */
    @Test
    public void givesTheCatalogTheProcessOfItsNumber() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/batch-diff.sql", "--seed", "src/test/resources/seed/check-balances.sql",
                "--seed", "src/test/resources/seed/check-catalog-noprocess.sql", "--dump", "bcm_checktmplcatalog,bcm_checkrecord",
                "call", CheckServiceHelper.class.getName() + "#check(Pair,Pair,Pair,Pair,Pair,Pair)",
                "{\"p1\":97501L,\"p2\":\"TSK97501\"}", "{\"p1\":97531L,\"p2\":\"S1\"}", "{\"p1\":97541L,\"p2\":\"FY2026\"}",
                "{\"p1\":97551L,\"p2\":\"M01\"}", "{\"p1\":97520L,\"p2\":\"G\"}", "{\"p1\":97561L,\"p2\":\"CNY\"}");
        // The check must have given the catalog process 97571; the record count shows the check
        // still went on.
        assertEquals(run.out, 97571L, run.row("bcm_checktmplcatalog", 97591L).getLongValue("process"));
        assertEquals(run.out, 1, run.rowsOfModel("bcm_checkrecord", 97501L).size());
    }
}
