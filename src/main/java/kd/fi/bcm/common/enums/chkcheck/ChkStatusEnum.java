/*
 * Gives each check state a number from 0 to 3 that equals its ordinal. getStatusEnum maps a stored
 * number back to its state.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * The check state of a report, with the number stored in its checkedstatus and chkresult fields.
 */
public enum ChkStatusEnum {

    UNCHECK(0),
    PASS(1),
    UNPASS(2),
    NOFORMULA(3);

    private final int status;

    ChkStatusEnum(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /** The state with this number, or null. */
    public static ChkStatusEnum getStatusEnum(int status) {
        // A linear scan over four values. A number such as 5 or -1 matches nothing and gives null,
        // so callers must check for null.
        for (ChkStatusEnum e : values()) {
            if (e.status == status) {
                return e;
            }
        }
        return null;
    }
}
