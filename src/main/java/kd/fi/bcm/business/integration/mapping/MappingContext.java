/*
 * Resolves a scheme's products and mapping property once, when the context is built. The builder
 * and the integrate-service lookups read them, and the lookups pass this context back to the
 * property so it can check the source product. All fields are final, so a context does not follow
 * later edits to the scheme's product fields.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * A scheme with its source product (issrc), its target product (istarg, NG when unset) and the
 * mapping property of the pair.
 */
public class MappingContext {

    private final DynamicObject scheme;
    private final IProduct source;
    private final IProduct target;
    private final MappingProperty property;

    public MappingContext(DynamicObject scheme) {
        // Does not seed the scheme's dimension list.
        this(scheme, false);
    }

    /**
     * With initPre, the source product seeds the scheme's dimension list first.
     */
    public MappingContext(DynamicObject scheme, boolean initPre) {
        this.scheme = scheme;
        // A scheme without issrc passes a null number to ProductFactory.
        this.source = ProductFactory.getInstance(productNumber(scheme, "issrc"));
        String targ = productNumber(scheme, "istarg");
        // Only the target has a fallback: a scheme without istarg gets the NG product.
        this.target = ProductFactory.getInstance(targ == null ? "NG" : targ);
        // The property is chosen from the product pair, so both products must be resolved first.
        this.property = MappingPropertyFactory.getInstance(source, target);
        // Seeding runs last, after the products and the property are resolved.
        if (initPre) {
            source.preOutEntityData(scheme);
        }
    }

    /**
     * Uses the given property instead of the factory's choice and never seeds the scheme's
     * dimension list.
     */
    public MappingContext(DynamicObject scheme, MappingProperty property) {
        this.scheme = scheme;
        this.source = ProductFactory.getInstance(productNumber(scheme, "issrc"));
        String targ = productNumber(scheme, "istarg");
        this.target = ProductFactory.getInstance(targ == null ? "NG" : targ);
        this.property = property;
    }

    /**
     * Returns null for a null scheme, a scheme whose type lacks the field, or an empty reference.
     */
    private static String productNumber(DynamicObject scheme, String field) {
        if (scheme == null || !scheme.containsProperty(field)) {
            return null;
        }
        DynamicObject product = scheme.getDynamicObject(field);
        return product == null ? null : product.getString("number");
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public IProduct getSource() {
        return source;
    }

    public IProduct getTarget() {
        return target;
    }

    public MappingProperty getProperty() {
        return property;
    }

    /**
     * True when the source of the scheme is the consolidation model itself.
     */
    public boolean isSrcNg() {
        // Decided by the product's class, so a subclass of NGProduct also counts as the model.
        return source instanceof NGProduct;
    }

    /**
     * Delegates to the property and passes this context, so the property can check the source
     * product.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService() {
        return property.getIntegrateService(this);
    }

    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService() {
        return property.getDIIntegrateService(this);
    }
}
