/*
 * Lists the preset organisation change types with their number and default sequence. getValue and
 * getCode both give the number, and getEnumByValue4Rule maps a stored number back to a preset
 * type, returning null for any other number.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset business changes of an organisation in a merge structure (it joins or leaves the
 * scope, and how). The number is that of the preset investment change type and of the change
 * kept on a business record; the default sequence orders the preset types.
 */
public enum OrgBizChangeTypeEnum {

    initNewlyAdded("initNewlyAdded", 1),
    newAdd("newAdd", 2),
    mergerNewlyAdded("mergerNewlyAdded", 3),
    sameControlNewlyAdded("sameControlNewlyAdded", 4),
    liquidationNewlyAdded("liquidationNewlyAdded", 5),
    newSetMergeEnable("newSetMergeEnable", 6),
    newSetMergeDisable("newSetMergeDisable", 7),
    sameControlDisposal("sameControlDisposal", 8),
    liquidationDisposal("liquidationDisposal", 9),
    disable("disable", 10);

    private final String value;

    /**
     * The order of the preset types, running from 1 for initNewlyAdded to 10 for disable.
     */
    private final int defaultDseq;

    OrgBizChangeTypeEnum(String value, int defaultDseq) {
        this.value = value;
        this.defaultDseq = defaultDseq;
    }

    public String getValue() {
        return value;
    }

    /** The number of the preset change type. */
    public String getCode() {
        // Returns the same field as getValue, so both give the identical number.
        return value;
    }

    public int getDefaultDseq() {
        return defaultDseq;
    }

    /** The preset change with this change type number, or null for a user-defined type. */
    public static OrgBizChangeTypeEnum getEnumByValue4Rule(String value) {
        // Equality is tested on the constant's value, so a null or user-defined number returns
        // null without throwing.
        for (OrgBizChangeTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
