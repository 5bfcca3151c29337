/*
 * Holds a column description whose number, short number and member model are final. The short
 * constructor sets only those three; the long one chains to it and also sets id, name and custom,
 * which otherwise stay null.
 */
package kd.fi.bcm.business.vo;

/**
 * A column a V_DATA condition may reference: a dimension (number, short number, member entity) or
 * a field of an outside source (id, label, field number, custom type).
 */
public class ColumnInfoVo {

    /**
     * These fields are not final because only the longer constructor assigns them.
     */
    private Long id;
    private String name;
    private final String number;
    private final String shortNumber;
    private final String memberModel;
    /** "2" or "3": the column is a property, its conditions are filters on values */
    private String custom;

    public ColumnInfoVo(String number, String shortNumber, String memberModel) {
        this.number = number;
        this.shortNumber = shortNumber;
        this.memberModel = memberModel;
    }

    /**
     * Chains to the three-argument constructor so that the final fields are assigned in one place.
     */
    public ColumnInfoVo(Long id, String name, String number, String shortNumber, String memberModel, String custom) {
        this(number, shortNumber, memberModel);
        this.id = id;
        this.name = name;
        this.custom = custom;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public String getCustom() {
        return custom;
    }
}
