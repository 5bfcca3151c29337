// Stand-in for the platform's text message to phones.
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

public class ShortMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private List<String> phone;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }
}
