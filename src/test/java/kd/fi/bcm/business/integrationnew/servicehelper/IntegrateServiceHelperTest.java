package kd.fi.bcm.business.integrationnew.servicehelper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

public class IntegrateServiceHelperTest {

    static HostRun status(String... currency) throws Exception {
        String[] args = {"--seed", "src/test/resources/seed/calc-model.sql", "call",
                IntegrateServiceHelper.class.getName() + "#collectRecordStatus",
                "70001", "[70102,70103]", "70120", "70130", "70140", "[70231,70232]"};
        if (currency.length > 0) {
            args = java.util.Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = currency[0];
        }
        HostRun run = HostRun.of(args);
        assertEquals(run.out, 0, run.rc);
        return run;
    }

    /** The collect status of each scheme and org in the period, keyed scheme_org. */
    @Test
    public void readsTheCollectStatusOfThePeriod() throws Exception {
        assertEquals("{\"70231_70102\":\"2\",\"70231_70103\":\"3\"}", status().value("result").toString());
    }

    /** With a currency, only the records of that currency count. */
    @Test
    public void currencyNarrowsTheRecords() throws Exception {
        assertEquals("{\"70231_70103\":\"3\"}", status("70112").value("result").toString());
    }

    /**
     * Collection from the ledger (scheme GLS86) for J86 and K86 in S86/FY2026/M01: the ledger's closing balances of
     * 1001 and 2202 in 202601 of their books (two assist rows of J86's 2202 summed) go to B1 and B2 of each org; both
     * execution records end in success. Once K86's book is back in 202601, not closed, K86 is refused.
     */
    @Test
    public void collectsTheLedgerBalancesIntoTheCube() throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/gl-collect.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"GL86\"");
        OlapServiceHelper.createCubeSchemes(BusinessDataServiceHelper.loadSingle(86001L, "bcm_model"));
        String[][] dims = {{"Entity", "J86", "K86"}, {"Currency", "CNY"}, {"Scenario", "S86"}, {"Year", "FY2026"},
                {"Period", "M01"}, {"Account", "B1", "B2"}, {"Process", "IRpt"}};
        for (String[] d : dims) {
            OlapServiceHelper.batchCreateDimensionSchemes("GL86", d[0], d[0], Arrays.copyOfRange(d, 1, d.length));
        }
        HostRun run = HostRun.of("call", IntegrateServiceHelper.class.getName() + "#doCollect",
                "true", "0", "86001", "[86102,86103]", "86120", "86130", "86140", "86112", "[86201]", "[]");
        assertEquals(run.out, true, run.value("result"));
        // collected with success
        assertEquals(run.out, "[86102|3, 86103|3]", HostRun.query("select forgid, fcollectstatus"
                + " from t_bcm_isschemeexecuterec where fmodelid = 86001 order by forgid").toString());
        assertEquals("[100.00, 70.00, 40.00, 25.00]",
                HostRun.query("select val from olap_cell where cube = 'GL86' and val is not null order by coord").toString());

        HostRun.query("select fid from final table (update t_gl_accountbook set fcurperiod = 86531 where fid = 86542)");
        run = HostRun.of("call", IntegrateServiceHelper.class.getName() + "#doCollect",
                "true", "0", "86001", "[86103]", "86120", "86130", "86140", "86112", "[86201]", "[]");
        assertEquals(run.out, "[86103|4]", HostRun.query("select forgid, fcollectstatus"
                + " from t_bcm_isschemeexecuterec where fmodelid = 86001 and forgid = 86103").toString());
        assertEquals("[请先结账，再进行取数。或者调整后台参数，允许在总账结账前取数。组织：ORG-K，账簿类型：BT86，年份：2026，期间：01。]",
                HostRun.query("select ferror from t_bcm_isschemecollectlog where forg = 86103 and fcollectorstate = 4").toString());

        // The rows leave different dimensions to the defaults (S86, IRpt): B1's names no process, B2's no scenario.
        HostRun.query("select fentryid from old table (delete from t_bcm_isgroupmap_isgrouptargmapentry where fentryid in (86282, 86283))");
        HostRun.query("select fentryid from final table (insert into t_bcm_isdimmap_isdimmaptargentry_isdimmaptargdefval"
                + " (fentryid, fid, fseq, ftargetmemnum) values (86285, 86236, 1, 'S86'), (86286, 86237, 1, 'IRpt'))");
        HostRun.query("select cube from old table (delete from olap_cell where cube = 'GL86')");
        run = HostRun.of("call", IntegrateServiceHelper.class.getName() + "#doCollect",
                "true", "0", "86001", "[86102]", "86120", "86130", "86140", "86112", "[86201]", "[]");
        assertEquals(run.out, "[100.00, 40.00]",
                HostRun.query("select val from olap_cell where cube = 'GL86' and val is not null order by coord").toString());
    }
}
