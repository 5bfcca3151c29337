/*
 * Mutable bean with a no-argument constructor and string getters and setters for number, short
 * number and member model, all null until set; these are the same three values that ColumnInfoVo's
 * short constructor takes.
 */
package kd.fi.bcm.business.vo;

/**
 * A dimension of a budget model, as the formula service returns it (read from JSON).
 */
public class EbDimVo {

    private String number;
    private String shortNumber;
    private String memberModel;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }
}
