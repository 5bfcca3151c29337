package kd.fi.bcm.common.enums.integration;

/**
 * The priority of a mapping source item: an exact item comes first, then ranges, lists and
 * patterns; an item that takes all values comes last.
 */
public enum ValueItemPriorityEnum {

    HIGH(1),
    BETWEEN(2),
    IN(3),
    LIKE(4),
    LOW(5);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
