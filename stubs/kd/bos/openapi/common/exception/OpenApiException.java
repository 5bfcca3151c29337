/*
 * Stand-in for the platform's open API failure.
 */
package kd.bos.openapi.common.exception;

public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OpenApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
