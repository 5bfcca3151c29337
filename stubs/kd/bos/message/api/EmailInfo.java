// Stand-in for the platform's e-mail message.
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

public class EmailInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;
    private String content;
    private List<String> receiver;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }
}
