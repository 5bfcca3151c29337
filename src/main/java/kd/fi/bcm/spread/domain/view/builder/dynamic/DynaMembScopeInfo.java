/*
 * Holds the same three values as FieldScopeInfo; the fields are not final, but with no setters
 * each instance keeps what its constructor gave.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import kd.fi.bcm.spread.model.DimMember;

/**
 * One member scope of a floating line: the member and the range taken from it (a RangeEnum
 * value, such as 10 for the member alone). A custom scope is one the user picked by hand.
 */
public class DynaMembScopeInfo {

    private DimMember member;
    private int rangeId;
    private boolean custom;

    /**
     * Leaves member null, rangeId 0 and custom false, and nothing here can change them afterwards.
     */
    public DynaMembScopeInfo() {
    }

    public DynaMembScopeInfo(DimMember member, int rangeId, boolean custom) {
        this.member = member;
        this.rangeId = rangeId;
        this.custom = custom;
    }

    public DimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
