/*
 * Maps merge stage actions to their letter code and a localised text, with a lookup from code to
 * action.
 */
package kd.fi.bcm.common.enums;

/**
 * The actions on a stage of the merge flow, with the code stored as the task's action and, for a commit
 * or an approval, as the merge record's flow status.
 */
public enum StageOpTypeEnum {

    COMMIT("C", new MultiLangEnumBridge("提交", "StageOpTypeEnum_0", "fi-bcm-common")),
    APPR("B", new MultiLangEnumBridge("审批", "StageOpTypeEnum_1", "fi-bcm-common")),
    BACK("H", new MultiLangEnumBridge("打回", "StageOpTypeEnum_2", "fi-bcm-common"));

    /**
     * Letter code: "C" commit, "B" approve, "H" reject back; a merge record's flow status takes
     * only C or B.
     */
    private final String code;

    private final MultiLangEnumBridge bridge;

    StageOpTypeEnum(String code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the text on each call, in the current language.
     */
    public String getText() {
        return bridge.loadKDString();
    }

    /** The action with this code, or null. */
    public static StageOpTypeEnum getEnumByCode(String code) {
        // Case-sensitive match on the letter, so "c", null or any other letter returns null.
        for (StageOpTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
