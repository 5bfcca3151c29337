// Stand-in for the platform's message queue service: queues live in this process. A queue's
// consumer is registered, or else named in the application's mq/queues.properties (queue=class); a
// published message goes straight to it, on the publishing thread, and the consumer acks or
// discards it.
package kd.bos.mq;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ConfiguredClasses;

public final class LocalMessageQueues {

    private static final Log LOG = LogFactory.getLog(LocalMessageQueues.class);

    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();

    private LocalMessageQueues() {
    }

    public static void register(String queue, MessageConsumer consumer) {
        CONSUMERS.put(queue, consumer);
    }

    /**
     * Hands the message to the queue's consumer; true when the consumer acked it. A queue with no
     * consumer throws.
     */
    public static boolean publish(String queue, Object message) {
        MessageConsumer consumer = CONSUMERS.computeIfAbsent(queue, LocalMessageQueues::configured);
        if (consumer == null) {
            throw new IllegalStateException("No consumer registered for queue " + queue);
        }
        String messageId = UUID.randomUUID().toString();
        boolean[] acked = new boolean[1];
        consumer.onMessage(message, messageId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
                acked[0] = true;
            }

            @Override
            public void discard(String id) {
                acked[0] = false;
                LOG.warn("Message " + id + " of queue " + queue + " discarded by its consumer");
            }
        });
        return acked[0];
    }

    private static MessageConsumer configured(String queue) {
        try {
            return (MessageConsumer) ConfiguredClasses.newInstance("mq/queues.properties", queue);
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Consumer of queue " + queue + " cannot be made", e);
        }
    }
}
