/*
 * Pairs a source model product with this model; one class serves every model type, with the source
 * class and the type passed in.
 */
package kd.fi.bcm.business.integration.mapping;

/**
 * Another model (consolidation 1, financial report 2, budget 3) to this model: the model type
 * tells which source model product the scheme reads.
 */
class Model2NGMappingProperty extends MappingProperty {

    private final int modelType;

    Model2NGMappingProperty(int modelType, Class<? extends IProduct> srcClass) {
        super(srcClass, NGProduct.class);
        this.modelType = modelType;
        // The pair arrays stay empty, and seeded sequences would start at 2.
        seq = 1;
    }

    int getModelType() {
        return modelType;
    }
}
