/*
 * Matches a V_DATA source code to its kind, ignoring case and surrounding spaces, so " RPT " finds
 * RPT.
 */
package kd.fi.bcm.business.formula.enums;

/**
 * The kinds of data source a V_DATA formula reads; the type is the code written as the formula's
 * first parameter.
 */
public enum VDataTypeEnum {
    CM("cm"),
    CM_ETX("cmext"),
    RPT("rpt"),
    EB("eb"),
    ISC("isc"),
    EPM("epm");

    private final String type;

    VDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Case-insensitive; null for an unknown code.
     */
    public static VDataTypeEnum getVDataTypeByType(String type) {
        for (VDataTypeEnum e : values()) {
            // A null type is compared as an empty string, which no code equals, so the result is
            // null.
            if (e.type.equalsIgnoreCase(type == null ? "" : type.trim())) {
                return e;
            }
        }
        return null;
    }
}
