/*
 * Maps the stored datasource code to a source and display name; the code is readable through the
 * public index field or getOIndex, and getDataSourceEnumByIndex resolves it back.
 */
package kd.fi.bcm.common.enums;

/**
 * Where the data of a process or audit-trail member comes from, with the code stored in its
 * datasource field.
 */
public enum DataSourceEnum {

    REPORTENTRY("1", new MultiLangEnumBridge("报表录入", "DataSourceEnum_0", "fi-bcm-common")),
    ENTRYADJUSTMENT("2", new MultiLangEnumBridge("分录调整", "DataSourceEnum_1", "fi-bcm-common")),
    TABLEADJUSTMENT("3", new MultiLangEnumBridge("表样调整", "DataSourceEnum_2", "fi-bcm-common"));

    public final String index;

    private final MultiLangEnumBridge bridge;

    DataSourceEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The source with this code, or null. */
    public static DataSourceEnum getDataSourceEnumByIndex(String index) {
        // Exact text match on the code; "2" returns ENTRYADJUSTMENT, while null or any other code
        // returns null.
        for (DataSourceEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
