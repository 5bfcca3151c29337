/*
 * Plain result holder for API calls: a success flag that starts as true under the no-argument
 * constructor, plus an untyped payload in backData, both replaceable through setters.
 */
package kd.fi.bcm.business.model.excel;

import kd.sdk.annotation.SdkDeprecated;

public class ApiResponseModel {

    private boolean success = true;
    private Object backData;

    public ApiResponseModel() {

    }

    public ApiResponseModel(boolean success, Object backData) {
        this.success = success;
        this.backData = backData;
    }

    @SdkDeprecated
    public boolean isSuccess() {
        return this.success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @SdkDeprecated
    public Object getBackData() {
        return backData;
    }

    public void setBackData(Object backData) {
        this.backData = backData;
    }
}
