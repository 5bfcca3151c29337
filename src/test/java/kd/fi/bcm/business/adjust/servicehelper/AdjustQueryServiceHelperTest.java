package kd.fi.bcm.business.adjust.servicehelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AdjustQueryServiceHelperTest {

    static final String SEED = "src/test/resources/seed/adjust-model.sql";
    static final String Q = AdjustQueryServiceHelper.class.getName() + "#";

    static String query(String method, String orgs) throws Exception {
        return HostRun.of("--seed", SEED, "call", Q + method, "50001", "50101", "50111", "50121", orgs, "[]")
                .value("result").toString();
    }

    /** Adjustments are found by the org their entries are stored under; an empty org set finds none. */
    @Test
    public void adjustmentsAreFoundByTheirEntriesOrg() throws Exception {
        assertEquals("[50201]", query("queryAdjustIds", "[50132]"));
        assertEquals("[50203,50204]", query("queryAdjustIds", "[50131]"));
        assertEquals("[]", query("queryAdjustIds", "[]"));
        assertEquals("[\"ADJC\"]", query("queryAdjustExistOrgSetFast", "[50132]"));
    }
}
