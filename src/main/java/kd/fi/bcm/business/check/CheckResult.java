/*
 * Wraps the outcome of a check call as a success flag, a payload, a message and an error code. The
 * static factories build the usual shapes: success stores the data and the success code, while
 * fail and ex clear the flag and set a message and a code. fromMap and toMap convert to and from a
 * plain map using the same four keys, so a result survives a round trip through a map.
 */
package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.util.StringUtils;

public class CheckResult implements Serializable {

    private static final long serialVersionUID = 5310518619804005780L;
    
    public static final String ERRORCODE_SUCCESS = "success";
    public static final String ERRORCODE_FAIL = "fail";

    /**
     * 接口请求成功还是失败的标识
     */
    private boolean success = true;
    /**
     * 封装接口数据信息
     */
    private Object data;
    /**
     * 封装接口提示信息
     */
    private String message;
    
    private String errorCode;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return this.success;
    }

    /**
     * The cast is unchecked, so a payload of another type shows up as ClassCastException at the
     * caller's assignment.
     */
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    
    /**
     * Expects the keys that toMap writes. The success key must hold a Boolean, because a missing
     * value fails when it is unboxed for setSuccess.
     */
    protected void init(Map<String, Object> obj) {
        this.setSuccess((Boolean) obj.get("success"));
        this.setMessage((String) obj.get("message"));
        this.setData(obj.get("data"));
        this.setErrorCode((String) obj.get("errorCode"));
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> ret = new HashMap<>(16);
        ret.put("success", this.getSuccess());
        ret.put("message", this.getMessage());
        ret.put("data", this.getData());
        ret.put("errorCode", this.getErrorCode());
        return ret;
    }

    public static CheckResult fail(String msg) {
        return fail(msg, ERRORCODE_FAIL);
    }
    
    public static CheckResult fail(String msg, String errorCode) {
        CheckResult result = new CheckResult();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * Leaves the message null and sets only the data, the flag and the success code.
     */
    public static CheckResult success(Object data) {
        CheckResult result = new CheckResult();
        result.setSuccess(true);
        result.setData(data);
        result.setErrorCode(ERRORCODE_SUCCESS);
        return result;
    }

    /**
     * Always clears the flag and copies the exception message. The error code is the KDException
     * error code's text when that code is non-empty, and fail otherwise. For example, an
     * IllegalStateException yields success false and errorCode fail.
     */
    public static CheckResult ex(Throwable ex) {
        CheckResult result = new CheckResult();
        result.setSuccess(false);
        result.setMessage(ex.getMessage());
        if (ex instanceof KDException && !StringUtils.isEmpty(((KDException) ex).getErrorCode().getCode()) ) {
            result.setErrorCode(((KDException) ex).getErrorCode().toString());
        } else {
            result.setErrorCode(ERRORCODE_FAIL);
        }
        return result;
    }

    public static CheckResult fromMap(Map<String, Object> ret) {
        CheckResult apiret = new CheckResult();
        apiret.init(ret);
        return apiret;
    }

    public static Map<String, Object> toMap(CheckResult result) {
        return result.toMap();
    }
}
