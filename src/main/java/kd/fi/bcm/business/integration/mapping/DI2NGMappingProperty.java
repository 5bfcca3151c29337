/*
 * Pairs the data-integration source product with the model target and names the one DI service
 * that runs such a scheme; no pair arrays are set, so MappingBuilder seeds nothing from this
 * property unless a setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * Data integration to model.
 */
class DI2NGMappingProperty extends MappingProperty {

    DI2NGMappingProperty() {
        super(DIProduct.class, NGProduct.class);
        // MappingBuilder pre-increments this value, so any seeded mapping starts at sequence 2.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // A context whose source is any other product gets an empty list instead of the DI
        // service.
        if (mappingContext.getSource() instanceof DIProduct) {
            classList.add(DIIntegrationService.class);
        }
        return classList;
    }
}
