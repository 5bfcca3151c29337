/*
 * Lists the six data source kinds with the codes "1" to "6" that a data integration keeps as its
 * source type. getValue returns that code.
 */
package kd.fi.bcm.common.enums.integration.di;

/**
 * The kinds of data source of a data integration, by the code stored as the source type.
 */
public enum DIDataSrcTypeEnum {

    CurSysTable("1"),
    ModelAdptor("2"),
    InServiceObj("3"),
    EpmModelAdptor("4"),
    DsModelAdptor("5"),
    EASReportPush("6");

    private final String value;

    DIDataSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
