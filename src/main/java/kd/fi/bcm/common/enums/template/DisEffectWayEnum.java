/*
 * Stores the numeric effectway codes. isApply compares a raw stored number with APPLY's index, so
 * any value other than 1, including 0, counts as not applying.
 */
package kd.fi.bcm.common.enums.template;

/**
 * How a template distribution row acts, with the number stored in its effectway field: it
 * applies to the organisations, or excepts them.
 */
public enum DisEffectWayEnum {

    APPLY(1),
    EXCEPETION(2);

    private final int index;

    DisEffectWayEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** Whether the stored number is that of an applying row. */
    public static boolean isApply(int index) {
        return APPLY.index == index;
    }
}
