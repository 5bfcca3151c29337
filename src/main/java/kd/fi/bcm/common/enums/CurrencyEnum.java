/*
 * Names the preset relative-currency members; each constant carries its member number, which
 * equals the constant's own name and is readable through the public field or the getter.
 */
package kd.fi.bcm.common.enums;

/**
 * The preset members of the currency dimension that stand for a currency relative to an
 * organisation: its own (default), the entity's, the original and the parent's currency.
 */
public enum CurrencyEnum {

    DC("DC"),
    EC("EC"),
    OC("OC"),
    PC("PC");

    public final String number;

    CurrencyEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
