/*
 * Runs the conversion of DIIntegrationConsumerTest with an extra seed that adds a target-default
 * mapping, then counts the cube cells whose Process coordinate is IRpt.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.mq.consumer.MQConsumerFacade;

public class DIIntegrationDefaultMemberTest {

    /** The mapped rows take Process from the default member that the target-default mapping keeps in its target entry. */
    @Test
    public void conversionFillsATargetDimensionWithItsDefaultMember() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        HostRun run = HostRun.of("--seed", "src/test/resources/seed/di-default-member.sql",
                "mq", MQConsumerFacade.class.getName(), DIIntegrationConsumerTest.conversion());
        assertEquals(run.out, 0, run.rc);
        // Counts cells that hold a value and whose coordinate contains the Process member IRpt.
        String irpt = "select count(*) from olap_cell where cube = 'DI85' and val is not null and coord like '%Process\u001eIRpt\u001f%'";
        // Polls every 100 ms, for up to 20 seconds, until the collect log of execution 85900
        // appears. If it never appears, the count below still runs and fails with the host's
        // output as its message.
        long end = System.currentTimeMillis() + 20000;
        while (HostRun.query("select fid from t_di_isschemecollectlog where fexecuterec = 85900").isEmpty()
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // All three written figures must carry IRpt.
        assertEquals(run.out, List.of("3"), HostRun.query(irpt));
    }
}
