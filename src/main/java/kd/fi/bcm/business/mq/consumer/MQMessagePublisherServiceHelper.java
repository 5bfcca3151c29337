/*
 * Publishes cache-clearing messages by running the matching consumer directly in the current
 * thread, not through a queue. Each public method builds an MQMessage with its type and a payload
 * map, then passes it to publishMessageAtLoacal. That method skips a message that is identical to
 * one already handled in the current thread cache.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;

public final class MQMessagePublisherServiceHelper {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MQMessagePublisherServiceHelper.class);

    /**
     * The formatted message is the dedupe key. The marker is stored only after the consumer
     * returns, so if the consumer throws, a later identical call runs it again.
     */
    private static void publishMessageAtLoacal(MQMessage msg,boolean isTranscation){
        if (ThreadCache.get(msg.genSendMQFormatMessage()) !=null){
            //already send message this msg on this transaction
            return;
        }
        log.debug(String.format("publish-bcm-mq-message{%s}",msg.genSendMQFormatMessage()));
        // messageId and acker are null here, so consumers reached this way must work without
        // acking.
        MessageConsumerFactory.getConsumer(msg).onMessage(msg,null,false,null);
        ThreadCache.put(msg.genSendMQFormatMessage(),Boolean.TRUE);

    }

    /**
     * 发布——清理memberCache
     * @param modelNum  模型编码
     * @param dimNum    维度编码
     */
    public static void publishClearDimMemberCache(String modelNum,String dimNum){
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        // clear_all_like together with the model and dim numbers limits the clear to that
        // dimension's member cache entries.
        msg.setSendMessage(MapInitHelper.ofMap("cache_type",CacheTypeEnum.DimMemberCache,"clear_type","clear_all_like","model",modelNum,"dim",dimNum));
        publishMessageAtLoacal(msg,false);
    }

    /**
     * 按缓存类型发布清理全部缓存
     */
    public static void publishClearAllCacheByType(CacheTypeEnum cacheType){
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Local_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("clear_type","clear_all_cache","cache_type",cacheType));
        publishMessageAtLoacal(msg,false);
        // The request trace id is logged after the clear, which links the clear to the request
        // that caused it.
        log.debug(String.format("MQMessagePublisherServiceHelper clear all cache trace id:%s" ,RequestContext.get().getTraceId()));
    }

    /**
     * 模板
     * @param ids 修改的模板ID
     */
    public static void publishInvalidateTemplateModel(List<String> ids) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_Template_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("templateIds", ids));
        // Only the id list is sent; TemplateCacheConsumer uses the first id to find the model.
        publishMessageAtLoacal(msg, false);
    }

    /**
     * 模板分发
     * @param modelNum 模型编码
     */
    public static void publishInvalidateTemplateDispense(String modelNum) {
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_TemplateDispense_Cache_Clear);
        msg.setSendMessage(MapInitHelper.ofMap("modelNum", modelNum));
        publishMessageAtLoacal(msg, false);
    }
}
