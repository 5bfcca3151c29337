/*
 * Checks that a template cache clear message removes the cache entry of each listed template id
 * and the template list entry of its model, from the same common cache the test fills before
 * delivery.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class TemplateCacheConsumerTest {

    /** A changed template drops its cached model and its model's template list; other templates stay. */
    @Test
    public void dropsTheChangedTemplate() throws Exception {
        ICache cache = GlobalCacheServiceHelper.getCommonCache();
        // The template list entry of model 30001, which the consumer is expected to drop along
        // with template 30200.
        cache.put("queryTemplateList30001", "list");
        cache.put("30200", "template");
        // Template 30209 is not in the message, so its entry must survive and shows the clear is
        // not wholesale.
        cache.put("30209", "template");
        // templateIds is a list; here it holds the single id 30200.
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_Template_Cache_Clear, "templateIds", List.of("30200")));
        assertEquals(run.out, "ack", Mq.acked(run));
        assertNull(cache.getIfPresent("queryTemplateList30001"));
        assertNull(cache.getIfPresent("30200"));
        assertNotNull(cache.getIfPresent("30209"));
    }
}
