/*
 * Mapping property for DI-to-NG schemes that picks DIExtendIntegrationService only when the actual
 * source product is a DIDSEXProduct.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

/**
 * DS-ext 2 NG
 */
class DIDSEX2NGMappingProperty extends MappingProperty{

    public DIDSEX2NGMappingProperty() {
        super(DICMProduct.class, NGProduct.class);
    }

    /**
     * The constructor pairs DICMProduct with NGProduct, the same pair as DIDS2NGMappingProperty.
     * This method adds the extended service only for DIDSEXProduct sources and otherwise returns
     * an empty new list.
     */
    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractDIIntegrateService>> diIntegrateService = new ArrayList<>();
        if ( mappingContext.getSource() instanceof DIDSEXProduct) {
            diIntegrateService.add(DIExtendIntegrationService.class);
        }
        return diIntegrateService;
    }
}
