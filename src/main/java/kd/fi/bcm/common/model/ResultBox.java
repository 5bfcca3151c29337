/*
 * Collects the messages of an operation and decides success from them: the result fails as soon as
 * one of its messages is an error, while tips are kept without changing that. Callers chain add,
 * addError and addTip, merge partial results with append, and then test isSuccess or one of its
 * negations and read the messages joined by newlines. The code and data travel alongside; only the
 * code shows up in toString.
 */
package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The result of an operation: its messages (an error makes it fail, a tip does not), a code and
 * data.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in insertion order; getMessageList returns this list itself, so a caller can change the
     * messages directly.
     */
    private final List<MessageInfo> messageList = new ArrayList<>();
    private String code;
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    /** Adds a message that makes the result fail. */
    public ResultBox add(String message) {
        return addError(message);
    }

    public ResultBox addError(String message) {
        messageList.add(new MessageInfo(message, true));
        return this;
    }

    /** Adds a message that leaves the result successful. */
    public ResultBox addTip(String message) {
        messageList.add(new MessageInfo(message, false));
        return this;
    }

    /** Takes the messages of the other result. */
    public ResultBox append(ResultBox other) {
        if (other != null) {
            // A null result adds nothing; the other result's MessageInfo objects are added as they
            // are, not rebuilt.
            messageList.addAll(other.messageList);
        }
        return this;
    }

    public boolean isSuccess() {
        // Worked out again on each call, so an empty result succeeds; a single error among any
        // number of tips makes it fail.
        return messageList.stream().noneMatch(MessageInfo::isError);
    }

    public boolean isNotSuccess() {
        return !isSuccess();
    }

    /** Whether the result failed. */
    public boolean isError() {
        return isNotSuccess();
    }

    public List<MessageInfo> getMessageList() {
        return messageList;
    }

    /** The messages, one a line. */
    public String getMessageText() {
        return messageList.stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // With code "E1" and the messages "a" and "b" this gives "E1:a\nb"; with no code it gives
        // only the joined text.
        return (code == null ? "" : code + ":") + getMessageText();
    }
}
