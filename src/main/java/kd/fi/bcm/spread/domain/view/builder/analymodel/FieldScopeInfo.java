/*
 * Immutable value holder: member, range id and custom flag are set once by the constructor and
 * only read afterwards, so a changed scope needs a new instance.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import kd.fi.bcm.spread.model.DimMember;

/**
 * One member scope of a field of an analysis report: the member and the range taken from it (a
 * RangeEnum value). A custom scope is one the user picked by hand.
 */
public class FieldScopeInfo {

    private final DimMember member;
    /**
     * Kept as a plain int; nothing here checks it against RangeEnum.
     */
    private final int rangeId;
    private final boolean custom;

    public FieldScopeInfo(DimMember member, int rangeId, boolean custom) {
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
