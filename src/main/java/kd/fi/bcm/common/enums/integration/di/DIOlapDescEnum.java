/*
 * Gives each reason a data integration row missed the cube a one-character code, returned by
 * getIndex, to store as the row's message.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * Why a data integration row was not written to the cube, by the code stored as its message.
 */
public enum DIOlapDescEnum {

    CONVERT_ERROR("1"),
    EXTEND_UNIQUE("2");

    private final String index;

    DIOlapDescEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
