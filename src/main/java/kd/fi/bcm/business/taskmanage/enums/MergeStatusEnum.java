/*
 * Describes the status columns of a merge process. Each constant carries a numeric-string code, a
 * column key, a multilingual column title and a map from raw status values to a label-and-color
 * pair taken from MergeStatusMsg. getEnumByCode finds a column by its code, getStatusName turns a
 * raw value into its label, and getStatusColor maps a label back to its color. Every map holds a
 * "def" entry, which getStatusName uses for any value the map lacks.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MergeStatusEnum {
    /**
     * Raw values are the map keys, and several keys may share one MergeStatusMsg pair, as "def"
     * and "B" do here, so they show the same label and color.
     */
    COL_FLOWSTATUS("1", "flowstatus", new MultiLangEnumBridge("默认币流程状态", "MergeStatusEnum_1", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(4) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.UNDONE);
                    put("C", MergeStatusMsg.SUBMIT);
                }
            }),
    COL_PCFLOWSTATUS("2", "pcflowstatus", new MultiLangEnumBridge("折算币流程状态", "MergeStatusEnum_2", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(4) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.UNDONE);
                    put("C", MergeStatusMsg.SUBMIT);
                }
            }),
    COL_ADJUSTSTATUS("3", "adjuststatus", new MultiLangEnumBridge("调整分录状态", "MergeStatusEnum_3", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(4) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("0", MergeStatusMsg.AUDIT);
                    put("1", MergeStatusMsg.PART_AUDIT);
                }
            }),
    COL_CALCULATESTATUS("4", "calculatestatus", new MultiLangEnumBridge("计算状态", "MergeStatusEnum_4", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(8) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("A", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.CALC);
                    put("C", MergeStatusMsg.FINISH);
                    put("Z", MergeStatusMsg.CALCING);
                    put("F", MergeStatusMsg.CHANGE);
                    put("E", MergeStatusMsg.FAIL);

                }
            }),
    COL_PCCALCULATESTATUS("5", "pccalculatestatus", new MultiLangEnumBridge("折算状态", "MergeStatusEnum_5", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(8) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("A", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.PC_CALC);
                    put("C", MergeStatusMsg.FINISH);
                    put("Z", MergeStatusMsg.PC_CALCING);
                    put("F", MergeStatusMsg.CHANGE);
                    put("E", MergeStatusMsg.FAIL);
                }
            }),
    /**
     * This map has no "E" entry, so a value of "E" shows the "def" label here, unlike in the two
     * calculation columns.
     */
    COL_CHKSTATUS("6", "chkstatus", new MultiLangEnumBridge("校验结果", "MergeStatusEnum_6", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(8) {
                {
                    put("def", MergeStatusMsg.UNDONE);
                    put("A", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.NOT_CHK);
                    put("C", MergeStatusMsg.PASS);
                    put("U", MergeStatusMsg.UNPASS);
                    put("Z", MergeStatusMsg.CHKING);
                    put("F", MergeStatusMsg.CHANGE);

                }
            }),
    /**
     * Here "def" points to NOT_ARCHIVE while "A" points to UNDONE, so an unknown value reads as
     * not archived.
     */
    COL_ARCHIVESTATUS("7", "archivestatus", new MultiLangEnumBridge("归档状态", "MergeStatusEnum_7", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(4) {
                {
                    put("def", MergeStatusMsg.NOT_ARCHIVE);
                    put("A", MergeStatusMsg.UNDONE);
                    put("B", MergeStatusMsg.NOT_ARCHIVE);
                    put("D", MergeStatusMsg.ARCHIVE);
                }
            }),
    COL_CHECKSTATUS("8", "checkstatus", new MultiLangEnumBridge("对账状态", "MergeStatusEnum_8", "fi-bcm-business"),
            new HashMap<String, Pair<MultiLangEnumBridge, String>>(4) {
                {
                    put("def", MergeStatusMsg.NOT_START);
                    put("A", MergeStatusMsg.NOT_START);
                    put("B", MergeStatusMsg.NEED_CONFIRM);
                    put("C", MergeStatusMsg.CONFIRM);
                }
            });

    MergeStatusEnum(String code, String colkey, MultiLangEnumBridge bridge, Map<String, Pair<MultiLangEnumBridge, String>> statusNames) {
        this.code = code;
        this.colkey = colkey;
        this.bridge = bridge;
        this.statusNames = statusNames;
    }

    private String code;

    private String colkey;

    private MultiLangEnumBridge bridge;

    private Map<String, Pair<MultiLangEnumBridge, String>> statusNames;

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are shared across the whole program, so a new code changes what getEnumByCode
     * finds for every caller.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Replaces the column title that getName returns for every user of this constant.
     */
    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * For example, "3" returns COL_ADJUSTSTATUS, while "9" or null matches nothing and throws
     * KDBizException.
     */
    public static MergeStatusEnum getEnumByCode(String code) {
        for (MergeStatusEnum e : values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        throw new KDBizException("not found MergeStatusEnum code : " + code);
    }

    public String getColkey() {
        return colkey;
    }

    /**
     * Returns the constant's own map, not a copy.
     */
    public Map<String, Pair<MultiLangEnumBridge, String>> getStatusNames() {
        return statusNames;
    }

    public String getStatusName(String statusValue) {
        Pair<MultiLangEnumBridge, String> b = statusNames.get(statusValue);
        // For example, on COL_CALCULATESTATUS, "Z" gives the CALCING label, while an unmapped "X"
        // or null falls back to "def" and gives the UNDONE label.
        return null != b ? b.p1.loadKDString() : statusNames.get("def").p1.loadKDString();
    }

    /**
     * Does a reverse lookup by comparing statusName to each entry's loaded label. If nothing
     * matches, or statusName is null, the result is COL_DEFAULT. Within each map every label text
     * comes from a single pair, so the iteration order cannot change the color found.
     */
    public String getStatusColor(String statusName) {
        String color = "";
        for (Pair<MultiLangEnumBridge, String> e : statusNames.values()) {
            if (Objects.equals(statusName, e.p1.loadKDString())) {
                color = e.p2;
                break;
            }
        }
        if (StringUtils.isEmpty(color)) {
            color = MergeStatusMsg.COL_DEFAULT;
        }
        return color;
    }

}
