/*
 * Seeds a base mapping and calls doBcmBaseMap in the host for scheme 23001, passed as a quoted
 * string, then checks two of the base list rows that the call writes.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class BcmBaseMappingUtilTest {

    /** The base list of a scheme: a row for each field of its middle library's entity, naming that entity's form. */
    @Test
    public void listsTheFieldsOfTheMiddleLibrary() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/base-mapping.sql", "call",
                BcmBaseMappingUtil.class.getName() + "#doBcmBaseMap", "\"23001\"");
        assertEquals(run.out, 0, run.rc);
        // Only amount and ssid are compared, and both must name entity bcm_dsmddata and form
        // 23002.
        assertEquals("[amount|bcm_dsmddata|23002, ssid|bcm_dsmddata|23002]", HostRun.query("select fnumber,"
                + " fentitynumber, fentityformid from t_bcm_isbaseentlist where fschemeid = 23001"
                + " and fnumber in ('amount', 'ssid') order by fnumber").toString());
    }
}
