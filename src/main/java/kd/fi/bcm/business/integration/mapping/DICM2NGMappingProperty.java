/*
 * Pairs the data-integration consolidation-model source with the model target and names the DI
 * service for such a scheme; the pair arrays stay empty, so MappingBuilder seeds nothing from it
 * unless a setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * Data-integration consolidation model to model.
 */
class DICM2NGMappingProperty extends MappingProperty {

    DICM2NGMappingProperty() {
        super(DICMProduct.class, NGProduct.class);
        // Any seeded mapping starts at sequence 2, because MappingBuilder pre-increments this.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // Only a DICM source gets the service; any other source yields an empty list.
        if (mappingContext.getSource() instanceof DICMProduct) {
            classList.add(DIIntegrationService.class);
        }
        return classList;
    }
}
