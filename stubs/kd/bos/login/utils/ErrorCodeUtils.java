/*
 * Stand-in for the platform's error codes of the web layer.
 */
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public final class ErrorCodeUtils {

    public static final String SYSTEM_ERROR = "bos.systemError";

    private ErrorCodeUtils() {
    }

    /** A system error with the message. */
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode(SYSTEM_ERROR, message);
    }
}
