/*
 * Gives each limit side a code, "0" to "2" in declaration order, with COMMON first as "0". Read a
 * code only through getLimitType.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * Which side of a check formula a member range limits, with the code stored as its limit type.
 */
public enum ChkMemberRangeLimitTypeEnum {

    COMMON("0"),
    INBOUND("1"),
    OUTBOUND("2");

    private final String limitType;

    ChkMemberRangeLimitTypeEnum(String limitType) {
        this.limitType = limitType;
    }

    public String getLimitType() {
        return limitType;
    }
}
