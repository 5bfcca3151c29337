/*
 * An unchecked exception with a message and an optional cause; the parser throws it on bad syntax
 * and the evaluator returns it as a value.
 */
package kd.fi.bcm.fel.exception;

/**
 * Failure of an expression evaluation. The engines hand it back as a result value instead of
 * throwing it.
 */
public class EvalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvalException(String msg) {
        super(msg);
    }

    public EvalException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
