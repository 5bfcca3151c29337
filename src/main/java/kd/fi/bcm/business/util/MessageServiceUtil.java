/*
 * Static wrapper that passes a title, content and user ids to
 * MessageBcmServiceHelper.sendNoticeMessage, with null as the last argument.
 */
package kd.fi.bcm.business.util;

import java.util.List;

import kd.fi.bcm.business.message.MessageBcmServiceHelper;

/**
 * 消息发送
 */
public class MessageServiceUtil {

    private MessageServiceUtil() {
    }

    /**
     * Sends the users a system notice of the message center.
     */
    public static void sendMessageByNotice(String title, String content, List<Long> userIds) {
        MessageBcmServiceHelper.sendNoticeMessage(title, content, userIds, null);
    }
}
