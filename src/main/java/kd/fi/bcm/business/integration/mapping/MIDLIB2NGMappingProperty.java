/*
 * Pairs the middle-library source with the model target and names the middle-library service for
 * such a scheme; the pair arrays stay empty, so MappingBuilder seeds nothing from this property
 * unless a setter fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.MiddleLibIntegrationService;

/**
 * Middle library to model: the middle-library service integrates the library rows.
 */
class MIDLIB2NGMappingProperty extends MappingProperty {

    MIDLIB2NGMappingProperty() {
        super(MIDLIBProduct.class, NGProduct.class);
        // MappingBuilder pre-increments this, so seeded sequences begin at 2.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
        // Only a middle-library source gets the service; any other source yields an empty list.
        if (mappingContext.getSource() instanceof MIDLIBProduct) {
            classList.add(MiddleLibIntegrationService.class);
        }
        return classList;
    }
}
