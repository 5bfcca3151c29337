/*
 * Clears one local cache, named by "cache_type". A like-clear with a model drops only the keys
 * that start with that model and "#". Every other case, including a like-clear without a model,
 * empties the whole cache.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Clears a local cache: "clear_all_cache" empties the cache of "cache_type"; "clear_all_like"
 * drops the values of the model ("model") kept in it, e.g. the member trees of a model.
 */
public class ClearLocalCacheConsumer implements IConsumer {

    private static final String CLEAR_ALL_CACHE = "clear_all_cache";
    private static final String CLEAR_ALL_LIKE = "clear_all_like";

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Object type = message.getSendMessageValue("cache_type", null);
        // Without a cache type the message is ignored.
        if (type == null) {
            return;
        }
        // The type may come as the enum or as its name; an unknown name makes valueOf throw.
        CacheTypeEnum cacheType = type instanceof CacheTypeEnum ? (CacheTypeEnum) type : CacheTypeEnum.valueOf(type.toString());
        ICache cache = GlobalCacheServiceHelper.getCache(cacheType);
        // A missing clear type means clearing the whole cache.
        String clearType = message.getSendMessageValue("clear_type", CLEAR_ALL_CACHE);
        if (CLEAR_ALL_LIKE.equals(clearType)) {
            Object model = message.getSendMessageValue("model", null);
            if (model != null) {
                // For example, model 12 drops every key that starts with "12#".
                cache.invalidateStartsWithKey(model + "#");
                return;
            }
        }
        // Also reached by an unknown clear type, and by a like-clear that names no model.
        cache.invalidateAll();
    }
}
