/*
 * Groups the dimensions of one part of a report filter in a list that callers fill in place.
 * getAllMembers flattens their members into a fresh list, so changing the result leaves the
 * dimensions untouched.
 */
package kd.fi.bcm.spread.domain;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The dimensions of one part of a report's filter, each with the members chosen on it.
 */
public class DimDomain {

    private final List<IDimension> dimensions = new ArrayList<>(8);

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    /**
     * The members of all dimensions of the domain, in dimension order, as a new list.
     */
    public List<IDimMember> getAllMembers() {
        List<IDimMember> members = new ArrayList<>(16);
        for (IDimension dimension : dimensions) {
            members.addAll(dimension.getMembers());
        }
        return members;
    }
}
