/*
 * Only the codes "2" and "3" exist, with no "1"; callers compare the stored data source text with
 * getIndex(), since no lookup exists.
 */
package kd.fi.bcm.common.enums;

/**
 * Where the data of a member is kept, with the code stored as its data source: adjustment
 * entries, or table-style adjustments.
 */
public enum DimDataSourceEnum {

    Entry("2"),
    Style("3");

    private final String index;

    DimDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
