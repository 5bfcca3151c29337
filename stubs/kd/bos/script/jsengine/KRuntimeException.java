// Stand-in for the platform's script runtime error: ends the running script with a message.
package kd.bos.script.jsengine;

public class KRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KRuntimeException(String message) {
        super(message);
    }
}
