/*
 * Pairs the middle-library source with the model target and names the DI service that runs such a
 * scheme; no pair arrays are set, so MappingBuilder seeds nothing from this property unless a
 * setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * Data-integration middle library to model.
 */
class DIMID2NGMappingProperty extends MappingProperty {

    DIMID2NGMappingProperty() {
        super(DIMIDProduct.class, NGProduct.class);
        // Seeded sequences would start at 2, since MappingBuilder pre-increments this.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // A context with any other source gets an empty list rather than the DI service.
        if (mappingContext.getSource() instanceof DIMIDProduct) {
            classList.add(DIIntegrationService.class);
        }
        return classList;
    }
}
