/*
 * Builds platform ErrorCode objects whose message is the localized template looked up for the
 * code.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the application, with their messages (their %s take the exception's arguments).
 */
public class FiBcmErrorCode {

    private FiBcmErrorCode() {
    }

    public static ErrorCode create(String code) {
        return new ErrorCode(code, message(code));
    }

    private static String message(String code) {
        // Known codes map to localized message templates; any other code becomes its own message,
        // so create never fails on an unknown code.
        switch (code) {
            case "fi.bcm.scriptfunctionParameterError":
                // This template uses positional %1$s and %2$s: the function comes first, the
                // parameter second.
                return ResManager.loadKDString("函数%1$s的参数%2$s不正确。", "FiBcmErrorCode_0", "fi-bcm-common");
            case "fi.bcm.scriptfunctionInternalError":
                return ResManager.loadKDString("函数%s执行出错。", "FiBcmErrorCode_1", "fi-bcm-common");
            case "fi.bcm.scriptfunctionSolutionError":
                return ResManager.loadKDString("函数%s找不到对应的方案。", "FiBcmErrorCode_2", "fi-bcm-common");
            default:
                return code;
        }
    }
}
