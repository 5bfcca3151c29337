package kd.fi.bcm.common.enums.invest;

/**
 * Which merge node a formula reads the ratio under (the FS setting of a formula): the common
 * parent of holder and investee, or the direct superior.
 */
public enum InvFsfetchType {

    COMMON_PARENT("CP"),
    DIRECT_SUPER("DS");

    private final String code;

    InvFsfetchType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
