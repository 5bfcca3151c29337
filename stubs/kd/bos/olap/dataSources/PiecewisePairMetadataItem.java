/*
 * Stand-in for the OLAP server's piecewise expression item (kd.bos.olap): a named piecewise expression of a member.
 */
package kd.bos.olap.dataSources;

public class PiecewisePairMetadataItem extends MetadataItem {

    public PiecewisePairMetadataItem(String name) {
        super(name);
    }
}
