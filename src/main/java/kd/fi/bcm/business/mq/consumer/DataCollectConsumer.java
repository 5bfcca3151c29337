/*
 * Runs a data-collection job that arrives over MQ: onMessage reads the context string and the
 * organisation id list from the message and passes both to DataCollectService.excuteFromMQ.
 */
package kd.fi.bcm.business.mq.consumer;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.DataCollectService;

/**
 * MQ任务的消费者
 */
public class DataCollectConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(OpEventLogConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {

        String ctx = (String) message.getSendMessageValue("dataCollectCtx", null);

        List<Long> org = (List<Long>) message.getSendMessageValue("dataCollectOrg", null);
        // Any failure is only logged and never rethrown, and the acker is not used here, so the
        // handler returns normally whether or not the job worked.
        try {
            DataCollectService.excuteFromMQ(org, ctx);
        } catch (Exception e) {
            LOG.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }

    }
}
