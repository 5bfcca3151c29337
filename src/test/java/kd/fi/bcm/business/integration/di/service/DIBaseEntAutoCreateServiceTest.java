/*
 * Seeds a calculation model and a base mapping, then constructs DIBaseEntAutoCreateService with
 * scheme id 23003 in the host and calls its excute method. It then reads the base list that the
 * call writes for that scheme.
 */
package kd.fi.bcm.business.integration.di.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;

public class DIBaseEntAutoCreateServiceTest {

    /** A scheme whose source is another model lists that model's dimensions (its form starts the service). */
    @Test
    public void listsTheDimensionsOfTheSourceModel() throws Exception {
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/calc-model.sql", "--seed",
                "src/test/resources/seed/base-mapping.sql", "call",
                "kd.fi.bcm.business.integration.di.service.DIBaseEntAutoCreateService(23003)#excute");
        assertEquals(run.out, 0, run.rc);
        // There is one number|name row for each dimension of the source model, ordered by number.
        assertEquals("[account|Account, entity|Entity, internalcompany|InternalCompany]", HostRun.query("select fnumber,"
                + " fname from t_bcm_isbaseentlist where fschemeid = 23003 order by fnumber").toString());
    }
}
