/*
 * Maps an item name to its column, first through the fixed pairs and otherwise by rule. Dimension
 * names therefore need no constant of their own; the fallback builds their column name.
 */
package kd.fi.bcm.common.enums.adjust;

/**
 * The columns of the integration table that adjustment entries are read from: the name of each
 * item and the column that holds it. A dimension is held in the column "f" plus its number in
 * lower case.
 */
public enum IntegrateEntryModelFieldEnum {

    ENTRY_FIELD_NUMBER("number", "fnumber"),
    ENTRY_FIELD_NAME("name", "fname"),
    ENTRY_FIELD_DESCRIPTION("description", "fdescription"),
    ENTRY_FIELD_HEAD_DESC("headdesc", "fheaddesc"),
    ENTRY_FIELD_DEBIT("debit", "fdebit"),
    ENTRY_FIELD_CREDIT("credit", "fcredit"),
    ENTRY_FIELD_BELONGORG("belongorg", "fbelongorg"),
    /**
     * For these two pairs the item name is already the column name, so each maps to itself.
     */
    ENTRY_FIELD_FCHECKTMPLID("fchecktmplid", "fchecktmplid"),
    ENTRY_FIELD_FELIMID("felimid", "felimid"),
    ENTRY_FIELD_MAINRECORD("mainrecord", "fmainrecord");

    private final String srcField;

    private final String tarField;

    IntegrateEntryModelFieldEnum(String srcField, String tarField) {
        this.srcField = srcField;
        this.tarField = tarField;
    }

    public String getTarField() {
        return tarField;
    }

    /** The column that holds the item or dimension of this name. */
    public static String getTarField(String srcField) {
        for (IntegrateEntryModelFieldEnum e : values()) {
            // The match ignores case, so "Debit" also finds fdebit. The first match in declaration
            // order wins.
            if (e.srcField.equalsIgnoreCase(srcField)) {
                return e.tarField;
            }
        }
        // No pair matched, so the name is treated as a dimension: "Entity" becomes "fentity". A
        // null name passes the loop without matching and then throws NullPointerException here.
        return "f" + srcField.toLowerCase();
    }
}
