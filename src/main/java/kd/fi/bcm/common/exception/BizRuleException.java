/*
 * Passes either a ready message or an ErrorCode with its arguments to KDBizException.
 * ScriptAnalyzeException extends this class, so catching it also takes errors from reading
 * scripts.
 */
package kd.fi.bcm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * An error of a business rule script, shown to its author.
 */
public class BizRuleException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public BizRuleException(String message) {
        super(message);
    }

    public BizRuleException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
