/*
 * Entry point for BCM MQ messages. The payload is turned into a JSON string and read as an
 * MQMessage; the real body may be loaded from a stored record. The message is then passed to the
 * consumer that MessageConsumerFactory picks, unless configuration says to skip its type. If
 * reading as an MQMessage throws, the same string is read as an MQMsServiceMessage, which handles
 * itself. Both paths ack on success and discard on failure.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.MQMsServiceMessage;

/**
 * Bcm 集成产品MQ消费入口
 *
 */
public class MQConsumerFacade implements MessageConsumer {
    //判断mq消费时是否不做任何操作
    public static final String ISBCMMQDONOTHING = "isBcmMQdoNothing";
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, MQConsumerFacade.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        String jsonString;
        if (message instanceof byte[]) {
            // Byte payloads are decoded with the platform default charset.
            jsonString = new String((byte[])message);
        } else {
           jsonString = message.toString();
        }
        try{
            MQMessage msg = MQMessage.cast(jsonString);
            Map<String, Object> sendMessage = msg.getSendMessage();
            // message_text_id is used only when present and typed as Long; any other type is
            // treated as absent.
            Long messageTextId = (Long) Optional.ofNullable(sendMessage).filter(map->map.containsKey("message_text_id") && map.get("message_text_id") instanceof Long).map(map->map.get("message_text_id")).orElse(null);
            try{
                if( messageTextId != null){
                    // A stored bcm_savemessagebody record supplies the body: its messageinform
                    // JSON replaces the contents of sendMessage in place, and the consuming host's
                    // IP is written back to the record.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_savemessagebody", new QFilter[]{new QFilter("id", "=", messageTextId)});
                    Map<String, Object> messageData = JacksonUtils.fromJson(dynamicObject.getString("messageinform"), Map.class);
                    sendMessage.clear();
                    sendMessage.putAll(messageData);
                    dynamicObject.set("consumeip" , NetAddressUtils.getLocalIpAddress());
                    SaveServiceHelper.update(dynamicObject);
                }
                //判断BCM的MQ是否消费。  false--->消费 ； true ---> 不消费
                Pair<Boolean,Set<String>> mqDoConfig = ConfigServiceHelper.getMqDoNothing();
                // A message is skipped only when the flag is true and its type name is in the
                // configured set. For example, with the flag true and the set holding
                // "Type_DataCollect", DataCollect messages are not consumed but are still acked.
                if (!mqDoConfig.p1 || !mqDoConfig.p2.contains(msg.getMessageType().name())) {
                    log.startWatch();
                    MessageConsumerFactory.getConsumer(msg).onMessage(msg, messageId,resend,acker);
                    log.infoEnd(String.format("bcm-consumer message-->%s", msg.genSendMQFormatMessage()));
                }
                acker.ack(messageId);
                // The stored body is deleted after both ack and discard, so it is never loaded
                // again for a redelivery.
                DeleteServiceHelper.delete("bcm_savemessagebody" , new QFilter[]{new QFilter("id", "=", messageTextId)});
            }catch (Exception e){
                acker.discard(messageId);
                DeleteServiceHelper.delete("bcm_savemessagebody" , new QFilter[]{new QFilter("id", "=", messageTextId)});
                log.error(String.format("bcm-consumer-error,message is::%s",
                        msg.genSendMQFormatMessage()), e);
            }
        }catch (Exception ex){
            // Reached when the JSON cannot be handled as an MQMessage, or when the inner failure
            // handling itself throws; the same string is then read as a microservice message.
            MQMsServiceMessage msServiceMessage = MQMsServiceMessage.cast(jsonString);

            try{
                log.startWatch();
                msServiceMessage.onMessage(messageId,resend,acker);
                log.infoEnd(String.format("ms-consumer message-->%s",
                        msServiceMessage.genSendMQFormatMessage()));
                acker.ack(messageId);
            }catch (Exception e){
                acker.discard(messageId);
                log.error(String.format("ms-consumer-error,message is::%s",
                        msServiceMessage.genSendMQFormatMessage()), e);
            }
        }

    }
}
