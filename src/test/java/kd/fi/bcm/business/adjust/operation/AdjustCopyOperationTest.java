package kd.fi.bcm.business.adjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.HostRun;

public class AdjustCopyOperationTest {

    /** The seed in the store, through a host call that reads the model's default conversion rate. */
    private static void seed(String file, String modelId) throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/" + file, "call",
                "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", modelId);
    }

    /** Copying an adjustment to another period makes a temporarily saved one there with the same entries. */
    @Test
    public void copyMakesATempSavedAdjustmentInTheTargetPeriod() throws Exception {
        seed("adjust-model.sql", "50001");
        RequestContext.set(RequestContext.create("50902", "user50902", "tenant", "account"));
        AdjustCopyOperation copy = new AdjustCopyOperation(50001L, 50101L, 50111L, 50122L, Collections.singletonList(50201L), false);
        copy.excute();
        assertEquals(copy.getOperationResult().getAllErrorInfo().toString(), "[50201]", copy.getOperationResult().getSuccessPkIds().toString());
        long target = copy.getSrc2tarAdjustIdMap().get(50201L);
        assertEquals(Arrays.asList("2|50101|50111|50122|50132"), HostRun.query(
                "select fstatus, fscenarioid, fyearid, fperiodid, fentity from t_bcm_rptadjust where fid = " + target));
        assertEquals(Arrays.asList("50122|50151|100.0000000000|0.0000000000|G1", "50122|50152|0.0000000000|100.0000000000|G1"), HostRun.query(
                "select fperiodid, faccountid, fdebit, fcredit, fgroupnum from t_bcm_rptadjustdata where fadjustid = " + target + " order by faccountid"));
        assertEquals("[2]", HostRun.query("select count(*) from t_bcm_rptadjustdata where fadjustid = 50201").toString());
    }

    /** Copying with no target scenario, as the initialization allows, copies within the source scenario. */
    @Test
    public void copyWithoutATargetScenarioStaysInTheSourceScenario() throws Exception {
        seed("adjust-model.sql", "50001");
        RequestContext.set(RequestContext.create("50902", "user50902", "tenant", "account"));
        AdjustCopyOperation copy = new AdjustCopyOperation(50001L, null, 50111L, 50122L, Collections.singletonList(50201L), false);
        copy.excute();
        assertEquals(copy.getOperationResult().getAllErrorInfo().toString(), "[50201]", copy.getOperationResult().getSuccessPkIds().toString());
        assertEquals(Arrays.asList("50101|50122|50101|50101"), HostRun.query("select h.fscenarioid, h.fperiodid, min(d.fscenarioid), max(d.fscenarioid)"
                + " from t_bcm_rptadjust h join t_bcm_rptadjustdata d on d.fadjustid = h.fid where h.fid = " + copy.getSrc2tarAdjustIdMap().get(50201L)
                + " group by h.fscenarioid, h.fperiodid"));
    }

    /** The copy of an adjustment made automatically is a manual journal, in its head and in its entries. */
    @Test
    public void copyOfAnAutomaticAdjustmentIsAManualJournal() throws Exception {
        HostRun.of("--seed", "src/test/resources/seed/adjust-model.sql", "--seed", "src/test/resources/seed/adjust-auto-journal.sql",
                "call", "kd.fi.bcm.business.adjust.AdjustmentServiceHelper#getDefaultCvtRate", "50001");
        RequestContext.set(RequestContext.create("50902", "user50902", "tenant", "account"));
        AdjustCopyOperation copy = new AdjustCopyOperation(50001L, 50101L, 50111L, 50122L, Collections.singletonList(50201L), false);
        copy.excute();
        // ManualJournal is 50163; the source and its entries are on AutoJournal (50162)
        assertEquals(Arrays.asList("50163|50163", "50163|50163"), HostRun.query("select h.faudittrailid, d.faudittrailid from t_bcm_rptadjustdata d"
                + " join t_bcm_rptadjust h on h.fid = d.fadjustid where h.fid = " + copy.getSrc2tarAdjustIdMap().get(50201L)));
    }

    /** Copying adjustments that no longer exist is refused before anything is written. */
    @Test
    public void copyOfMissingAdjustmentsIsRefused() throws Exception {
        seed("adjust-model.sql", "50001");
        try {
            new AdjustCopyOperation(50001L, 50101L, 50111L, 50122L, Collections.singletonList(59999L), false);
            fail("copy of a missing adjustment went on");
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("分录数据不存在"));
        }
        assertEquals("[0]", HostRun.query("select count(*) from t_bcm_rptadjust where fperiodid = 50122").toString());
    }

    /** An adjustment kept in another currency is converted at the rates of the period it is copied to, each account at its entry rate. */
    @Test
    public void copyToAnotherPeriodConvertsAtThatPeriodsRates() throws Exception {
        seed("adjust-currency.sql", "52001");
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        AdjustCopyOperation copy = new AdjustCopyOperation(52001L, 52101L, 52111L, 52122L, Collections.singletonList(52201L), false);
        copy.excute();
        assertEquals("[52201]", copy.getOperationResult().getSuccessPkIds().toString());
        // M02: AR (closing rate) 7.2, AP (average rate) 7.1
        assertEquals(Arrays.asList("52132|52151|7.20|720.00|0.00", "52132|52152|7.10|0.00|710.00"), HostRun.query(
                "select forgid, faccountid, cast(frate as decimal(10,2)), cast(fdebit as decimal(10,2)), cast(fcredit as decimal(10,2))"
                        + " from t_bcm_rptadjustdata where fadjustid = " + copy.getSrc2tarAdjustIdMap().get(52201L) + " order by faccountid"));
    }

    /** Copying to another org, built as the list form builds it, moves head and entries to that org, converted at the target period's rates. */
    @Test
    public void skipOrgCopyMovesTheAdjustmentToTheTargetOrg() throws Exception {
        seed("adjust-currency.sql", "52001");
        HostRun run = HostRun.of("call", "kd.fi.bcm.business.adjust.operation.AdjustSkipOrgCopyOperaiton(52001,[52201],"
                + "{\"tarScene\":52101,\"tarYear\":52111,\"tarPeriod\":52122,\"tarOrg\":52133})#excute");
        assertEquals(run.out, 0, run.rc);
        String copy = "select fid from t_bcm_rptadjust where fextend = 52201 and fentity = 52133";
        assertEquals(Arrays.asList("2|52122|52133|52133"), HostRun.query(
                "select fstatus, fperiodid, fentity, fbelongorg from t_bcm_rptadjust where fid = (" + copy + ")"));
        assertEquals(Arrays.asList("52133|D52|52141|720.00|0.00", "52133|D52|52141|0.00|710.00"), HostRun.query(
                "select forgid, folaporg, fcurrencyid, cast(fdebit as decimal(10,2)), cast(fcredit as decimal(10,2))"
                        + " from t_bcm_rptadjustdata where fadjustid = (" + copy + ") order by faccountid"));
    }

    /** Copying to another org with no target scene, as the copy allows, copies within the source scene. */
    @Test
    public void skipOrgCopyWithoutATargetSceneStaysInTheSourceScene() throws Exception {
        seed("adjust-currency.sql", "52001");
        HostRun run = HostRun.of("call", "kd.fi.bcm.business.adjust.operation.AdjustSkipOrgCopyOperaiton(52001,[52201],"
                + "{\"tarYear\":52111,\"tarPeriod\":52122,\"tarOrg\":52133})#excute");
        assertEquals(run.out, Arrays.asList("52101|52122|52133"), HostRun.query(
                "select fscenarioid, fperiodid, fentity from t_bcm_rptadjust where fextend = 52201 and fentity = 52133"));
    }
}
