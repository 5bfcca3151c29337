/*
 * Gives each check result a stored number that does not follow declaration order.
 * UNPASSBUTNOTEFFECT is 3 though declared last, and FORCEPASS is 4, so never rely on the ordinal.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * The result of a report check, with the number stored in its chkresulttype field.
 */
public enum ChkResultTypeEnum {

    PASS(1),
    UNPASS(2),
    FORCEPASS(4),
    UNPASSBUTNOTEFFECT(3);

    private final int index;

    ChkResultTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
