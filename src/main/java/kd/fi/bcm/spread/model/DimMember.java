/*
 * Value object for a dimension member as the spreadsheet model uses it. Two members are equal when
 * their numbers and dimensions are equal, whatever their id, name or short number, and hashCode
 * uses the same two fields, so members can serve as set and map keys. The four-argument
 * constructor starts oriNumber equal to number, so a later setNumber changes number while
 * oriNumber keeps the value first given.
 */
package kd.fi.bcm.spread.model;

import java.util.Objects;

/**
 * A member of a dimension placed on the spreadsheet. oriNumber keeps the number the member had
 * before a relative member (such as "LastYear") was turned into a specific one.
 */
public class DimMember implements IDimMember {

    private long id;
    private String name;
    private String number;
    private String shortNumber;
    private String oriNumber;
    private String par_SonNum;
    private IDimension dimension;

    public DimMember() {
    }

    public DimMember(String name, String number, String shortNumber, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.dimension = dimension;
        this.oriNumber = number;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Changing number changes equals and hashCode, so a member that is already a key in a hash set
     * or map must not be renumbered there.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getOriNumber() {
        return oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IDimMember)) {
            return false;
        }
        IDimMember other = (IDimMember) o;
        // This compares against any IDimMember, not only DimMember, so equality stays symmetric
        // only if other implementations apply the same rule.
        return Objects.equals(number, other.getNumber()) && Objects.equals(dimension, other.getDimension());
    }

    @Override
    public int hashCode() {
        return Objects.hash(number, dimension);
    }

    /**
     * The member number: templates store the members of a cell joined by "#" from this text.
     */
    @Override
    public String toString() {
        return number;
    }
}
