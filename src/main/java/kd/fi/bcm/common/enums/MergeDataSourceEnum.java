/*
 * Maps the data sources of a merge node to the code stored as mergedatasource.
 */
package kd.fi.bcm.common.enums;

/**
 * Where a merge node takes its data from, with the code stored as its merge setting's mergedatasource.
 */
public enum MergeDataSourceEnum {

    /** Consolidated through elimination (an elimination organisation). */
    CSTE("CSTE"),
    /** Taken from the single report. */
    SIRpt("1");

    /**
     * CSTE stores its own name as the code, while SIRpt stores "1", so codes do not follow one
     * pattern.
     */
    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
