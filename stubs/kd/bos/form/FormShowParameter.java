/*
 * Stand-in for the platform's form show parameter: what a form is opened with. A holder: it keeps
 * what is set on it and gives it back.
 */
package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String formId;
    private String pageId;
    private String caption;
    private String appId;
    private String serviceAppId;
    private OperationStatus status = OperationStatus.ADDNEW;
    private final OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();

    /**
     * Builds a parameter from a map: "formId" names the form, "pkId" opens that record (a
     * BaseShowParameter), every other entry becomes a custom parameter.
     */
    public static FormShowParameter createFormShowParameter(Map<String, Object> parameters) {
        Map<String, Object> params = new HashMap<>(parameters);
        Object formId = params.remove("formId");
        FormShowParameter result;
        if (params.containsKey("pkId")) {
            BaseShowParameter base = new BaseShowParameter();
            base.setPkId(params.remove("pkId"));
            result = base;
        } else {
            result = new FormShowParameter();
        }
        result.setFormId(formId == null ? null : formId.toString());
        result.setCustomParams(params);
        return result;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app whose services serve the form; the form's own app when none is set. */
    public String getServiceAppId() {
        return serviceAppId == null ? appId : serviceAppId;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = new HashMap<>(customParams);
    }
}
