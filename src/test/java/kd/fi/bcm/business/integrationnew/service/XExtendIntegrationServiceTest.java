/*
 * Runs IntegrateServiceHelper.doCollect twice in separate host runs: first with the
 * xextend-collect seed, then as user 1 on the store the first run left. Both times it checks that
 * t_bcm_extenddata for XE91 holds exactly the same two rows, which shows a repeat collection
 * replaces the rows rather than adding to them.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integrationnew.servicehelper.IntegrateServiceHelper;

public class XExtendIntegrationServiceTest {

    /**
     * Collection of scheme XES91 (extended data -> NG) for E91 in S91/FY2026/M91: the two rows of table t_xe91src of
     * ORG91 in 2026/01/RMB, whose columns ORGNO, ACCTNO and AMT_SRC are named unlike Entity, Account and AMT, are saved
     * as extended data of EM91 under E91, the scheme's defaults S91 and EntityInput, and the mapped accounts. A second
     * collection replaces them.
     */
    @Test
    public void savesTheSourceRowsAsExtendedData() throws Exception {
        // the second run collects the same org, period and scheme again, on the store the first left
        for (String[] option : new String[][] {{"--seed", "src/test/resources/seed/xextend-collect.sql"}, {"--user", "1"}}) {
            // The option pair comes first, then the call and its arguments in the order doCollect
            // takes them. The lists are written as JSON arrays, and the last one is empty.
            HostRun run = HostRun.of(option[0], option[1], "call", IntegrateServiceHelper.class.getName() + "#doCollect",
                    "true", "0", "91001", "[91101]", "91120", "91130", "91140", "91112", "[91201]", "[]");
            assertEquals(run.out, true, run.value("result"));
            // Amounts print with ten decimals, and ordering by faccount puts R1 before R2. Seeing
            // this same two-row list after the second run means no duplicates were written.
            assertEquals(run.out, "[EM91|E91|S91|FY2026|M91|CNY|EntityInput|R1|120.5000000000, EM91|E91|S91|FY2026|M91|CNY|EntityInput|R2|30.0000000000]",
                    HostRun.query("select fdatamodel, forg, fscene, fyear, fperiod, fcurrency, faudittrail, faccount, fnumext1"
                            + " from t_bcm_extenddata where fmodelnumber = 'XE91' order by faccount").toString());
        }
    }
}
