/*
 * Drives RateCslSchemeUpgradeService in two ways. The first is through HostRun for all seeded
 * models. The second builds the service directly per model, the way the class comment describes,
 * so that prerequisites, a failing save and a model without a datasource can each be tested alone.
 * Each test reseeds through seed before it starts. Results are read back from the upgrade status,
 * scheme, entity structure and cube member tables.
 */
package kd.fi.bcm.business.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.RunScript;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.impl.H2Store;
import kd.bos.orm.impl.EntityStore;
import kd.fi.bcm.business.HostRun;

/**
 * The upgrade step as the platform's upgrade run drives it: constructed for each model with its
 * prerequisites, number, name and the model's context, then doExcuteUpgrade (the host's upgrade
 * does so with no prerequisites).
 */
public class RateCslSchemeUpgradeServiceTest {

    /**
     * Direct construction doesn't go through HostRun, so the request context, the entity tables
     * and the seed rows are set up here before every test.
     */
    @Before
    public void seed() throws Exception {
        RequestContext.set(RequestContext.create("1", "user1", "tenant", "account"));
        EntityStore.createTables();
        try (Connection con = H2Store.getConnection();
             Reader reader = Files.newBufferedReader(Paths.get("src/test/resources/seed/ratecslscheme-upgrade.sql"),
                     StandardCharsets.UTF_8)) {
            // The seed is run on the same H2 connection source the service and queries use.
            RunScript.execute(con, reader);
        }
    }

    /**
     * Builds the step for one model with the given prerequisite numbers, number RCS and name
     * "rate", then returns doExcuteUpgrade's result. With no parents there are no prerequisites.
     */
    private static boolean run(long modelId, String... parents) {
        return new RateCslSchemeUpgradeService(Arrays.asList(parents), "RCS", new LocaleString("rate"),
                new UpgradeContext(modelId)).doExcuteUpgrade();
    }

    /**
     * Reads the status of step RCS for a model as status and the first eight log characters,
     * trimmed. A failed save reads [0|saveData], and [] means nothing was recorded.
     */
    private static String status(long modelId) throws Exception {
        return HostRun.query("select fstatus, trim(left(flog, 8)) from t_bcm_upgradestatus where fmodelid = " + modelId
                + " and fnumber = 'RCS'").toString();
    }

    /**
     * Rate nodes move under a new RateEntity root (also made in the cube) of a new default rate
     * scheme; the step is marked done.
     */
    @Test
    public void movesRateNodesUnderRateEntityAndRecordsSuccess() throws Exception {
        HostRun run = HostRun.of("upgrade", RateCslSchemeUpgradeService.class.getName());
        // The host returns a map of model id to outcome, copied into a TreeMap so the ids print in
        // order. Only 41001 succeeds.
        assertEquals(run.out, "{41001=true, 41002=false, 41003=false}", new TreeMap<>((Map<?, ?>) run.value("result")).toString());
        // Run by the host, the step is recorded under its class name as number, not RCS, with
        // status 1.
        assertEquals("[1]", HostRun.query("select fstatus from t_bcm_upgradestatus where fmodelid = 41001"
                + " and fnumber = 'RateCslSchemeUpgradeService'").toString());
        // get(0) fails the test if no DefaultRateScheme under 41021 was made for 41001.
        String scheme = HostRun.query("select fid from t_bcm_cslscheme where fmodel = 41001 and fnumber = 'DefaultRateScheme'"
                + " and fparent = 41021").get(0);
        // The RateEntity node's id is generated, so it is looked up by parent 41031 and long
        // number before use.
        String rateEntity = HostRun.query("select fid from t_bcm_structofent where fmodelid = 41001 and fnumber = 'RateEntity'"
                + " and fparentid = 41031 and flongnumber = 'Entity!RateEntity'").get(0);
        // Sorted by number: E1 stays under 41031 with scheme 0, while R1 moves under RateEntity,
        // gains the RateEntity segment in its long number and takes the new scheme.
        assertEquals("[E1|41031|Entity!E1|0, R1|" + rateEntity + "|Entity!RateEntity!R1|" + scheme + "]", HostRun.query(
                "select fnumber, fparentid, flongnumber, fcslschemeid from t_bcm_structofent where fid in (41032, 41033)"
                        + " order by fnumber").toString());
        // The move of node 41032 is logged as change type 1 with a fixed effective date.
        assertEquals("[1|2025-01-02 00:00:00]", HostRun.query("select fchangetype, fbizeffdate"
                + " from t_bcm_structofent_bizchangerds where fid = 41032").toString());
        // RateEntity is also added as a member of cube RCS1's Entity dimension, next to Entity
        // itself.
        assertEquals("[Entity, RateEntity]", HostRun.query(
                "select member from olap_member where cube = 'RCS1' and dim = 'Entity' order by member").toString());
    }

    /** A failing save is rolled back whole and the step is marked failed with its log. */
    @Test
    public void rollsBackAndRecordsFailure() throws Exception {
        // 41002's save fails: the status row holds 0 and a log starting with saveData. No scheme
        // of 41002 remains, so the whole save was undone.
        assertFalse(run(41002L));
        assertEquals("[0|saveData]", status(41002L));
        assertEquals(Collections.emptyList(), HostRun.query("select fid from t_bcm_cslscheme where fmodel = 41002"));
    }

    /** A failed prerequisite step stops the run before anything is recorded. */
    @Test
    public void skipsWhenAPrerequisiteFailed() throws Exception {
        // Prerequisite P1 has not succeeded for 41003, so the step returns false before writing
        // any status row or scheme.
        assertFalse(run(41003L, "P1"));
        assertEquals("[]", status(41003L));
        assertEquals(Collections.emptyList(), HostRun.query("select fid from t_bcm_cslscheme where fmodel = 41003"));
    }

    /** A model whose datasource is gone is skipped: the step succeeds and makes no scheme. */
    @Test
    public void skipsAModelWithoutItsDatasource() throws Exception {
        // Model 41004 is added only for this test, pointing at datasource 41092, which the seed
        // does not provide.
        try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
            st.execute("insert into t_bcm_model (fid, fnumber, freporttype, fdatasource) values (41004, 'RCS4', '1', 41092)");
        }
        // The run still returns true but makes no scheme.
        assertTrue(run(41004L));
        assertEquals(Collections.emptyList(), HostRun.query("select fid from t_bcm_cslscheme where fmodel = 41004"));
    }
}
