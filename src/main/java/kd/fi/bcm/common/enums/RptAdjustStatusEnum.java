/*
 * Maps adjustment and elimination statuses to the code in their status field, with a localised
 * text. getStatusEnumBy turns a stored code back into the status.
 */
package kd.fi.bcm.common.enums;

/**
 * The status of an adjustment or elimination, with the code stored in its status field.
 */
public enum RptAdjustStatusEnum {

    SAVE("1", new MultiLangEnumBridge("保存", "RptAdjustStatusEnum_0", "fi-bcm-common")),
    TEMPSAVE("2", new MultiLangEnumBridge("暂存", "RptAdjustStatusEnum_1", "fi-bcm-common")),
    AUDIT("3", new MultiLangEnumBridge("审核", "RptAdjustStatusEnum_2", "fi-bcm-common")),
    COMMIT("4", new MultiLangEnumBridge("提交", "RptAdjustStatusEnum_3", "fi-bcm-common")),
    BACK("5", new MultiLangEnumBridge("打回", "RptAdjustStatusEnum_4", "fi-bcm-common")),
    RATIFY("6", new MultiLangEnumBridge("批准", "RptAdjustStatusEnum_5", "fi-bcm-common"));

    /**
     * The stored status code, "1" for SAVE up to "6" for RATIFY.
     */
    private final String status;

    private final MultiLangEnumBridge bridge;

    RptAdjustStatusEnum(String status, MultiLangEnumBridge bridge) {
        this.status = status;
        this.bridge = bridge;
    }

    public String status() {
        return status;
    }

    /**
     * Loaded on each call, so it follows the current language.
     */
    public String text() {
        return bridge.loadKDString();
    }

    /** The status with this code, or null. */
    public static RptAdjustStatusEnum getStatusEnumBy(String status) {
        // An unknown code such as "7", or null, returns null; "3" gives AUDIT.
        for (RptAdjustStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
