/*
 * Runs one org's share of an integration when its message arrives. The message body is unpacked
 * into the serialized IntegrateEntity and an entry-integration flag, and both are passed to
 * IntegrateDispatcher2.submitTaskConsume on the consumer's thread.
 */
package kd.fi.bcm.business.integrationnew.mq.consumer;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * Consumes the integration messages that IntegrateDispatcher2 publishes per org: the body holds
 * the serialized IntegrateEntity ("intEntity") and whether it is an entry integration
 * ("isEntryIntergate"); the org's pairs are then run by submitTaskConsume.
 */
public class IntegrationConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(IntegrationConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> body = message.getSendMessage();
        LOG.info("IntegrationConsumer consume message: " + messageId);
        // The "intEntity" entry must be the serialized string form of an IntegrateEntity; another
        // type fails the String or IntegrateEntity cast.
        IntegrateEntity intEntity = (IntegrateEntity) ObjectSerialUtil.deSerializedBytes((String) body.get("intEntity"));
        // A missing or non-Boolean flag counts as false.
        boolean isEntryIntergate = Boolean.TRUE.equals(body.get("isEntryIntergate"));
        IntegrateDispatcher2.submitTaskConsume(intEntity, isEntryIntergate);
    }
}
