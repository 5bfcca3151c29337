/*
 * Supplies the localized messages shown when a formula's change type conflicts with the scenario's
 * period basis; each call asks the resource manager of fi-bcm-common for the text.
 */
package kd.fi.bcm.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of formula checks.
 */
public class FormulaMessage {

    private FormulaMessage() {
    }

    /** In a year-to-date scenario, loss and cash flow accounts take no current-period change type. */
    public static String getYtdMseeage() {
        return ResManager.loadKDString("本年累计情景下，损益、现金流类科目不能选择本期。", "FormulaMessage_0", "fi-bcm-common");
    }

    /** In a current-period scenario, loss and cash flow accounts take no year-to-date change type. */
    public static String getCurrentperiodMseeage() {
        return ResManager.loadKDString("本期情景下，损益、现金流类科目不能选择本年累计。", "FormulaMessage_1", "fi-bcm-common");
    }
}
