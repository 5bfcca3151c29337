/*
 * Gives each holding change its stored code through getIndex, from 0 for no change to 3 for
 * disabling.
 */
package kd.fi.bcm.common.enums;

/**
 * How a change type changes a holding, with the code stored in its change field.
 */
public enum ChangeEnum {

    NoChange("0"),
    Increase("1"),
    Decrease("2"),
    Disable("3");

    private final String index;

    ChangeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
