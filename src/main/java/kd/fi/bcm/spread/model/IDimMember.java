/*
 * Read contract for a placed member, plus setId so that an id can be assigned after the member is
 * built.
 */
package kd.fi.bcm.spread.model;

/**
 * A dimension member placed on a spreadsheet cell, filter or scope.
 */
public interface IDimMember {

    long getId();

    void setId(long id);

    String getNumber();

    String getName();

    IDimension getDimension();

    /**
     * The parent-son number of an entity member ("parent_son"), or null when the member has none.
     */
    String getPar_SonNum();
}
