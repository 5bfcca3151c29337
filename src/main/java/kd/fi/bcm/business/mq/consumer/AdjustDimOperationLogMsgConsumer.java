/*
 * Stores one row of bcm_adjustoper_log for each message. Each message value is copied to its field
 * through set, which skips fields the entity does not declare. Dimension keys are stored as text.
 * The time is taken from createTime, or set to now when it is missing. The row is saved straight
 * away.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;

/**
 * Keeps the dimension operation tags of an adjustment run (bcm_adjustoper_log): model, scenario,
 * year, period, operation type, dimension keys, special source key, the serialized tags, the trace
 * id and the time. Fields the log entity does not declare are left out.
 */
public class AdjustDimOperationLogMsgConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // A new row is created for each message, so a message that is delivered again gives a
        // second row.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_adjustoper_log");
        set(log, "model", message.getSendMessageValue("modelId", null));
        set(log, "scene", message.getSendMessageValue("sceneId", null));
        set(log, "year", message.getSendMessageValue("yearId", null));
        set(log, "period", message.getSendMessageValue("periodId", null));
        set(log, "opertype", message.getSendMessageValue("opertype", null));
        // Stored as the value's toString text, whatever type the sender put in.
        Object dimKeys = message.getSendMessageValue("dimKeys", null);
        set(log, "dimkeys", dimKeys == null ? null : dimKeys.toString());
        set(log, "specialsourcekey", message.getSendMessageValue("specialSourceKey", null));
        set(log, "content", message.getSendMessageValue("content", null));
        set(log, "traceid", message.getSendMessageValue("traceId", null));
        // A Date is kept as it is. A Number is read as epoch milliseconds. Anything else, null
        // included, becomes the current time.
        Object createTime = message.getSendMessageValue("createTime", null);
        set(log, "optime", createTime instanceof Date ? createTime
                : createTime instanceof Number ? new Date(((Number) createTime).longValue()) : new Date());
        // Saved on its own, outside any batch.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private static void set(DynamicObject log, String field, Object value) {
        // Checking the entity's declared properties stops a field the entity lacks from failing
        // the whole message; that value is simply dropped.
        if (log.getDataEntityType().getProperties().containsKey(field)) {
            log.set(field, value);
        }
    }
}
