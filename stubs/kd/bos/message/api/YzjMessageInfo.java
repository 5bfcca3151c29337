// Stand-in for the platform's chat-app message: a text for a list of users.
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

public class YzjMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;
    private List<Long> receiverList;
    private boolean toAllUser;
    private String pubAccKey;
    private String pubAcctCode;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<Long> receiverList) {
        this.receiverList = receiverList;
    }

    public boolean isToAllUser() {
        return toAllUser;
    }

    public void setToAllUser(boolean toAllUser) {
        this.toAllUser = toAllUser;
    }

    public void setPubAccKey(String pubAccKey) {
        this.pubAccKey = pubAccKey;
    }

    public void setPubAcctCode(String pubAcctCode) {
        this.pubAcctCode = pubAcctCode;
    }
}
