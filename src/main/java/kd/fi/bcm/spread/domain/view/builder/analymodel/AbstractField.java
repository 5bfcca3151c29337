/*
 * Holds a field's settings for subclasses to build on and derives its condition text. The number,
 * float flag, shown flag and condition are fixed at construction, while the member and the scope
 * list can change afterwards and feed buildCondition.
 */
package kd.fi.bcm.spread.domain.view.builder.analymodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.spread.model.DimMember;

/**
 * A field of an analysis report cell: a dimension or measure number, the fixed member or the
 * member scopes it takes, whether it floats, whether it is shown, and its condition text.
 */
public abstract class AbstractField {

    private final String number;
    private DimMember member;
    private final List<FieldScopeInfo> fieldScopeInfos = new ArrayList<>(4);
    private final boolean floated;
    private final boolean showField;
    private final String condition;

    protected AbstractField(String number, boolean floated, boolean showField, String condition) {
        this.number = number;
        this.floated = floated;
        this.showField = showField;
        this.condition = condition;
    }

    public String getNumber() {
        return number;
    }

    /** The fixed member of the field; null when it takes scopes instead. */
    public DimMember getMember() {
        return member;
    }

    public void setMember(DimMember member) {
        this.member = member;
    }

    public List<FieldScopeInfo> getFieldScopeInfos() {
        return fieldScopeInfos;
    }

    public boolean isFloat() {
        return floated;
    }

    public boolean isShowField() {
        return showField;
    }

    /**
     * The condition of the field: its own condition text when it has one, else its member, else
     * the members of its scopes joined by ",".
     */
    public String buildCondition() {
        // An empty condition counts as none.
        if (condition != null && !condition.isEmpty()) {
            return condition;
        }
        if (member != null) {
            return member.getNumber();
        }
        // With no member, scopes whose members are A and B give "A,B"; no scopes give an empty
        // string.
        return fieldScopeInfos.stream().map(s -> s.getMember().getNumber()).collect(Collectors.joining(","));
    }
}
