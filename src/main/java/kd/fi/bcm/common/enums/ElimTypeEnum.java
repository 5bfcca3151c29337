/*
 * Resolves an elimination kind from its stored elimtype number, given either as an int or as text,
 * and the text lookup also accepts the process number.
 */
package kd.fi.bcm.common.enums;

/**
 * The kind of elimination a reconciliation makes: the number stored as its elimtype and the
 * number of the process the elimination goes to.
 */
public enum ElimTypeEnum {

    /** Intercompany transactions. */
    EIT(1, "EIT"),
    /** Equity. */
    EJE(2, "EJE"),
    /** Other eliminations. */
    EOE(3, "EOE");

    private final int value;

    private final String number;

    ElimTypeEnum(int value, String number) {
        this.value = value;
        this.number = number;
    }

    public int getValue() {
        return value;
    }

    public String getNumber() {
        return number;
    }

    /** The kind with this number, or null. */
    public static ElimTypeEnum getEnum(int value) {
        // Example: 2 returns EJE, while 0 or 4 return null.
        for (ElimTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The kind with this number written as text, or with this process number (e.g. "EIT"), or null. */
    public static ElimTypeEnum getEnum(String value) {
        for (ElimTypeEnum e : values()) {
            // A match on either form wins, so "3" and "EOE" both return EOE; letter case is kept,
            // so "eoe" gives null, as does null.
            if (String.valueOf(e.value).equals(value) || e.number.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
