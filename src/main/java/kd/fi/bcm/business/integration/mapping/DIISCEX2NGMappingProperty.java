/*
 * Pairs the ISC source with the model target for extended data and names the extended DI service
 * for such a scheme; the pair arrays stay empty, so MappingBuilder seeds nothing from this
 * property unless a setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

/**
 * Data-integration ISC source to extended data.
 */
class DIISCEX2NGMappingProperty extends MappingProperty {

    DIISCEX2NGMappingProperty() {
        super(DIISCEXProduct.class, NGProduct.class);
        // MappingBuilder pre-increments seq, so seeded sequences would begin at 2.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // Only an ISC extended source gets the extended service; any other source yields an empty
        // list.
        if (mappingContext.getSource() instanceof DIISCEXProduct) {
            classList.add(DIExtendIntegrationService.class);
        }
        return classList;
    }
}
