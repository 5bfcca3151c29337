/*
 * Declares only the not-updated state; its code is read through getCode, and nothing here turns a
 * stored code back into a constant.
 */
package kd.fi.bcm.common.enums.template;

/**
 * Whether an organisation's report template was updated, with the code stored in its isupdate
 * field.
 */
public enum OrgRptTemplateUpdateEnum {

    NO_UPDATE("0");

    private final String code;

    OrgRptTemplateUpdateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
