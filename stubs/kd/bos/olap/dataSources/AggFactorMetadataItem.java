/*
 * Stand-in for the OLAP server's aggregation factor (kd.bos.olap): a child of the owning member, added into it with its weight (1 adds, -1 subtracts, 0 skips).
 */
package kd.bos.olap.dataSources;

public class AggFactorMetadataItem extends MetadataItem {

    private final double weight;

    public AggFactorMetadataItem(String name, double weight) {
        super(name);
        this.weight = weight;
    }

    public double getWeight() {
        return weight;
    }
}
