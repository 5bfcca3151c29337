/*
 * Stand-in for the OLAP server's aggregation-by-tag expression (kd.bos.olap): the member aggregates every member of its dimension that carries one of the tags (comma separated).
 */
package kd.bos.olap.dataSources;

public class AggTagExpressionMetadataItem extends MetadataItem {

    private String tags;

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
