/*
 * Lists the field names that investment elimination sheets select from extended data.
 */
package kd.fi.bcm.common.constant.invest.invlimsheet;

/**
 * The extended data that investment elimination sheets read.
 */
public class InvExtDataConstant {

    private InvExtDataConstant() {
    }

    /** The extended fields of a data row that the sheets read: its key fields, data type and values. */
    public static String[] getSelectField() {
        // A new array is built on every call, so a caller may change its copy without affecting
        // other callers.
        return new String[]{"id", "account", "org", "merge", "internalcompany", "entity", "relationtype", "categorized",
                "datatype", "numvalue", "textvalue"};
    }
}
