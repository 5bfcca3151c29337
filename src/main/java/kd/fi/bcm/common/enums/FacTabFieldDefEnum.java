/*
 * Names the measure columns of a model's fact table, each constant carrying the column name that
 * queries and writes use.
 */
package kd.fi.bcm.common.enums;

/**
 * The measures of a model's cube (the value fields of its fact table).
 */
public enum FacTabFieldDefEnum {

    /** The amount. */
    FIELD_MONEY("FMoney"),
    /** Where the value came from; kept only when the model keeps a source measure. */
    FIELD_SOURCE("FSource"),
    /** Whether the value is locked; kept only when the model keeps a lock measure. */
    FIELD_LOCK("FLock");

    /**
     * The fact-table column name of the measure, for example "FMoney" for FIELD_MONEY; there is no
     * reverse lookup from a column name.
     */
    private final String field;

    FacTabFieldDefEnum(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}
