/*
 * Gives each member origin a stored number, skipping 1, which has no constant here. The number
 * cannot be derived from the ordinal: IMPORTMEM is ordinal 1 but stores 2.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * How a member was made, with the number stored in its issysmember field (1 is a preset system
 * member): by hand, imported, or through the interface.
 */
public enum DimMemTypeEnum {

    UNSYSMEM(0),
    IMPORTMEM(2),
    INTERFACE(3);

    private final int index;

    DimMemTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
