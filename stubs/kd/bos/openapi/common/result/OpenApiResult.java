/*
 * Stand-in for the platform's open API answer: whether the call succeeded, its data or its message.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

public class OpenApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean status;
    private final transient Object data;
    private final String message;

    private OpenApiResult(boolean status, Object data, String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    public static OpenApiResult success(Object data) {
        return new OpenApiResult(true, data, null);
    }

    public static OpenApiResult fail(String message) {
        return new OpenApiResult(false, null, message);
    }

    public boolean isStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
