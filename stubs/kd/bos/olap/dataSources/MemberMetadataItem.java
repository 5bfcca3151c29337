/*
 * Stand-in for the OLAP server's member item (kd.bos.olap): a member of a dimension, with the settings an alter sends for it.
 */
package kd.bos.olap.dataSources;

import java.util.List;

import kd.bos.olap.common.PropertyBag;

public class MemberMetadataItem extends MetadataItem {

    private final PropertyBag properties = new PropertyBag();
    private List<AggFactorMetadataItem> factors;
    private MetadataItem expression;
    private List<SlowEvolvingProfileMetadataItem> slowEvolvingProfiles;

    public MemberMetadataItem() {
    }

    public MemberMetadataItem(String name) {
        super(name);
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public List<AggFactorMetadataItem> getFactors() {
        return factors;
    }

    public void setFactors(List<AggFactorMetadataItem> factors) {
        this.factors = factors;
    }

    public MetadataItem getExpression() {
        return expression;
    }

    /** An AggTagExpressionMetadataItem or an AggTagSlowEvolvingExpressionMetadataItem. */
    public void setExpression(MetadataItem expression) {
        this.expression = expression;
    }

    public List<SlowEvolvingProfileMetadataItem> getSlowEvolvingProfiles() {
        return slowEvolvingProfiles;
    }

    public void setSlowEvolvingProfiles(List<SlowEvolvingProfileMetadataItem> slowEvolvingProfiles) {
        this.slowEvolvingProfiles = slowEvolvingProfiles;
    }
}
