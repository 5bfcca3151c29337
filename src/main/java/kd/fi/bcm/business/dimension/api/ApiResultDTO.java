/*
 * Builds the uniform result of an API call: a success flag, a payload, a message and an error
 * code. The static factories build success or failure instances, and the object is then turned
 * into a Map or a JSON string. A bare new instance reports success as true but leaves its error
 * code null, so callers rely on the factories for a consistent code.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 返回结果集
 *
 */
public class ApiResultDTO {
	// 判断是否成功
	private boolean success = true;
	// 返回一些信息
	private Object data;

	// 错误信息
	private String message;
	// 错误码
	private String errorCode;

	// 把实体变Map
	public Map<String, Object> toMap() {
		// Every one of the four keys is always present, and null fields stay in as null values,
		// since HashMap accepts them.
		Map<String, Object> ret = new HashMap<String, Object>(16);
		ret.put("success", this.isSuccess());
		ret.put("message", this.getMessage());
		ret.put("data", this.getData());
		ret.put("errorCode", this.getErrorCode());
		return ret;
	}

	/**
	 * A shortcut for fail(msg) followed by toMap, giving a map whose errorCode is "fail".
	 */
	public static Map<String, Object> failToMap(String msg) {
		return fail(msg, "fail").toMap();
	}

	public static ApiResultDTO fail(String msg) {
		return fail(msg, "fail");
	}

	/**
	 * Data is left null; for example, fail("x", "E1") maps to success=false, message="x",
	 * data=null, errorCode="E1".
	 */
	public static ApiResultDTO fail(String msg, String errorCode) {
		ApiResultDTO result = new ApiResultDTO();
		result.setSuccess(false);
		result.setMessage(msg);
		result.setErrorCode(errorCode);
		return result;
	}

	/**
	 * Message is left null and the error code is fixed to "success", even when data is null.
	 */
	public static ApiResultDTO success(Object data) {
		ApiResultDTO result = new ApiResultDTO();
		result.setSuccess(true);
		result.setData(data);
		result.setErrorCode("success");
		return result;
	}

	/**
	 * Serializes through the getters and isSuccess; an IOException is rethrown as KDBizException
	 * whose message embeds a deep string form of this object.
	 */
	public String toJsonString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			throw new KDBizException(
					String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(this)));
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
