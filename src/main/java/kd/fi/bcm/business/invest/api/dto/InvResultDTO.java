/*
 * Carries the outcome of an investment API call. The factories set the flag and message in one
 * step. The public no-arg constructor with setters allows an empty result, success false and
 * message null, to be filled in afterwards.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.Serializable;

/**
 * Result of an investment API call: whether it succeeded, and a message.
 */
public class InvResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;

    public InvResultDTO() {
    }

    /**
     * Private, so code outside the class builds results through the success and fail factories or
     * the setters.
     */
    private InvResultDTO(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static InvResultDTO success(String message) {
        return new InvResultDTO(true, message);
    }

    public static InvResultDTO fail(String message) {
        return new InvResultDTO(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
