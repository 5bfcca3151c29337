/*
 * Defines a single constant holding the mode text "mix", returned by getMode; other modes have no
 * constant here.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * How reports of several processes are checked together, by the mode a check context carries.
 */
public enum ChkCheckReportModeEnum {

    MIX("mix");

    private final String mode;

    ChkCheckReportModeEnum(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
