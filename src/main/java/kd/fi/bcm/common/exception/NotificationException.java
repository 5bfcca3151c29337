/*
 * Unchecked, so any method can throw it without declaring it; it carries only a message and no
 * cause.
 */
package kd.fi.bcm.common.exception;

/**
 * A condition that stops an operation and is only told to the user (no fault of the program).
 */
public class NotificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
