/*
 * Gives each stored state a single-letter code, "A", "D" or "R", read through getValue. An
 * organisation in use has no constant here.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * The stored states of an organisation that is not in use, with the code kept in its status
 * field.
 */
public enum OrgStoreStatusEnum {

    TEMPSAVE("A"),
    DISABLE("D"),
    REMOVE("R");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
