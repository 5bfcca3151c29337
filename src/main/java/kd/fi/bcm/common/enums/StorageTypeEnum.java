/*
 * Maps member storage types to the code in storagetype and a localised name. Besides the lookup
 * from code, it offers a test for shared members and the list of codes whose members hold their
 * own data.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * The storage type of a dimension member, with the code stored in its storagetype field.
 */
public enum StorageTypeEnum {

    DEFAULT("1", new MultiLangEnumBridge("默认", "StorageTypeEnum_0", "fi-bcm-common")),
    STORAGE("2", new MultiLangEnumBridge("存储", "StorageTypeEnum_1", "fi-bcm-common")),
    SHARE("3", new MultiLangEnumBridge("共享", "StorageTypeEnum_2", "fi-bcm-common")),
    UNSHARE("4", new MultiLangEnumBridge("不共享", "StorageTypeEnum_3", "fi-bcm-common")),
    DYNAMIC("5", new MultiLangEnumBridge("动态计算", "StorageTypeEnum_4", "fi-bcm-common")),
    LABEL("6", new MultiLangEnumBridge("标签", "StorageTypeEnum_5", "fi-bcm-common"));

    /**
     * Public and also returned by getOIndex, so callers may read it either way.
     */
    public final String index;

    private final MultiLangEnumBridge bridge;

    StorageTypeEnum(String index, MultiLangEnumBridge bridge) {
        this.index = index;
        this.bridge = bridge;
    }

    public String getOIndex() {
        return index;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /** Whether the code is that of a shared member. */
    public static boolean isShare(String index) {
        // Calls equals on SHARE's own code, so a null argument returns false instead of throwing.
        return SHARE.index.equals(index);
    }

    /** The storage type with this code, or null. */
    public static StorageTypeEnum stringToStorageType(String index) {
        // Unknown codes such as "7", and null, return null; "5" gives DYNAMIC.
        for (StorageTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /** The codes of the members that hold their own data. */
    public static List<String> getRealStorageEnumIndexs() {
        // Returns ["1", "2", "4"], leaving out shared, dynamic and label members. Arrays.asList
        // makes a new fixed-size list on each call, so adding to it throws
        // UnsupportedOperationException.
        return Arrays.asList(DEFAULT.index, STORAGE.index, UNSHARE.index);
    }
}
