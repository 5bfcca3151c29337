/*
 * Resets the cube, then calls submitTaskByExecute in the host with a callback body naming data
 * copy C85. It checks the reply, the cube and the execution record that waited on that copy.
 */
package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumerTest;

public class IntegrateDispatcher2Test {

    /**
     * The integration cloud calls back, through the host, with its data copy C85: the execution record that waits on
     * that copy is collected again (the middle library rows of E85 mapped into the cube) and closed.
     */
    @Test
    public void callbackOfTheDataCopyCollectsItsRecord() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/di-callback.sql", "call",
                IntegrateDispatcher2.class.getName() + "#submitTaskByExecute", "{\"data\":{\"@entity\":\"isc_data_copy\",\"number\":\"C85\"}}");
        assertEquals(run.out, "success", run.value("result"));
        // These are the same 11.00 and 22.00 that IntegrationConsumerTest expects from the MID85
        // collection of E85.
        assertEquals("[11.00, 22.00]", DIIntegrationBatConsumerTest.cells().toString());
        // Record 85910 ends at 3, the success status.
        assertEquals("[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 85910").toString());
    }
}
