/*
 * Maps each source of a cube value to the long code kept in the source measure and to a localised
 * name. getName turns a stored code into that name.
 */
package kd.fi.bcm.common.enums;

/**
 * Where a value in the cube came from, with the code kept in the source measure.
 */
public enum OlapSourceEnum {

    F1(1L, new MultiLangEnumBridge("报表录入", "OlapSourceEnum_0", "fi-bcm-common")),
    I1(2L, new MultiLangEnumBridge("数据集成", "OlapSourceEnum_1", "fi-bcm-common")),
    C1(3L, new MultiLangEnumBridge("合并计算", "OlapSourceEnum_2", "fi-bcm-common")),
    T1(4L, new MultiLangEnumBridge("折算", "OlapSourceEnum_3", "fi-bcm-common")),
    T2(5L, new MultiLangEnumBridge("自定义折算", "OlapSourceEnum_4", "fi-bcm-common")),
    T3(6L, new MultiLangEnumBridge("折算差额", "OlapSourceEnum_5", "fi-bcm-common")),
    S2(7L, new MultiLangEnumBridge("结转", "OlapSourceEnum_6", "fi-bcm-common")),
    S3(8L, new MultiLangEnumBridge("期初结转", "OlapSourceEnum_7", "fi-bcm-common")),
    J1(9L, new MultiLangEnumBridge("调整分录", "OlapSourceEnum_8", "fi-bcm-common")),
    ERP(10L, new MultiLangEnumBridge("ERP上报", "OlapSourceEnum_9", "fi-bcm-common"));

    /**
     * The code kept in the source measure, running from 1 for F1 to 10 for ERP.
     */
    private final long type;

    private final MultiLangEnumBridge bridge;

    OlapSourceEnum(long type, MultiLangEnumBridge bridge) {
        this.type = type;
        this.bridge = bridge;
    }

    public long getType() {
        return type;
    }

    /** The name of the source with this code, or "" for an unknown code. */
    public static String getName(long type) {
        // Scans in declaration order and stops at the first match; for example getName(3) returns
        // C1's text in the current language, while 0 or 11 matches nothing and yields "" rather
        // than null.
        for (OlapSourceEnum e : values()) {
            if (e.type == type) {
                return e.bridge.loadKDString();
            }
        }
        return "";
    }
}
