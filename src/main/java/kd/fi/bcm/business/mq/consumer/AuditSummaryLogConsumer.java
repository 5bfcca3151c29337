/*
 * Turns an audit summary message into one operation log entry, with the summary lines joined by
 * line breaks.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Writes the summary of an audited run as one operation log entry: "opName", the "summary" lines
 * joined by line breaks, "modelId" and the form "bizEntityNumber".
 */
public class AuditSummaryLogConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        List<String> summary = message.getSendMessageValue("summary", null);
        // With no summary lines, no log entry is written at all.
        if (summary == null || summary.isEmpty()) {
            return;
        }
        String opName = message.getSendMessageValue("opName", null);
        Long modelId = LongUtil.toLong(message.getSendMessageValue("modelId", null));
        String bizEntityNumber = message.getSendMessageValue("bizEntityNumber", null);
        // For example, the lines ["a", "b"] are stored as "a\nb".
        OperationLogUtil.writeOperationLog(opName, String.join("\n", summary), modelId, bizEntityNumber);
    }
}
