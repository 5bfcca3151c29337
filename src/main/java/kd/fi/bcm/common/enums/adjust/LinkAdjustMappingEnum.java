/*
 * Gives each linked-adjustment source a fixed code, "1" to "4" in declaration order, read through
 * getBizType. No lookup from a code back to its constant exists.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * What a linked adjustment was made from, with the code stored as the mapping's biztype.
 */
public enum LinkAdjustMappingEnum {

    CHECK_RECORD("1"),
    API_CHECK_RECORD("2"),
    INTER_TRADE_ADJSETTING("3"),
    INTER_TRADE_EXTDATA("4");

    private final String bizType;

    LinkAdjustMappingEnum(String bizType) {
        this.bizType = bizType;
    }

    public String getBizType() {
        return bizType;
    }
}
