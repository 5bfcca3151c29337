/*
 * Checks AdjustQueryServiceHelper lookups. These cover finding adjustment ids and org numbers by
 * the org their entries are stored under, exporting a group's adjustments per period, and
 * resolving continue-setting org replacements. Simple lookups go through a host call whose JSON
 * result is compared as text. Export and continue run in process after seeding, and export needs a
 * RequestContext.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.adjust.model.param.ContinueParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustParam;
import kd.fi.bcm.business.adjust.model.export.QueryAdjustResult;
import kd.fi.bcm.business.adjust.model.export.QueryOrgRange;

public class AdjustQueryServiceHelperTest {

    static final String SEED = "src/test/resources/seed/adjust-model.sql";
    static final String Q = AdjustQueryServiceHelper.class.getName() + "#";

    /**
     * Every call reseeds adjust-model.sql and passes model, scenario, year, period, the org id
     * array and an empty trailing array; the result is returned in its compact JSON form.
     */
    static String query(String method, String orgs) throws Exception {
        return HostRun.of("--seed", SEED, "call", Q + method, "50001", "50101", "50111", "50121", orgs, "[]")
                .value("result").toString();
    }

    /** Adjustments are found by the org their entries are stored under; an empty org set finds none. */
    @Test
    public void adjustmentsAreFoundByTheirEntriesOrg() throws Exception {
        assertEquals("[50201]", query("queryAdjustIds", "[50132]"));
        // Org 50131 holds entries of two heads, and both are returned.
        assertEquals("[50203,50204]", query("queryAdjustIds", "[50131]"));
        // An empty org array yields an empty result rather than every adjustment.
        assertEquals("[]", query("queryAdjustIds", "[]"));
        // The fast variant returns the org numbers that have adjustments, not ids.
        assertEquals("[\"ADJC\"]", query("queryAdjustExistOrgSetFast", "[50132]"));
    }

    /** Export of a group with all its orgs below (range 50) or all its detail orgs (90): each period's adjustments with their entries. */
    @Test
    public void exportOfAGroupFindsTheAdjustmentsOfItsOrgs() throws Exception {
        // The called method only loads the multi-currency seed.
        HostRun.of("--seed", "src/test/resources/seed/adjust-currency.sql", "call",
                "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "52001");
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        // Range 50 (all orgs below) and range 90 (all detail orgs) must give the same result for
        // group 52131.
        for (int range : new int[]{50, 90}) {
            QueryAdjustParam param = new QueryAdjustParam(52001L, 52101L);
            param.addFyPeriodPair(52111L, 52121L);
            param.addFyPeriodPair(52111L, 52122L);
            QueryOrgRange orgs = new QueryOrgRange(false);
            orgs.addRangeItem(52131L, range);
            param.setOrgRange(orgs);
            param.getHeadFields().add("number");
            param.getEntryFields().add("debit");
            QueryAdjustResult result = AdjustQueryServiceHelper.queryDataForExport(param);
            assertEquals("{}", result.getErrorLogs().toString());
            // The pk set is copied into a TreeSet because its own order is not fixed; keys join
            // the year and period numbers.
            assertEquals("[52201, 52203, 52204]", new TreeSet<>(result.getAdjustPkSet("FY2026_M01")).toString());
            // Only 52202 belongs to M02, so the second period pair is exported separately from
            // M01.
            assertEquals("[52202]", result.getAdjustPkSet("FY2026_M02").toString());
            List<String> entries = new ArrayList<>();
            // Each entry row is read by the account number and the debit field added to the entry
            // fields.
            result.getEntryDataSet("FY2026_M02").forEachRemaining(row -> entries.add(row.getString("account.number") + "|" + row.getBigDecimal("debit").intValue()));
            // The entries come in account order, AR and then AP, with debit 700 on AR and 0 on AP.
            assertEquals(Arrays.asList("AR|700", "AP|0"), entries);
        }
    }

    /** The continue setting replaces an org's code by its items' orgs where the org is in an item's scope. */
    @Test
    public void continuedOrgCodesFollowTheItemScope() throws Exception {
        // The called method only loads the calc-model and continue-setting seeds.
        HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed", "src/test/resources/seed/continue-setting.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"CM70\"");
        ContinueParam param = AdjustQueryServiceHelper.getContinueParam(70001L, true);
        // A70 lies in an item's scope and is replaced by B70.
        assertEquals("[B70]", param.getReplaceOrgCode(70001L, 70120L, 70130L, 70140L, "P70", "A70").toString());
        // B70 is in no item's scope, so its replacement list is empty.
        assertEquals("[]", param.getReplaceOrgCode(70001L, 70120L, 70130L, 70140L, "P70", "B70").toString());
    }
}
