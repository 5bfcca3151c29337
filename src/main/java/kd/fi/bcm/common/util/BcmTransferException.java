/*
 * A business exception for errors passed from a step to the larger run, with its message and an
 * optional cause for the stack trace.
 */
package kd.fi.bcm.common.util;

import kd.bos.exception.KDBizException;

/**
 * An error raised in a step of a longer run that is handed on to the run, with its cause.
 */
public class BcmTransferException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public BcmTransferException(String message) {
        super(message);
    }

    public BcmTransferException(String message, Throwable cause) {
        super(message);
        // The superclass gets only the message, so the cause is attached afterwards;
        // Throwable.initCause throws IllegalStateException if a cause is already set.
        initCause(cause);
    }
}
