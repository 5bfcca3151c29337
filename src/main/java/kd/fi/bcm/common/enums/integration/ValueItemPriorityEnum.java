/*
 * Gives each kind of source item one rank, from 5 for HIGH down to 1 for LOW, read through
 * getValue. For example, a BETWEEN item (4) outranks a LIKE item (2).
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The priority of a mapping source item: an exact item comes first, then ranges, lists and
 * patterns; an item that takes all values comes last. The larger value wins.
 */
public enum ValueItemPriorityEnum {

    HIGH(5),
    BETWEEN(4),
    IN(3),
    LIKE(2),
    LOW(1);

    private final int value;

    ValueItemPriorityEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
