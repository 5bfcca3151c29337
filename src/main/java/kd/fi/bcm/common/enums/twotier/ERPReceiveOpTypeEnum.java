/*
 * Maps receive actions to the optype codes "1" to "4"; getOpType exposes the code, and there is no
 * reverse lookup, so stored codes are compared by callers.
 */
package kd.fi.bcm.common.enums.twotier;

/**
 * What is to be done with received ERP data, with the code stored as a receive mapping's optype.
 */
public enum ERPReceiveOpTypeEnum {

    MAPPING("1"),
    UPDATE("2"),
    IGNORE_UPDATE("3"),
    DELETE("4");

    private final String opType;

    ERPReceiveOpTypeEnum(String opType) {
        this.opType = opType;
    }

    public String getOpType() {
        return opType;
    }
}
