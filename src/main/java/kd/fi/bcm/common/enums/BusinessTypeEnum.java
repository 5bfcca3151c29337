/*
 * Each business type pairs a process number with a text bridge, and is found either by its process
 * number or by its constant name. Three codes come from it: the stored name, a one-based list code
 * taken from the ordinal, and the process number. Both the declaration order and the constant
 * names are therefore part of the stored data.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The business type of an adjustment, by the process it is made in. The name is the value stored
 * in an adjustment's bussnesstype field and in the business type settings.
 */
public enum BusinessTypeEnum {

    RPTADJUSTSELFLEVEL("IRpt", new MultiLangEnumBridge("报表本层调整", "BusinessTypeEnum_0", "fi-bcm-common")),
    ADJUSTCROSSLEVEL("CS", new MultiLangEnumBridge("跨层调整", "BusinessTypeEnum_1", "fi-bcm-common")),
    ADJUSTSELFLEVEL("DADJ", new MultiLangEnumBridge("本层抵消调整", "BusinessTypeEnum_2", "fi-bcm-common")),
    OFFSETSELFLEVEL("DEJE", new MultiLangEnumBridge("本层抵消分录", "BusinessTypeEnum_3", "fi-bcm-common")),
    ADJUSTSUBLEVEL("ADJ", new MultiLangEnumBridge("调整子层调整", "BusinessTypeEnum_4", "fi-bcm-common")),
    ADJUSTOFFSETLEVEL("EJE", new MultiLangEnumBridge("抵消层调整", "BusinessTypeEnum_5", "fi-bcm-common")),
    OFFSETEICA("EICA", new MultiLangEnumBridge("权益抵消", "BusinessTypeEnum_6", "fi-bcm-common")),
    OFFSETEIT("EIT", new MultiLangEnumBridge("内部交易抵消", "BusinessTypeEnum_7", "fi-bcm-common")),
    OFFSETEOE("EOE", new MultiLangEnumBridge("其他权益抵消", "BusinessTypeEnum_8", "fi-bcm-common")),
    OFFSETECF("ECF", new MultiLangEnumBridge("现金流抵消", "BusinessTypeEnum_9", "fi-bcm-common")),
    OFFSETEOther("EOther", new MultiLangEnumBridge("其他抵消", "BusinessTypeEnum_10", "fi-bcm-common")),
    ADJUSTCONTRIBUTIONLEVEL("CCADJ", new MultiLangEnumBridge("贡献层调整", "BusinessTypeEnum_11", "fi-bcm-common")),
    ADJUSTLAYERLEVEL("CADJ", new MultiLangEnumBridge("合并层调整", "BusinessTypeEnum_12", "fi-bcm-common")),
    RADJ("RAdj", new MultiLangEnumBridge("合并层专业调整", "BusinessTypeEnum_13", "fi-bcm-common")),
    EADJ("ERAdj", new MultiLangEnumBridge("合并抵消层专业调整", "BusinessTypeEnum_14", "fi-bcm-common")),
    PADJ("PAdj", new MultiLangEnumBridge("父级调整", "BusinessTypeEnum_15", "fi-bcm-common"));

    /**
     * Distinct for each constant, so searchByProcessNumber has at most one match.
     */
    private final String processNumber;

    private final MultiLangEnumBridge bridge;

    BusinessTypeEnum(String processNumber, MultiLangEnumBridge bridge) {
        this.processNumber = processNumber;
        this.bridge = bridge;
    }

    /** The code of the type in the business type lists of settings. */
    public String getIndex() {
        // The ordinal plus one: RPTADJUSTSELFLEVEL gives 1, OFFSETEIT gives 8 and PADJ gives 16.
        // Reordering constants or inserting one changes the codes of the constants after it.
        return String.valueOf(ordinal() + 1);
    }

    /** The number of the process adjustments of this type are made in. */
    public String getProcessNumber() {
        return processNumber;
    }

    /** The stored value. */
    public String getName() {
        // Gives the constant name, e.g. OFFSETEIT, not the process number EIT, so renaming a
        // constant changes what is stored.
        return name();
    }

    /** The preset text in every language. */
    public LocaleString getTextLocale() {
        return bridge.getLocaleString();
    }

    /** The description of an entry of this type, in every language. */
    public LocaleString getDescriptionLocale() {
        return bridge.getLocaleString();
    }

    /** The business type of adjustments made in this process, or null. */
    public static BusinessTypeEnum searchByProcessNumber(String processNumber) {
        for (BusinessTypeEnum e : values()) {
            // The match is case-sensitive: ADJ gives ADJUSTSUBLEVEL, while adj or null gives null.
            if (e.processNumber.equals(processNumber)) {
                return e;
            }
        }
        return null;
    }

    /** The business type with this stored value, or null. */
    public static BusinessTypeEnum searchByName(String name) {
        for (BusinessTypeEnum e : values()) {
            // Matches the constant name exactly, so searchByName(getName()) returns the same
            // constant.
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
