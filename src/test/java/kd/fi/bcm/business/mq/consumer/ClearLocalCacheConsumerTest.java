/*
 * Fills the dimension member cache of this JVM with keys for two models, then delivers two
 * local-cache-clear messages. It checks that "clear_all_like" removes only the key matching the
 * message's model and dimension, and that "clear_all_cache" removes the rest.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

public class ClearLocalCacheConsumerTest {

    /** "clear_all_like" drops the model's member values only; "clear_all_cache" empties the cache. */
    @Test
    public void dropsTheModelsMembersThenAll() throws Exception {
        ICache cache = GlobalCacheServiceHelper.getDimMemberCache();
        // Keys take the form model#dim; only the MQ30 key matches the model and dimension of the
        // first message.
        cache.put("MQ30#Entity", "tree");
        cache.put("MQ31#Entity", "tree");
        // Here cache_type is passed as a name string, while the second message passes the enum
        // constant, so both forms are exercised.
        HostRun run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_Local_Cache_Clear, "cache_type", "DimMemberCache",
                "clear_type", "clear_all_like", "model", "MQ30", "dim", "Entity"));
        assertEquals(run.out, "ack", Mq.acked(run));
        assertNull(cache.getIfPresent("MQ30#Entity"));
        assertNotNull(cache.getIfPresent("MQ31#Entity"));

        run = Mq.deliver(Mq.msg(MQMessageTypeEnum.Type_Local_Cache_Clear, "clear_type", "clear_all_cache",
                "cache_type", CacheTypeEnum.DimMemberCache));
        assertEquals(run.out, "ack", Mq.acked(run));
        // The MQ31 key, which survived the first message, has been removed by the full clear.
        assertNull(cache.getIfPresent("MQ31#Entity"));
    }
}
