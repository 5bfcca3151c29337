/*
 * Removes the template dispense cache of the model number carried by the message.
 */
package kd.fi.bcm.business.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * 模板分发变更：清除该体系的模板分发缓存（消息体 modelNum）
 */
public class TemplateDispenseCacheConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String modelNum = message.getSendMessageValue("modelNum", null);
        // A message without a model number does nothing.
        if (modelNum != null) {
            AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
        }
    }
}
