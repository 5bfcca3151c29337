/*
 * Writes the descriptions of one operation event to the operation log in one batch call. A list of
 * descriptions comes first, then a single description, then none.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Collections;
import java.util.List;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Writes an operation event to the operation log: "opName", the "opDescriptions" (or one
 * "opDescription"), "modelId" and the form "bizEntityNumber".
 */
public class OpEventLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        String opName = message.getSendMessageValue("opName", null);
        List<String> descriptions = message.getSendMessageValue("opDescriptions", null);
        // The list key wins; the single key is read only when there is no list.
        if (descriptions == null) {
            String description = message.getSendMessageValue("opDescription", null);
            // With neither key, an empty list is still passed on to the batch writer.
            descriptions = description == null ? Collections.emptyList() : Collections.singletonList(description);
        }
        Long modelId = LongUtil.toLong(message.getSendMessageValue("modelId", null));
        String bizEntityNumber = message.getSendMessageValue("bizEntityNumber", null);
        // The model id is converted with LongUtil before the write.
        OperationLogUtil.batchWriteOperationLog(opName, descriptions, modelId, bizEntityNumber);
    }
}
