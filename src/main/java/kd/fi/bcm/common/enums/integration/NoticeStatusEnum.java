/*
 * Pairs each notice and calculation state of an integration notice with the one-character code
 * kept in its status fields. That code is the only data each state carries.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The notice and calculation state of an integration notice, with the code stored in its
 * status fields.
 */
public enum NoticeStatusEnum {

    NOT_NOTIFIED("0"),
    NOT_NEED_NOTIFY("1"),
    NOT_CALCULATED("2"),
    CALCULATED("3"),
    NOT_NEED_CALCULATE("4"),
    FAIL_NOT_NEED_CALCULATE("5");

    private final String value;

    NoticeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
