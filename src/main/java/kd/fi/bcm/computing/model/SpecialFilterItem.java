/*
 * Pairs a source column with the target column it must match; both are fixed when the condition is
 * built.
 */
package kd.fi.bcm.computing.model;

/**
 * A condition of a when() clause that matches a column of the source data to a column of the
 * target data.
 */
public class SpecialFilterItem {

    private final String srcCol;
    private final String tarCol;

    public SpecialFilterItem(String srcCol, String tarCol) {
        this.srcCol = srcCol;
        this.tarCol = tarCol;
    }

    public String getSrcCol() {
        return srcCol;
    }

    public String getTarCol() {
        return tarCol;
    }
}
