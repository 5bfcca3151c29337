/*
 * A plain mutable description of one data source column. The strings start null and the three
 * flags start false until they are set.
 */
package kd.fi.bcm.common.datasource;

/**
 * A column of a data source: its field number, name, data type, whether it holds an amount or
 * base data, whether it must be filled, and the item it comes from.
 */
public class DatasouceColumn {

    private String number;
    private String name;
    private String type;
    private String fromId;
    private boolean money;
    private boolean basicData;
    private boolean mustInput;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    /**
     * The boolean accessors use the is prefix, so JavaBeans tools see these properties as money,
     * basicData and mustInput.
     */
    public boolean isMoney() {
        return money;
    }

    public void setMoney(boolean money) {
        this.money = money;
    }

    public boolean isBasicData() {
        return basicData;
    }

    public void setBasicData(boolean basicData) {
        this.basicData = basicData;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String toString() {
        // The text shows only the number and type: a column numbered "amt" of type "decimal"
        // prints as amt(decimal), and null parts print as "null".
        return number + "(" + type + ")";
    }
}
