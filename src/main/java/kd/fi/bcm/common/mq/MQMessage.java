/*
 * Carries one queue message as a type plus a body map and converts it to and from the text sent on
 * the queue. genSendMQFormatMessage writes an object that holds the type's enum name and the body,
 * and cast parses such text back, rebuilding the type from its name and copying the body's
 * entries. Consumers then take values out with getSendMessageValue, which gives a default for keys
 * that are missing.
 */
package kd.fi.bcm.common.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * A message of the application's queue: its type and its body of named values. On the queue it
 * travels as JSON text that keeps the types of its numbers (long values stay Long).
 */
public class MQMessage {

    /**
     * These two keys tie genSendMQFormatMessage to cast; messages written under old keys can no
     * longer be read once a key is changed.
     */
    private static final String TYPE = "messageType";
    private static final String BODY = "sendMessage";

    private final MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage = new LinkedHashMap<>();

    public MQMessage(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    /** The message of a text made by {@link #genSendMQFormatMessage()}; other texts throw IllegalArgumentException. */
    public static MQMessage cast(String text) {
        Object parsed = JSON.parse(text);
        // Text that is not a JSON object, or an object without the type key, is rejected here;
        // text that is not JSON at all makes JSON.parse throw before this check.
        if (!(parsed instanceof Map) || !((Map<?, ?>) parsed).containsKey(TYPE)) {
            throw new IllegalArgumentException("not a bcm queue message: " + text);
        }
        Map<?, ?> json = (Map<?, ?>) parsed;
        // valueOf throws IllegalArgumentException for a name the enum lacks, including "null" when
        // the type value is null.
        MQMessage message = new MQMessage(MQMessageTypeEnum.valueOf(String.valueOf(json.get(TYPE))));
        Object body = json.get(BODY);
        // A missing body, or one that is not an object, leaves the body empty; the keys of the
        // body are turned into strings.
        if (body instanceof Map) {
            ((Map<?, ?>) body).forEach((k, v) -> message.sendMessage.put(String.valueOf(k), v));
        }
        return message;
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        // Null becomes a new empty map, so reading and serializing never meet a null body; a map
        // that is given is kept as it is, so later changes to it show in the message.
        this.sendMessage = sendMessage == null ? new LinkedHashMap<>() : sendMessage;
    }

    /** The value of the body under the key, or the default when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getSendMessageValue(String key, T defaultValue) {
        Object value = sendMessage.get(key);
        // The cast is unchecked: a stored value of another type fails with ClassCastException only
        // where the caller uses it. A key mapped to null also gives the default.
        return value == null ? defaultValue : (T) value;
    }

    /** The message as the text sent on the queue. */
    public String genSendMQFormatMessage() {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put(TYPE, messageType.name());
        message.put(BODY, sendMessage);
        // The WriteClassName feature adds fastjson's type markers to the text, and cast relies on
        // them to get number types back.
        return JSON.toJSONString(message, SerializerFeature.WriteClassName);
    }

    @Override
    public String toString() {
        return genSendMQFormatMessage();
    }
}
