/*
 * Contract implemented by Dimension; members refer to their dimension only through this type.
 */
package kd.fi.bcm.spread.model;

import java.util.List;

/**
 * A dimension of the spreadsheet model: its number, name and the members placed on it.
 */
public interface IDimension {

    String getNumber();

    String getName();

    /** The unique code of the dimension: the entity number of its members. */
    String getUqCode();

    List<IDimMember> getMembers();
}
