/*
 * Names the four ways an integration filter compares a source value, each with a lower-case word
 * used as its grouping key. getNumber is the only way to read that word.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * How a source value is compared in an integration filter: equal, in a list, between two values,
 * or like a pattern.
 */
public enum RelationEnum {

    Equal("equal"),
    In("in"),
    Between("between"),
    Like("like");

    private final String number;

    RelationEnum(String number) {
        this.number = number;
    }

    /** The key under which members of this relation are grouped. */
    public String getNumber() {
        return number;
    }
}
