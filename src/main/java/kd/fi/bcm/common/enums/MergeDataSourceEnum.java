package kd.fi.bcm.common.enums;

/**
 * Where a merge node takes its data from, by the number of the process that holds it.
 */
public enum MergeDataSourceEnum {

    /** Consolidated through elimination (an elimination organisation). */
    CSTE("CSTE"),
    /** Taken from the single report. */
    SIRpt("SIRpt");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
