/*
 * Turns the application's publish requests into queue messages: each public method builds an
 * ordered body of named values, wraps it in an MQMessage of a fixed type and sends the message's
 * JSON text through the platform's local message queues. Only the two integration runs can choose
 * the special queue; batch and data-trace messages always go to the ordinary one. A consumer that
 * reads the body through getSendMessageValue finds each value under exactly the key written here,
 * so a key renamed here must be renamed where it is read.
 */
package kd.fi.bcm.common.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mq.LocalMessageQueues;

/**
 * Publishes the application's messages (kd.bos.mq) to its queue, or to the queue of the special
 * service nodes when asked; the host has the message consumer (business.mq.consumer.MQConsumerFacade)
 * listen on both.
 */
public class MQCommonPublisher {

    /** The application's queue. */
    public static final String QUEUE = "bcm_mq";
    /** The queue of the nodes kept for heavy work (isUseSpecialService). */
    public static final String SPECIAL_QUEUE = "bcm_mq_special";

    private MQCommonPublisher() {
    }

    private static void publish(MQMessageTypeEnum type, Map<String, Object> body, boolean special) {
        MQMessage message = new MQMessage(type);
        message.setSendMessage(body);
        // The flag only picks the queue name; the message text is the same on both queues.
        LocalMessageQueues.publish(special ? SPECIAL_QUEUE : QUEUE, message.genSendMQFormatMessage());
    }

    /**
     * Pairs the arguments up as key, value, key, value: body("a", 1, "b", 2) gives {a=1, b=2} in
     * that order, and a repeated key keeps only its last value. Keys must be Strings or the cast
     * fails, and an odd number of arguments throws ArrayIndexOutOfBoundsException when the last
     * key looks for its value.
     */
    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /** A data integration run of the integration entity (serialized). */
    public static void publishDIDataIntegration(String intEntity, boolean useSpecialService) {
        publish(MQMessageTypeEnum.Type_DIIntegration, body("intEntity", intEntity), useSpecialService);
    }

    /** A batch of a data integration run (its serialized contentMap and paramMap). */
    public static void publishDIDataIntegrationBat(String mqMap) {
        publish(MQMessageTypeEnum.Type_DIIntegrationBat, body("mqMap", mqMap), false);
    }

    /** An integration run of the integration entity (serialized). */
    public static void publishDataIntegration(String intEntity, boolean isEntryIntergate, boolean useSpecialService) {
        // The flag goes into the body as a Boolean under the key spelled isEntryIntergate, and a
        // reader must use that spelling.
        publish(MQMessageTypeEnum.Type_Integration, body("intEntity", intEntity, "isEntryIntergate", isEntryIntergate), useSpecialService);
    }

    /** The data origins (JSON) of a save to store, and the ones (JSON) to delete. */
    public static void publishDataTraceInfo(String dataFromList, String deleteIds, Long saveId, Long modelId) {
        // The ids go in as Long objects; MQMessage writes them with their type, so a consumer
        // reads them back as Long.
        publish(MQMessageTypeEnum.Type_DataTrace_DataFrom,
                body("dataFromList", dataFromList, "deleteIds", deleteIds, "saveId", saveId, "modelId", modelId), false);
    }

    /** The data origins (JSON) of extended data to store, and the ones (JSON) to delete. */
    public static void publishDataTraceInfoEx(String dataFromList, String deleteIds, Long extendsmodelId, Long modelId) {
        publish(MQMessageTypeEnum.Type_DataTrace_DataFrom_Ex,
                body("dataFromList", dataFromList, "deleteIds", deleteIds, "extendsmodelId", extendsmodelId, "modelId", modelId), false);
    }
}
