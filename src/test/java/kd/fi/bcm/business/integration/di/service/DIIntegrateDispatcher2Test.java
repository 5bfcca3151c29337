/*
 * Turns on calculation for scheme DIS85 and submits a synchronous conversion for two orgs directly
 * in the test process. It then reads the execution records and the merge control rows through the
 * host.
 */
package kd.fi.bcm.business.integration.di.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumerTest;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationConsumerTest;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;

public class DIIntegrateDispatcher2Test {

    /**
     * A synchronous conversion of scheme DIS85, which calculates after collecting, for E85 and E86 in S85/FY85/M85,
     * as a form submits it: both records end in success, and once the last one is done each org is calculated.
     */
    @Test
    public void syncConversionCalculatesEachOrgOfTheCall() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        // The update is wrapped in a select from final table so that the row-returning query
        // helper can run it; it sets fcalculate to '1' on scheme 85100.
        HostRun.query("select fid from final table (update t_bcm_isscheme set fcalculate = '1' where fid = 85100)");
        IntegrateEntity entity = DIIntegrationConsumerTest.entity(85100L, "DIS85", DIOperationEnum.OpConvert);
        // A second pair adds E86 (85022) to the same scheme, so one call covers two orgs.
        entity.addOrgSchemePair(85022L, "E86", 85100L, "DIS85");
        // The submission must return true.
        assertTrue(DIIntegrateDispatcher2.submitTaskDistribute(entity, true));
        // the host waits for the calculation that the pool runs after the collection
        HostRun.of("call", "kd.fi.bcm.common.cache.MemberReader#findModelIdByNum", "\"DI85\"");
        // Each org has its own execution record, and both end at status 3.
        assertEquals("[85021|3, 85022|3]", HostRun.query("select forgid, fcollectstatus from t_bcm_isschemeexecuterec"
                + " where fschemeid = 85100 order by forgid").toString());
        // Both orgs of model 85001 end with calculation status C.
        assertEquals("[E85|C, E86|C]", HostRun.query("select forgnumber, fcalculatestatus from t_bcm_mergecontrol"
                + " where fmodelid = 85001 order by forgnumber").toString());
    }
}
