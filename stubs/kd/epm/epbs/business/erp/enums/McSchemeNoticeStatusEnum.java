/*
 * Stand-in for the notice states of the platform's EPM base module (kd.epm.epbs); the code is
 * what t_epbs_mc_scnotice.fstatus holds.
 */
package kd.epm.epbs.business.erp.enums;

public enum McSchemeNoticeStatusEnum {
    FINISH_CONFIRM("3");

    private final String code;

    McSchemeNoticeStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
