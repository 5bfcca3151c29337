/*
 * Stand-in for the OLAP server's date-valued slowly-evolving set (kd.bos.olap): the initial value and the value from each date key on.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DateValueSlowEvolvingSetMetadataItem extends MetadataItem {

    private String dateModel;
    private String initValue;
    private final List<DateValueSlowEvolvingPairMetadataItem> items = new ArrayList<>();

    public String getDateModel() {
        return dateModel;
    }

    public void setDateModel(String dateModel) {
        this.dateModel = dateModel;
    }

    public String getInitValue() {
        return initValue;
    }

    public void setInitValue(String initValue) {
        this.initValue = initValue;
    }

    public List<DateValueSlowEvolvingPairMetadataItem> getItems() {
        return items;
    }
}
