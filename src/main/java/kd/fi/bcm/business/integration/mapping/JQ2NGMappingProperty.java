/*
 * Pairs the group source with the model target, keeping the base class's empty pair arrays and
 * empty service lists.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * Group (JQ) to model: group schemes are checked by their own mapping rules and have no
 * integrate service of their own here.
 */
class JQ2NGMappingProperty extends MappingProperty {

    JQ2NGMappingProperty() {
        super(JQProduct.class, NGProduct.class);
        // Seeded sequences would start at 2.
        seq = 1;
    }
}
