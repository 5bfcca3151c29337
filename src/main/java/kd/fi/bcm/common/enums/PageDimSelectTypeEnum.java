/*
 * Holds the code of a page-dimension row in the default page-dimension settings.
 */
package kd.fi.bcm.common.enums;

/**
 * What a default page-dimension setting row selects, with the code stored as its type.
 */
public enum PageDimSelectTypeEnum {

    PAGEDIM('1');

    /**
     * A char rather than a String, so callers must compare it with a char or convert it.
     */
    public final char index;

    PageDimSelectTypeEnum(char index) {
        this.index = index;
    }
}
