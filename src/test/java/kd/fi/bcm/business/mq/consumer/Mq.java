/*
 * Shared helpers for the consumer tests, used in sequence: msg builds the publisher's text,
 * deliver runs the host's queue delivery of that text on the seeded store, and acked reads the
 * single answer the consumer gave. The tests chain them as Mq.acked(Mq.deliver(Mq.msg(...))).
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.HostRun;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMessageTypeEnum;

/** Delivers a message of the application's queue (bcm_mq) to its consumer, on the seeded store. */
final class Mq {

    /**
     * The seed script that deliver passes to the host on every delivery.
     */
    static final String SEED = "src/test/resources/seed/mq-consumers.sql";

    private Mq() {
    }

    /** The message text the publisher sends: the type and the body of key/value pairs. */
    static String msg(MQMessageTypeEnum type, Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Arguments alternate key then value, and each key is cast to String; for example
        // ("traceid", "mq30-idle") gives {traceid=mq30-idle}, and an odd count fails on the last
        // key. LinkedHashMap keeps the given order.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        MQMessage message = new MQMessage(type);
        message.setSendMessage(body);
        return message.genSendMQFormatMessage();
    }

    /** The host's delivery of the text to the queue's consumer, MQConsumerFacade. */
    static HostRun deliver(String text, String... dump) throws Exception {
        // The host arguments run in this order: --seed and the file, an optional --dump followed
        // by the table names joined with commas (for example "a,b"), then mq, the facade class
        // name and the text.
        List<String> args = new ArrayList<>(List.of("--seed", SEED));
        if (dump.length > 0) {
            args.add("--dump");
            args.add(String.join(",", dump));
        }
        args.addAll(List.of("mq", MQConsumerFacade.class.getName(), text));
        return HostRun.of(args.toArray(new String[0]));
    }

    /** "ack" or "discard": what the consumer told the queue of the message. */
    static String acked(HostRun run) {
        // The result value maps each answered message to its answer; anything other than exactly
        // one entry fails with the host output, so a test sees what the run printed.
        Map<?, ?> acks = (Map<?, ?>) run.value("result");
        if (acks.size() != 1) {
            throw new AssertionError("not one answer to the queue:\n" + run.out);
        }
        return String.valueOf(acks.values().iterator().next());
    }
}
