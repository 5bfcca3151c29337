/*
 * Holds the code each trace source carries; with no reverse lookup, matching a code means
 * comparing getCode() of each constant.
 */
package kd.fi.bcm.common.enums;

/**
 * Where a traced amount came from, by the code its trace carries.
 */
public enum DataTraceSourceEnum {

    DI_OUTPUT("DI"),
    DI_EX_OUTPUT("DIEX");

    private final String code;

    DataTraceSourceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
