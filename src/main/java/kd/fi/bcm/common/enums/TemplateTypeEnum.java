/*
 * Maps template types to the number in templatetype and lists the stored codes of the common
 * templates.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The type of a report template, with the number stored in its templatetype field.
 */
public enum TemplateTypeEnum {

    /** Fixed rows and columns. */
    FIX(0),
    /** Floating (dynamic) rows. */
    DYNA(1),
    /**
     * Stored as 2 in templatetype.
     */
    MSN(2),
    /** Other working papers. */
    OTHERWP(3);

    /**
     * The stored template type number, 0 to 3.
     */
    private final int type;

    TemplateTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The stored codes of the common report templates: fixed and floating ones. */
    public static List<String> getCommonTemplateType() {
        // Returns the codes as strings, ["0", "1"], in a new fixed-size list on each call.
        return Arrays.asList(String.valueOf(FIX.type), String.valueOf(DYNA.type));
    }
}
