/*
 * Gives the three copy choices for a merge node the codes "1" to "3", read through type().
 */
package kd.fi.bcm.common.enums.invest;

/**
 * What a period copy of a merge node takes along, by the code of the choice.
 */
public enum InvCopyWayEnum {

    NODE_ONLY("1"),
    NODE_AND_SUB("2"),
    ENTITY_AND_SUB("3");

    private final String type;

    InvCopyWayEnum(String type) {
        this.type = type;
    }

    public String type() {
        return type;
    }
}
