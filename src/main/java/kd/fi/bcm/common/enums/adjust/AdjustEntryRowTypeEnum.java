/*
 * Maps generated adjustment row kinds to the number in entryrowtype.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The kind of a generated adjustment entry row, with the number stored in its entryrowtype
 * field: a currency difference or a rate difference.
 */
public enum AdjustEntryRowTypeEnum {

    CURR_DIFF(1),
    RATE_DIFF(2);

    /**
     * The stored entryrowtype number: 1 for a currency difference, 2 for a rate difference.
     */
    private final int value;

    AdjustEntryRowTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
