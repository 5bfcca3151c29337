/*
 * Fixes the four confirmed ratio codes, so rules write the exact map keys; getCode gives the
 * string used as the key.
 */
package kd.fi.bcm.business.invest.invratio;

/**
 * The confirmed share ratio fields a rule may set (the keys of the confirmed ratio map): the
 * static ratio, and the opening, change and closing ratios of a dynamic ratio.
 */
public enum InvConfirmScaleEnum {

    FINPOWN("FinPOWN"),
    FINBEGPOWN("FinBegPOWN"),
    FINMOVPOWN("FinMovPOWN"),
    FINENDPOWN("FinEndPOWN");

    private final String code;

    InvConfirmScaleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
