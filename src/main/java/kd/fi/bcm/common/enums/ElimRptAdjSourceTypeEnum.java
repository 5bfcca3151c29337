/*
 * Pairs each stored sourcetype number, 1 to 11 in declaration order, with a script code; getEnum
 * resolves the number, and no lookup by script code is provided.
 */
package kd.fi.bcm.common.enums;

/**
 * How an adjustment or elimination head was made: the number stored in its sourcetype field,
 * and a short code for scripts.
 */
public enum ElimRptAdjSourceTypeEnum {

    MANUAL(1, "manual"),
    AUTO(2, "auto"),
    LINK(3, "link"),
    CONTINUE(4, "continue"),
    SHARE(5, "share"),
    CHARGE(6, "charge"),
    IMPORT(7, "import"),
    COPY(8, "copy"),
    COMMON_PAPER(9, "commonpaper"),
    SHEETINV(10, "sheetinv"),
    AUTO_INTEGRATE(11, "autointegrate");

    private final int value;

    private final String number;

    ElimRptAdjSourceTypeEnum(int value, String number) {
        this.value = value;
        this.number = number;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    /** The source type with this number, or null. */
    public static ElimRptAdjSourceTypeEnum getEnum(int value) {
        // Compares ints with ==, so 0, negatives, or 12 and above return null. Example: 9 returns
        // COMMON_PAPER.
        for (ElimRptAdjSourceTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
