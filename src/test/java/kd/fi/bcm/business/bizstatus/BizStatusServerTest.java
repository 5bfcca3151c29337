/*
 * Builds status queries for model MI76 from fixed dimensions and cross-dimension cells and runs
 * them through BizStatusServer.queryStatus. It then checks the status code returned for each cell.
 * Results are copied into a TreeMap keyed by the joined cross members, so the printed map has a
 * stable order. The second test adds archive data to the shared database, then deletes it and
 * clears the thread cache so later tests don't see it.
 */
package kd.fi.bcm.business.bizstatus;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.impl.H2Store;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class BizStatusServerTest {

    /**
     * Of the cells entity x account, the root entity and an entity the model lacks get the root-entity code,
     * a calculated account the calculated-account code, and an input cell of a company none.
     */
    @Test
    public void codesTheRootUnknownEntityAndCalculatedAccount() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MI76\"");
        // The call runs for its seeding; the exit code is checked so that a seeding failure prints
        // its output.
        assertEquals(seed.out, 0, seed.rc);
        QueryStatusCommandInfo query = new QueryStatusCommandInfo("MI76");
        String[][] fixed = {{"Scenario", "S76"}, {"Year", "FY76"}, {"Period", "M76"}, {"Currency", "CNY"}, {"Process", "IRpt"}, {"AuditTrail", "EntityInput"}};
        for (String[] dim : fixed) {
            query.addFixDimension(dim[0], dim[1]);
        }
        query.setCrossDimensions(Arrays.asList("Entity", "Account"));
        // Each cell gives one member per cross dimension in the order Entity, Account; a result
        // key joins them without a separator, so A76 and C76 give A76C76.
        String[][] cells = {{"Entity", "X76"}, {"ZZ76", "X76"}, {"A76", "C76"}, {"A76", "X76"}};
        for (String[] cell : cells) {
            query.addCrossMembers(Arrays.asList(cell));
        }
        // Only the root-entity and calculated-account checks are requested, so the input cell
        // A76/X76 gets no code and is missing from the result; the expected map has three keys.
        query.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.RootEntity.getCode(), StatusCodeEnum.ValidCalAccControl.getCode()));
        Map<String, Integer> codes = new TreeMap<>();
        for (Map.Entry<String, StatusResult> e : BizStatusServer.queryStatus(new BizStatusContext(query)).entrySet()) {
            codes.put(e.getKey(), e.getValue().getStatusCode());
        }
        assertEquals("{A76C76=9, EntityX76=-100, ZZ76X76=-100}", codes.toString());
    }

    /** A page of an org's own currency in an archived period is locked, though its flow isn't submitted. */
    @Test
    public void archivedPeriodLocksThePage() throws Exception {
        HostRun seed = HostRun.of("--seed", "src/test/resources/seed/misc-model.sql", "--seed", "src/test/resources/seed/bizstatus-archive.sql",
                "call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"MI76\"");
        assertEquals(seed.out, 0, seed.rc);
        try {
            QueryStatusCommandInfo query = new QueryStatusCommandInfo("MI76");
            String[][] fixed = {{"Entity", "A76"}, {"Scenario", "S76"}, {"Year", "FY76"}, {"Period", "M76"}, {"Currency", "CNY"},
                    {"Process", "IRpt"}, {"AuditTrail", "EntityInput"}};
            for (String[] dim : fixed) {
                query.addFixDimension(dim[0], dim[1]);
            }
            query.setCrossDimensions(Arrays.asList("Account"));
            query.addCrossMembers(Arrays.asList("X76"));
            // Only the data-flow check is requested; the archived period must make it return that
            // check's own code.
            query.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.DataFlowControl.getCode()));
            Map<String, Integer> codes = new TreeMap<>();
            for (Map.Entry<String, StatusResult> e : BizStatusServer.queryStatus(new BizStatusContext(query)).entrySet()) {
                codes.put(e.getKey(), e.getValue().getStatusCode());
            }
            assertEquals("{X76=" + StatusCodeEnum.DataFlowControl.getCode() + "}", codes.toString());
        } finally {
            // Runs whether or not the assertion passes: it deletes the mergecontrol rows seeded
            // for model 76001 straight from H2 and clears the thread cache, so nothing cached
            // during the query reaches other tests.
            try (Connection con = H2Store.getConnection(); Statement st = con.createStatement()) {
                st.execute("delete from t_bcm_mergecontrol where fmodelid = 76001");
            }
            ThreadCache.clear();
        }
    }
}
