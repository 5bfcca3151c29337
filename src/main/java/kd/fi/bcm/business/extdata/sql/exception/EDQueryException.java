/*
 * Business exception carrying only a message, used as the type for extension data query errors.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.KDBizException;

/**
 * 拓展数据查询异常
 */
public class EDQueryException extends KDBizException {

    public EDQueryException(String message) {
        super(message);
    }
}
