/*
 * Maps each extended data model group to the code kept as its group type. getEnumByIndex turns a
 * stored code back into the group.
 */
package kd.fi.bcm.common.enums;

/**
 * The group of an extended data model, with the code stored as its group type. Common models keep
 * their data in bcm_extenddata, the others in bcm_extenddata_bus.
 */
public enum ExtendDimGroupType {

    COMMON("1"),
    TRANSACTION("2"),
    EQUITY("3");

    private final String index;

    ExtendDimGroupType(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The group with this code, or null. */
    public static ExtendDimGroupType getEnumByIndex(String index) {
        // Matches by string equality on the constant's own code, so a null or unknown code (for
        // example "4") falls through and returns null rather than throwing.
        for (ExtendDimGroupType e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
