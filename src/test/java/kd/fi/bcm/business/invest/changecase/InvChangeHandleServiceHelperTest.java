package kd.fi.bcm.business.invest.changecase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class InvChangeHandleServiceHelperTest {

    /**
     * After G87's merge the unhandled page carries E87's K1 (the case's scope) to G87 in the
     * process; K2 stays behind, and the handled page carries nothing.
     */
    @Test
    public void carriesTheCaseScopeToTheTargetAfterMerge() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/inv-cube.sql",
                "--seed", "src/test/resources/seed/inv-changecase.sql",
                "call", InvChangeHandleServiceHelper.class.getName() + "#handleAfterMerge",
                "{\"model\":{\"id\":87001,\"number\":\"CK87\"},\"org\":{\"id\":87101,\"number\":\"G87\"},"
                        + "\"fy\":{\"id\":87130,\"number\":\"FY2026\"},\"period\":{\"id\":87140,\"number\":\"M03\"},"
                        + "\"scenario\":{\"id\":87120,\"number\":\"S87\"}}", "[\"IRpt\"]");
        assertEquals(run.out, 0, run.rc);
        String cells = "select replace(replace(coord, char(30), '='), char(31), ',') || val from olap_cell where cube = 'CK87'"
                + " order by coord";
        assertEquals(run.out, "[Account=K1,Currency=CNY,Entity=E87,InternalCompany=ICNone,Period=M03,Process=IRpt,Scenario=S87,Year=FY2026,300, "
                + "Account=K1,Currency=CNY,Entity=G87,InternalCompany=ICNone,Period=M03,Process=IRpt,Scenario=S87,Year=FY2026,300.00, "
                + "Account=K2,Currency=CNY,Entity=E87,InternalCompany=ICNone,Period=M03,Process=IRpt,Scenario=S87,Year=FY2026,100]",
                HostRun.query(cells).toString());
    }
}
