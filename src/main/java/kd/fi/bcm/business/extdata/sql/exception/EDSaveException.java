/*
 * Defines the business exception raised when saving extended data fails. It also holds a static
 * helper that swaps raw database batch-update messages for friendly localized ones; the helper
 * only rewrites the error code, and callers still construct the exception themselves.
 */
package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class EDSaveException extends KDBizException {
    public EDSaveException(String message) {
        super(message);
    }

    public EDSaveException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    /**
     * 处理长度超限、精度超限错误,使返回信息友好
     * 	java.sql.BatchUpdateException: A field with precision 30, scale 10 must round to an absolute value less than 10^20.
     * 	java.sql.BatchUpdateException: value too long for type character varying(32).
     */
    public static ErrorCode transErrorCodeMsg(ErrorCode errorCode){
        // A null code or null message is returned unchanged; otherwise the message is matched by
        // substring, and messages that match neither case pass through untouched.
        if(errorCode==null||errorCode.getMessage()==null){return errorCode;}
        if(errorCode.getMessage().contains("value too long for type character")){
            // The replacement code has an empty code string, so only the localized message carries
            // meaning.
            errorCode=new ErrorCode("",ResManager.loadKDString("文本字段值超长，请重新录入。","EDSaveException_1", "fi-bcm-business"));
        }else if(errorCode.getMessage().contains("A field with precision")||
                errorCode.getMessage().contains("must round to an absolute value less than")){
            errorCode=new ErrorCode("",ResManager.loadKDString("字段值大小或精度超出范围，请重新录入。","EDSaveException_2", "fi-bcm-business"));
        }
        return errorCode;
    }

    public EDSaveException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
