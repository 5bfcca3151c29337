/*
 * Handles the messages of one type: it gets the parsed message together with the queue's message
 * id, its resend flag and the acker.
 */
package kd.fi.bcm.common.mq.consumer;

import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;

/**
 * Handles the queue messages of one type.
 */
public interface IConsumer {

    void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker);
}
