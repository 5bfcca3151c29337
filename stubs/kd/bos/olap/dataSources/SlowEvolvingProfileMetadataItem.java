/*
 * Stand-in for the OLAP server's slowly-evolving profile (kd.bos.olap): which member property changes over time, and its date steps ("*" with no set removes all profiles).
 */
package kd.bos.olap.dataSources;

public class SlowEvolvingProfileMetadataItem extends MetadataItem {

    private String propertyName;
    private DateValueSlowEvolvingSetMetadataItem slowEvolvingSet;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public DateValueSlowEvolvingSetMetadataItem getSlowEvolvingSet() {
        return slowEvolvingSet;
    }

    public void setSlowEvolvingSet(DateValueSlowEvolvingSetMetadataItem slowEvolvingSet) {
        this.slowEvolvingSet = slowEvolvingSet;
    }
}
