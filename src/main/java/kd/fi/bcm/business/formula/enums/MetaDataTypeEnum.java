/*
 * Holds the type text for each supported metadata kind, and only the entity kind is defined.
 */
package kd.fi.bcm.business.formula.enums;

/**
 * Kinds of integration metadata whose reference fields V_DATA can read.
 */
public enum MetaDataTypeEnum {
    ENTITY("entity");

    private final String type;

    MetaDataTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
