/*
 * Maps adjustment journal types to the code in journaltype; getEumByKey turns a stored code back
 * into the type.
 */
package kd.fi.bcm.common.enums;

/**
 * The journal type of an adjustment, with the code stored in its journaltype field: a normal
 * adjustment, or one carried on to the next period or year.
 */
public enum JournalTypeEnum {

    NORMAL("1"),
    PERIOD("2"),
    YEAR("3");

    private final String key;

    JournalTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The journal type with this code, or null. */
    public static JournalTypeEnum getEumByKey(String key) {
        // Equality is tested on the constant's key, so a null key returns null instead of
        // throwing; "2" gives PERIOD.
        for (JournalTypeEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }
}
