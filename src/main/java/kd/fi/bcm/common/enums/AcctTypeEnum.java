/*
 * Pairs each formula kind's code with its formula name; the public name field is separate from the
 * enum's own name().
 */
package kd.fi.bcm.common.enums;

/**
 * The kinds of account formula: the code of the kind and the formula's name.
 */
public enum AcctTypeEnum {

    ACCT("1", "ACCT"),
    ACCTCF("2", "ACCTCF");

    public final String index;

    public final String name;

    AcctTypeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }
}
