/*
 * Stand-in for the OLAP server's fixed dimension (kd.bos.olap): a dimension whose one member every cell of a save gets.
 */
package kd.bos.olap.dataSources;

public class FixedDimension {

    private final String name;
    private final String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
