/*
 * Ties the two product classes given to the base constructor together. When the context's runtime
 * source is a DIEPMProduct, it names DIIntegrationService as the one integration service to run.
 * Any other source yields an empty list.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIIntegrationService;

class DIEPM2NGMappingProperty extends MappingProperty{
    
    public DIEPM2NGMappingProperty() {
        super(DICMProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {

        // A fresh list is built on each call, so a caller can change it without affecting other
        // callers.
        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        if(mappingContext.getSource() instanceof DIEPMProduct){
            classList.add(DIIntegrationService.class);
        }
        return classList;
    }
}
