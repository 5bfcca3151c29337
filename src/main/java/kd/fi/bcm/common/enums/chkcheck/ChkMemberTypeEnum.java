/*
 * Defines only dimension binding, code "1", and returns it through getMemberType for comparison
 * with stored values.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * What a check member range is bound to, with the code stored as its membboundtype.
 */
public enum ChkMemberTypeEnum {

    DIMENSION("1");

    private final String memberType;

    ChkMemberTypeEnum(String memberType) {
        this.memberType = memberType;
    }

    public String getMemberType() {
        return memberType;
    }
}
