/*
 * Holds the template usage codes; only the compiling usage, "1", is defined.
 */
package kd.fi.bcm.common.enums;

/**
 * What a template is used for, with the code stored in its usage field.
 */
public enum TemplateUsageEnum {

    /** Templates reports are compiled with. */
    FORWEAVE("1");

    /**
     * The value compared with a template's usage field.
     */
    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
