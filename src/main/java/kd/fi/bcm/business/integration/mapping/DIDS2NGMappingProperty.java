/*
 * Mapping property for DI-to-NG schemes that picks DIIntegrationService only when the actual
 * source product is a DIDSProduct.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

/**
 * DS 2 NG
 */
class DIDS2NGMappingProperty extends MappingProperty{

    public DIDS2NGMappingProperty() {
        super(DICMProduct.class, NGProduct.class);
    }

    /**
     * Returns a new list on each call. For any other source the list is empty, so no integration
     * service is picked.
     */
    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> diIntegrateService = new ArrayList<>();
        if ( mappingContext.getSource() instanceof DIDSProduct) {
            diIntegrateService.add(DIIntegrationService.class);
        }
        return diIntegrateService;
    }
}
