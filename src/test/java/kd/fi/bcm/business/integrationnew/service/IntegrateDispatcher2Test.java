package kd.fi.bcm.business.integrationnew.service;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.integration.di.mq.consumer.DIIntegrationBatConsumerTest;
import kd.fi.bcm.common.cache.MemberReader;

public class IntegrateDispatcher2Test {

    /**
     * The integration cloud calls back with its data copy C85: the execution record that waits on that copy
     * is collected again (the middle library rows of E85 mapped into the cube) and closed.
     */
    @Test
    public void callbackOfTheDataCopyCollectsItsRecord() throws Exception {
        DIIntegrationBatConsumerTest.seed();
        HostRun seeded = HostRun.of("--seed", "src/test/resources/seed/di-callback.sql", "call",
                MemberReader.class.getName() + "#findModelIdByNum", "\"DI85\"");
        assertEquals(seeded.out, 0, seeded.rc);
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", "C85");
        assertEquals("success", IntegrateDispatcher2.submitTaskByExecute(Collections.singletonMap("data", copy)));
        assertEquals("[11.00, 22.00]", DIIntegrationBatConsumerTest.cells().toString());
        assertEquals("[3]", HostRun.query("select fcollectstatus from t_bcm_isschemeexecuterec where fid = 85910").toString());
    }
}
