/*
 * Checks that a dispense cache clear message for model TDC1 empties both its whole and by-part
 * dispense caches, while the entry of model TDC2 is left in place.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class TemplateDispenseCacheConsumerTest {

    /** The message clears both dispense caches of its model and leaves other models' alone. */
    @Test
    public void clearsTheModelsDispenseCaches() throws Exception {
        // Fills both caches of TDC1, plus the whole cache of TDC2 as a control that must keep
        // "other".
        AppCacheServiceHelper.cacheTemplateDispenseCache("TDC1", "all");
        AppCacheServiceHelper.cacheTemplateDispenseCacheByPart("TDC1", "part");
        AppCacheServiceHelper.cacheTemplateDispenseCache("TDC2", "other");
        MQMessage message = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        // modelNum goes straight into the message's body map, which genSendMQFormatMessage then
        // turns into the queue text.
        message.getSendMessage().put("modelNum", "TDC1");

        // The host runs without a seed file, unlike Mq.deliver, and the test checks only the exit
        // code, not the queue answer.
        HostRun run = HostRun.of("mq", MQConsumerFacade.class.getName(), message.genSendMQFormatMessage());
        assertEquals(run.out, 0, run.rc);
        assertNull(AppCacheServiceHelper.getTemplateDispenseCache("TDC1"));
        assertNull(AppCacheServiceHelper.getTemplateDispenseCacheByPart("TDC1"));
        assertEquals("other", AppCacheServiceHelper.getTemplateDispenseCache("TDC2"));
    }
}
