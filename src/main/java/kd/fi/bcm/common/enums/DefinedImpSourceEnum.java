/*
 * Maps an imported member's stored source code to a constant and finds a source by the entity its
 * members came from.
 */
package kd.fi.bcm.common.enums;

/**
 * Where an imported user-defined member came from, with the code stored in its source field and
 * the entity the members were taken from. Members from any other source count as extend.
 */
public enum DefinedImpSourceEnum {

    extend("0", "");

    private final String index;

    private final String entityNum;

    DefinedImpSourceEnum(String index, String entityNum) {
        this.index = index;
        this.entityNum = entityNum;
    }

    public String getIndex() {
        return index;
    }

    /** The source whose members come from this entity, or null. */
    public static DefinedImpSourceEnum getEnumByEntityNum(String entityNum) {
        for (DefinedImpSourceEnum e : values()) {
            // A constant matches only if its own entity number is non-empty and equal, with letter
            // case kept, to the argument; otherwise the scan goes on and ends with null.
            if (!e.entityNum.isEmpty() && e.entityNum.equals(entityNum)) {
                return e;
            }
        }
        return null;
    }
}
