/*
 * Unchecked exception that carries a message and its cause for a failed org merge run.
 */
package kd.fi.bcm.business.allinone.exception;

/**
 * 组织执行智能合并时的异常（已写入执行日志后抛出）
 */
public class BcmCslException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BcmCslException(String message, Throwable cause) {
        super(message, cause);
    }
}
