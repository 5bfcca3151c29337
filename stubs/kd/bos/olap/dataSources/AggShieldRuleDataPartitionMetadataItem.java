/*
 * Stand-in for the OLAP server's data-partition shield rule (kd.bos.olap): the members (periods) a rule keeps out of dynamic aggregation.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class AggShieldRuleDataPartitionMetadataItem extends MetadataItem {

    private final List<String> members;

    public AggShieldRuleDataPartitionMetadataItem(String name, List<String> members) {
        super(name);
        this.members = new ArrayList<>(members);
    }

    public List<String> getMembers() {
        return members;
    }
}
