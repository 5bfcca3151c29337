/*
 * Assigns mapping codes out of declaration order: TARGET_DEFAULT is "2" though declared last, and
 * COMBO is "4". Never rely on ordinals here.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * The kind of a dimension mapping, with the code stored as its mappedtype.
 */
public enum DimMappTypeEnum {

    SIMPLE("1"),
    COMBO("4"),
    SPECIAL("3"),
    TARGET_DEFAULT("2");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
