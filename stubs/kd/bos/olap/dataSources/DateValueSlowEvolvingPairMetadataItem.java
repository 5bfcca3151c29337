/*
 * Stand-in for the OLAP server's date step of a slowly-evolving set (kd.bos.olap): from the date key on, the property has the value.
 */
package kd.bos.olap.dataSources;

public class DateValueSlowEvolvingPairMetadataItem extends MetadataItem {

    private final Integer date;
    private final String value;

    public DateValueSlowEvolvingPairMetadataItem(Integer date, String value) {
        this.date = date;
        this.value = value;
    }

    public Integer getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }
}
