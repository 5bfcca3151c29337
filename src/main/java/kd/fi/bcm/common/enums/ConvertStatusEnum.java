/*
 * Gives each translation state its stored code through getIndex; the updated state, code 2, is the
 * only one listed.
 */
package kd.fi.bcm.common.enums;

/**
 * The state of a translation record, with the code stored in its status field.
 */
public enum ConvertStatusEnum {

    /** The source data changed after the translation. */
    UPDATED("2");

    private final String index;

    ConvertStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
