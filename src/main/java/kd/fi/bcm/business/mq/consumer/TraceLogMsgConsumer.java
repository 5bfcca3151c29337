/*
 * Stores one bcm_traceoplog row for each message. The fields are copied as they are, and the
 * operation date is turned into a Date. Unlike the adjustment log consumer, every field is set
 * directly, so the entity must declare each one.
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
 * Keeps a data trace operation log row (bcm_traceoplog, table t_bcm_traceoplog): user, operation,
 * its description, time, trace id, detail and the unique id of the traced data.
 */
public class TraceLogMsgConsumer implements IConsumer {

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        // A message that is delivered again gives a second row.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_traceoplog");
        log.set("username", message.getSendMessageValue("username", null));
        log.set("opname", message.getSendMessageValue("opname", null));
        log.set("opdesc", message.getSendMessageValue("opdesc", null));
        Object opdate = message.getSendMessageValue("opdate", null);
        // A Number is read as epoch milliseconds, null becomes the current time, and any other
        // value is stored as it is.
        log.set("opdate", opdate instanceof Number ? new Date(((Number) opdate).longValue()) : opdate == null ? new Date() : opdate);
        log.set("traceid", message.getSendMessageValue("traceid", null));
        log.set("detail", message.getSendMessageValue("detail", null));
        log.set("uniqueid", message.getSendMessageValue("uniqueid", null));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
