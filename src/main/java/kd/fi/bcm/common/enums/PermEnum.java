/*
 * Maps member permissions to their stored number and localised name, with a lookup from number to
 * permission.
 */
package kd.fi.bcm.common.enums;

/**
 * The permission on a member, with the number stored in its permission field. The highest number
 * is the strictest.
 */
public enum PermEnum {

    NOPERM(3, new MultiLangEnumBridge("无权限", "PermEnum_0", "fi-bcm-common")),
    READONLY(2, new MultiLangEnumBridge("只读", "PermEnum_1", "fi-bcm-common")),
    READWRITE(1, new MultiLangEnumBridge("读写", "PermEnum_2", "fi-bcm-common"));

    /**
     * Stored number: 1 read-write, 2 read-only, 3 no permission, so a larger number restricts
     * more.
     */
    private final int value;

    private final MultiLangEnumBridge bridge;

    PermEnum(int value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /** The permission with this number, or null. */
    public static PermEnum getPermTypeByVal(int value) {
        // Numbers outside 1 to 3, such as 0, match nothing and return null.
        for (PermEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
