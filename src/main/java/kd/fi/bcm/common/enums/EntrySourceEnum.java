/*
 * Maps an adjustment entry's stored entrysource number to a display name and gathers the numbers
 * of entries made by a linkage, as ints or as stored text. The numbers are not in declaration
 * order and no constant has 10, so ordinal() never stands for the stored value.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * How an adjustment entry was made, with the number stored in its entrysource field.
 */
public enum EntrySourceEnum {

    AUTOCREATE(1, new MultiLangEnumBridge("集成自动生成", "EntrySourceEnum_0", "fi-bcm-common")),
    INVAUTOCREATE(5, new MultiLangEnumBridge("权益自动生成", "EntrySourceEnum_1", "fi-bcm-common")),
    MANUALCREATE(3, new MultiLangEnumBridge("手工新增", "EntrySourceEnum_2", "fi-bcm-common")),
    MANUALLINKAGECREATE(4, new MultiLangEnumBridge("手工联动生成", "EntrySourceEnum_3", "fi-bcm-common")),
    INVSHEETCREATE(2, new MultiLangEnumBridge("权益底稿生成", "EntrySourceEnum_4", "fi-bcm-common")),
    CHECKAUTOCREATE(6, new MultiLangEnumBridge("对账自动生成", "EntrySourceEnum_5", "fi-bcm-common")),
    CHECKLINKAGECREATE(7, new MultiLangEnumBridge("对账联动生成", "EntrySourceEnum_6", "fi-bcm-common")),
    JOURNALCREATE(9, new MultiLangEnumBridge("调整日志生成", "EntrySourceEnum_7", "fi-bcm-common")),
    RULECREATE(8, new MultiLangEnumBridge("业务规则生成", "EntrySourceEnum_8", "fi-bcm-common")),
    INVLINKAGECREATE(11, new MultiLangEnumBridge("权益联动生成", "EntrySourceEnum_9", "fi-bcm-common"));

    /**
     * The stored number, which getEnum and getLinkList read instead of the ordinal.
     */
    private final int value;

    private final MultiLangEnumBridge bridge;

    EntrySourceEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /** The source with this number, or null. */
    public static EntrySourceEnum getEnum(int value) {
        // Example: 2 returns INVSHEETCREATE, though it is the fifth constant; 10 returns null.
        for (EntrySourceEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    /** The sources of entries made by a linkage. */
    public static List<Integer> getLinkList() {
        // A new fixed-size list on each call, in the order 4, 7, 11; adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(MANUALLINKAGECREATE.value, CHECKLINKAGECREATE.value, INVLINKAGECREATE.value);
    }

    /** The linkage sources as stored text. */
    public static List<String> getLinkListToString() {
        // Example: yields ["4", "7", "11"] as a new list collected on each call.
        return getLinkList().stream().map(String::valueOf).collect(Collectors.toList());
    }

    /** The linkage sources as stored text, without those a rule made. */
    public static List<String> getLinkListToStringNotRule() {
        return getLinkList().stream().filter(v -> v != RULECREATE.value).map(String::valueOf)
                .collect(Collectors.toList());
    }
}
