/*
 * Stand-in for the business data-model response of the platform's EPM base module
 * (kd.epm.epbs): success flag, message and the data (a BizResultDataSet for a stream query).
 */
package kd.epm.epbs.business.mservice;

public class BizDataModelResponse {

    private final boolean success;
    private final String message;
    private final Object data;

    public BizDataModelResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
