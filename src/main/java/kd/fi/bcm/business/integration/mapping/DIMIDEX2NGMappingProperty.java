/*
 * Pairs the middle-library source with the model target for extended data and names the extended
 * DI service for such a scheme; the pair arrays stay empty, so MappingBuilder seeds nothing from
 * it unless a setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

/**
 * Data-integration middle library to extended data.
 */
class DIMIDEX2NGMappingProperty extends MappingProperty {

    DIMIDEX2NGMappingProperty() {
        super(DIMIDEXProduct.class, NGProduct.class);
        // MappingBuilder adds one before use, so the first seeded mapping would be sequence 2.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // Only a DIMIDEX source gets the extended service; every other source yields an empty
        // list.
        if (mappingContext.getSource() instanceof DIMIDEXProduct) {
            classList.add(DIExtendIntegrationService.class);
        }
        return classList;
    }
}
