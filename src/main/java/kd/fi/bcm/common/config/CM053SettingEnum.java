/*
 * Names the three CM053 setting choices and the string code each is stored under, which is read
 * through getValue.
 */
package kd.fi.bcm.common.config;

/**
 * What the merge control setting (CM053) does for a scenario.
 */
public enum CM053SettingEnum {
    ONLY_TIP("1"),
    FORBIDDEN_MERGE("2"),
    NOT_CONTROL("3");

    private final String value;

    CM053SettingEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
