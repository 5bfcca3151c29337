/*
 * Maps report statuses to their letter code in reportstatus, the number of the action that leads
 * to each, and a localised name. getStatusEnumBy turns a stored code back into the status.
 */
package kd.fi.bcm.common.enums;

/**
 * The status of a report, with the code stored in its reportstatus field and the number of the
 * action that leads to it.
 */
public enum ReportStatusEnum {

    UNWEAVE("A", "unweave", new MultiLangEnumBridge("未编制", "ReportStatusEnum_0", "fi-bcm-common")),
    WEAVING("B", "weaving", new MultiLangEnumBridge("编制中", "ReportStatusEnum_1", "fi-bcm-common")),
    COMPLETE("C", "complete", new MultiLangEnumBridge("编制完成", "ReportStatusEnum_2", "fi-bcm-common")),
    COMMIT("D", "commit", new MultiLangEnumBridge("已上报", "ReportStatusEnum_3", "fi-bcm-common")),
    BACK("E", "back", new MultiLangEnumBridge("已打回", "ReportStatusEnum_4", "fi-bcm-common")),
    BACKAPPLY("F", "backapply", new MultiLangEnumBridge("打回申请中", "ReportStatusEnum_5", "fi-bcm-common"));

    /**
     * The letter code stored in reportstatus, from "A" for UNWEAVE to "F" for BACKAPPLY.
     */
    private final String status;

    /**
     * The action number, the lower-case form of the constant name, for example "backapply".
     */
    private final String number;

    private final MultiLangEnumBridge bridge;

    ReportStatusEnum(String status, String number, MultiLangEnumBridge bridge) {
        this.status = status;
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * Accessor named without the get prefix; the same holds for number().
     */
    public String status() {
        return status;
    }

    public String number() {
        return number;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** The status with this code, or null. */
    public static ReportStatusEnum getStatusEnumBy(String status) {
        // Matching is by letter code and case-sensitive, so "c" or null returns null and "C"
        // returns COMPLETE.
        for (ReportStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
