/*
 * Unchecked exception carrying only a message, so methods that raise it need no throws clause.
 */
package kd.fi.bcm.business.formula.calculate.exception;

/**
 * A formula parameter that is missing or does not fit.
 */
public class InvalidParamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(String msg) {
        super(msg);
    }
}
