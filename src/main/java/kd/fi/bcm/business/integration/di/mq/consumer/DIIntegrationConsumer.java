/*
 * Handles one queued DI integration message. The string under intEntity in the message body is
 * deserialized back into an IntegrateEntity and handed to
 * DIIntegrateDispatcher2.submitTaskConsume, which runs the task.
 */
package kd.fi.bcm.business.integration.di.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.integration.di.service.DIIntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Consumes the DI integration messages that DIIntegrateDispatcher2 publishes: the body holds the
 * serialized IntegrateEntity ("intEntity"), which submitTaskConsume then runs.
 */
public class DIIntegrationConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(DIIntegrationConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> body = message.getSendMessage();
        // The message id is logged before decoding, so a message that fails to decode still shows
        // in the log.
        LOG.info("DIIntegrationConsumer consume message: " + messageId);
        // The deserialized object must be an IntegrateEntity, or the cast throws
        // ClassCastException.
        IntegrateEntity intEntity = (IntegrateEntity) ObjectSerialUtil.deSerializedBytes((String) body.get("intEntity"));
        DIIntegrateDispatcher2.submitTaskConsume(intEntity);
    }
}
