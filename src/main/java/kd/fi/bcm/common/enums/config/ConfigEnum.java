/*
 * Lists configuration items and splits them by the global flag. getGlobalConfigData returns the
 * flagged items and getLocalConfigData the rest. Each list is built fresh on every call, in
 * declaration order, so a caller may change it without affecting the enum.
 */
package kd.fi.bcm.common.enums.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration items kept in bcm_configsetting: the item number, the form that edits it, and
 * whether it is one global item (model 0) or one item for each model.
 */
public enum ConfigEnum {

    CM006("CM006", "bcm_configsetting", false),
    /**
     * CM018 alone is edited in its own form; every other item uses bcm_configsetting.
     */
    CM018("CM018", "bcm_checkledgersetting", false),
    CM021("CM021", "bcm_configsetting", false),
    IS_NOTICE_BY_MERGE("isNoticeByMerge", "bcm_configsetting", false),
    IS_OPEN_BATCH_CAL("isOpenBatchCal", "bcm_configsetting", false),
    IS_USE_PERMISSION_CROSS("isUsePermissionCross", "bcm_configsetting", false),
    IS_OPENMQCAL("isOpenMQCal", "bcm_configsetting", true),
    IS_OPEN_DATATRACE("isOpenDataTrace", "bcm_configsetting", true);

    private final String number;

    private final String form;

    /**
     * True only for IS_OPENMQCAL and IS_OPEN_DATATRACE. Since each item goes into exactly one of
     * the two lists, together they hold every item once.
     */
    private final boolean global;

    ConfigEnum(String number, String form, boolean global) {
        this.number = number;
        this.form = form;
        this.global = global;
    }

    public String getNumber() {
        return number;
    }

    public String getForm() {
        return form;
    }

    /** The items kept once for all models. */
    public static List<ConfigEnum> getGlobalConfigData() {
        // The capacity of 4 is only a hint; the list grows if more items are flagged.
        List<ConfigEnum> items = new ArrayList<>(4);
        for (ConfigEnum e : values()) {
            if (e.global) {
                items.add(e);
            }
        }
        return items;
    }

    /** The items kept for each model. */
    public static List<ConfigEnum> getLocalConfigData() {
        // Six items are not global, which fits within the initial capacity of 8.
        List<ConfigEnum> items = new ArrayList<>(8);
        for (ConfigEnum e : values()) {
            if (!e.global) {
                items.add(e);
            }
        }
        return items;
    }
}
