/*
 * Defines only the enabled state, with code "1"; other stored status codes have no constant here.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * The status of a check formula, with the code stored in its status field.
 */
public enum CHKFormulaStatusEnum {

    enable("1");

    private final String index;

    CHKFormulaStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
