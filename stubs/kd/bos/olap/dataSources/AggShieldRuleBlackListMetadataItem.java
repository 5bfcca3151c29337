/*
 * Stand-in for the OLAP server's black-list shield rule (kd.bos.olap): aggregation is shielded along the listed dimensions.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {

    private List<String> dimensionList = new ArrayList<>();

    public AggShieldRuleBlackListMetadataItem(String name) {
        super(name);
    }

    public List<String> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<String> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
