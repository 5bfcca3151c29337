/*
 * Ranks check outcomes by indexes that equal their ordinals, 0 to 2. Comparing getIndex or
 * declaration order therefore puts FAIL above NOFORMULA above SUCCESS.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * The outcome of a report check: passed, nothing to check, or failed. Of several outcomes the one
 * with the larger index stands.
 */
public enum CheckResultenum {

    SUCCESS(0),
    NOFORMULA(1),
    FAIL(2);

    private final int index;

    CheckResultenum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
