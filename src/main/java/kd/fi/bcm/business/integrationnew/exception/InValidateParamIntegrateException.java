/*
 * Unchecked exception that carries only a message, so integrate services can throw it without
 * declaring it.
 */
package kd.fi.bcm.business.integrationnew.exception;

/**
 * Raised when an integrate service is started without a required part (provider, output).
 */
public class InValidateParamIntegrateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InValidateParamIntegrateException(String message) {
        super(message);
    }
}
