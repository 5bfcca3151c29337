/*
 * Walks one user's adjustment settings row through a first save, an update and a field delete,
 * reading the row back after each step. Saves take model, user and a JSON map of fields. The
 * delete takes model and a field list and acts on the user passed with --user.
 */
package kd.fi.bcm.business.adjust.servicehelper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class AdjustUserConfigHelperTest {

    static final String H = AdjustUserConfigHelper.class.getName() + "#";

    /** The first save adds the user's settings, the next one changes them, a delete clears one field. */
    @Test
    public void settingsAreAddedThenUpdatedThenCleared() throws Exception {
        // The row is read by model and user, so each step must leave exactly one row.
        String q = "select fadjustexportplan, fauditconfig from t_bcm_adjustuserconfig where fmodelid = 50001 and fuserid = 50921";
        assertEquals(0, HostRun.of("call", H + "addOrUpdateAdjustConfig", "50001", "50921", "{\"adjustexportplan\":\"p1\"}").rc);
        // The unset audit config reads as a single blank, not null.
        assertEquals("[p1| ]", HostRun.query(q).toString());
        assertEquals(0, HostRun.of("call", H + "addOrUpdateAdjustConfig", "50001", "50921", "{\"auditconfig\":\"[]\"}").rc);
        // The second save changes only the field it names and leaves p1 in place.
        assertEquals("[p1|[]]", HostRun.query(q).toString());
        // The delete names no user argument, so the user comes only from --user 50921.
        assertEquals(0, HostRun.of("--user", "50921", "call", H + "deleteAdjustConfigField", "50001", "[\"adjustexportplan\"]").rc);
        assertEquals("[ |[]]", HostRun.query(q).toString());
    }
}
