/*
 * Describes one dimension of a float base point. Dimension, floated flag and offset come only from
 * the three-argument constructor and have no setters, while hiding, numberfrom and memberAddOf are
 * set afterwards; the scope list is filled through its getter.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * One dimension line of a float base point. A floated line takes its members from its scopes and
 * sits offset cells from the base point; a fixed line holds one member. memberAddOf is the member
 * under which new members are added, numberfrom the dimension a hidden line takes its number
 * from.
 */
public class BasePointInnerLineInfo {

    private IDimension dimension;
    private boolean floated;
    /**
     * Not range-checked; the no-argument constructor leaves it 0.
     */
    private int offset;
    private boolean ishide;
    private String numberfrom;
    private IDimMember memberAddOf;
    /**
     * Returned as is by getDynaMembScopes, so scopes are added there; it starts empty.
     */
    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(4);

    /**
     * Leaves dimension null, floated false and offset 0 for good, since those fields have no
     * setters.
     */
    public BasePointInnerLineInfo() {
    }

    public BasePointInnerLineInfo(IDimension dimension, boolean floated, int offset) {
        this.dimension = dimension;
        this.floated = floated;
        this.offset = offset;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public boolean isFloated() {
        return floated;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isIshide() {
        return ishide;
    }

    public void setIshide(boolean ishide) {
        this.ishide = ishide;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public void setNumberfrom(String numberfrom) {
        this.numberfrom = numberfrom;
    }

    public IDimMember getMemberAddOf() {
        return memberAddOf;
    }

    public void setMemberAddOf(IDimMember memberAddOf) {
        this.memberAddOf = memberAddOf;
    }

    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }
}
