/*
 * Value object for a dimension. Equality and hash use only the number, so two instances with
 * different names or member lists are equal when their numbers match. The members list is created
 * once and getMembers returns it directly, so callers add to it in place.
 */
package kd.fi.bcm.spread.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A dimension of the spreadsheet model, with the entity number of its members. The members list
 * holds the members that were added to it on a filter or page domain.
 */
public class Dimension implements IDimension {

    private String name;
    private String number;
    private String memberEntityNumber;
    private final List<IDimMember> members = new ArrayList<>(10);

    public Dimension() {
    }

    public Dimension(String name, String number, String memberEntityNumber) {
        this.name = name;
        this.number = number;
        this.memberEntityNumber = memberEntityNumber;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The unique code of the dimension: the entity number of its members. */
    @Override
    public String getUqCode() {
        return memberEntityNumber;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IDimension)) {
            return false;
        }
        // This accepts any IDimension, so equality with another implementation depends on that
        // class comparing numbers the same way.
        return Objects.equals(number, ((IDimension) o).getNumber());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null number, which agrees with equals treating two null
        // numbers as equal.
        return Objects.hashCode(number);
    }

    @Override
    public String toString() {
        return number;
    }
}
