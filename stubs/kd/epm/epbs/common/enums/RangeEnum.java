/*
 * Stand-in for the member ranges of the platform's EPM base module (kd.epm.epbs). The index is
 * the project's range value (kd.fi.bcm.common.enums.RangeEnum): 10 the member itself, 50 the
 * member with all its descendants.
 */
package kd.epm.epbs.common.enums;

public enum RangeEnum {
    ONLY(10, "仅本身"),
    ALL(50, "全部下级（含本身）");

    private final int index;
    private final String name;

    RangeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
