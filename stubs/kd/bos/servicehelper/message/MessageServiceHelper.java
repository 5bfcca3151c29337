// Stand-in for the platform's message sending service: see MessageOutbox.
package kd.bos.servicehelper.message;

import java.util.Collections;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.YzjMessageInfo;

public class MessageServiceHelper {

    private MessageServiceHelper() {
    }

    public static void sendYzjMessage(YzjMessageInfo info) {
        MessageOutbox.write("yzj", null, info.isToAllUser() ? Collections.singletonList("all") : info.getReceiverList(),
                null, info.getContent(), null);
    }

    public static void sendEmail(EmailInfo info) {
        MessageOutbox.write("email", null, info.getReceiver(), info.getTitle(), info.getContent(), null);
    }

    public static void sendShortMessage(ShortMessageInfo info) {
        MessageOutbox.write("sms", null, info.getPhone(), null, info.getMessage(), null);
    }
}
