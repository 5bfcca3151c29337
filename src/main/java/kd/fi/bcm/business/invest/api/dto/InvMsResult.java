/*
 * Builds a result holding a numeric code, a message and an optional data payload. Results come
 * only from success() or fail(ResultEnum), because the constructor is private. setMessage and
 * setData return the same instance for chaining, and toString renders the object as JSON.
 */
package kd.fi.bcm.business.invest.api.dto;

import java.io.IOException;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * @Description 字段作用：结果集
 */
public class InvMsResult {
    private int code;
    private String message;
    private Object data;

    public static InvMsResult fail(ResultEnum resultEnum) {
        return new InvMsResult(resultEnum);
    }

    public static InvMsResult success() {
        return new InvMsResult(ResultEnum.SUCCESS);
    }

    /**
     * Copies the enum code and loads its localised text now, so the message is fixed as a String
     * from the moment the result is created.
     */
    private InvMsResult(ResultEnum resultEnum){
        this.code = resultEnum.code;
        this.message = resultEnum.message.loadKDString();
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public InvMsResult setMessage(String message) {
        this.message = message;
        return this;
    }

    public Object getData() {
        return data;
    }

    public InvMsResult setData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        try {
            return JSONUtils.toString(this);
        } catch (IOException e) {
            // A serialisation failure surfaces as a KDBizException carrying the object's deep
            // string form, not as a checked IOException.
            throw new KDBizException(String.format("convert Objct [%s] to json error!", ToStringHelper.deepToString(this)));
        }
    }


    /**
     * Each constant pairs the code copied into a result with the multi-language message entry that
     * the constructor loads.
     */
    public enum ResultEnum {
        SUCCESS(200, new MultiLangEnumBridge("操作成功。","InvMsResult_1", "fi-bcm-business")),
        PARAM_ERROR(400, new MultiLangEnumBridge("入参异常。","InvMsResult_2", "fi-bcm-business")),
        PERMISSION_DENIED(403, new MultiLangEnumBridge("权限校验失败。","InvMsResult_3", "fi-bcm-business")),
        BUSINESS_REFUSE(422, new MultiLangEnumBridge("业务校验失败。","InvMsResult_4", "fi-bcm-business")),
        BUSINESS_EXCEPTION(500, new MultiLangEnumBridge("服务发生异常。","InvMsResult_5", "fi-bcm-business"));
        int code;
        MultiLangEnumBridge message;

        ResultEnum(int code, MultiLangEnumBridge message) {
            this.code = code;
            this.message = message;
        }

        public int getCode(){
            return this.code;
        }
    }
}
