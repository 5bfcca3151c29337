package kd.fi.bcm.spread.model;

import java.util.List;

/**
 * A dimension of the spreadsheet model: its number, name and the members placed on it.
 */
public interface IDimension {

    String getNumber();

    String getName();

    List<IDimMember> getMembers();
}
