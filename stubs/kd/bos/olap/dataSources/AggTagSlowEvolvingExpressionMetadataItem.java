/*
 * Stand-in for the OLAP server's slowly-evolving aggregation-by-tag expression (kd.bos.olap): a base tag expression that observes a member property.
 */
package kd.bos.olap.dataSources;

public class AggTagSlowEvolvingExpressionMetadataItem extends MetadataItem {

    private String observedPropertyNames;
    private AggTagExpressionMetadataItem baseExpression;

    public String getObservedPropertyNames() {
        return observedPropertyNames;
    }

    public void setObservedPropertyNames(String observedPropertyNames) {
        this.observedPropertyNames = observedPropertyNames;
    }

    public AggTagExpressionMetadataItem getBaseExpression() {
        return baseExpression;
    }

    public void setBaseExpression(AggTagExpressionMetadataItem baseExpression) {
        this.baseExpression = baseExpression;
    }
}
