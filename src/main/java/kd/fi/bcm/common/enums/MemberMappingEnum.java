/*
 * Ties each mapped dimension to the number of the platform base data its members map to.
 */
package kd.fi.bcm.common.enums;

/**
 * The dimensions whose members map to platform base data, named after the dimension, with the
 * number of the base data they map to.
 */
public enum MemberMappingEnum {

    Entity("bos_org"),
    Year("bd_periodyear"),
    Period("bd_period");

    /**
     * The base-data number, for example "bd_period" for the Period dimension.
     */
    private final String number;

    MemberMappingEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
