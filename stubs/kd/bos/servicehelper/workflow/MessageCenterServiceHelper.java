// Stand-in for the platform's message center: see kd.bos.servicehelper.message.MessageOutbox.
package kd.bos.servicehelper.workflow;

import kd.bos.servicehelper.message.MessageOutbox;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** Writes the message and returns its id. */
    public static Long sendMessage(MessageInfo info) {
        String channel = info.getNotifyType() == null ? info.getType() : info.getType() + ":" + info.getNotifyType();
        return MessageOutbox.write(channel, info.getSenderId(), info.getUserIds(), info.getTitle(), info.getContent(),
                info.getContentUrl());
    }
}
