/*
 * Links DIEPMEXProduct as source to NGProduct as target. When the context's source really is a
 * DIEPMEXProduct, it returns DIExtendIntegrationService as the only integration service. Every
 * other source gets an empty list.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integration.di.service.AbstractDIIntegrateService;
import kd.fi.bcm.business.integration.di.service.DIExtendIntegrationService;

class DIEPMEX2NGMappingProperty extends MappingProperty{
    
    
    public DIEPMEX2NGMappingProperty() {
        super(DIEPMEXProduct.class, NGProduct.class);
    }

    @Override
    public List<Class<? extends AbstractDIIntegrateService>> getDIIntegrateService(MappingContext mappingContext) {

        List<Class<? extends AbstractDIIntegrateService>> classList = new ArrayList<>();
        // The test uses the runtime type of the context source, not the classes passed to the
        // constructor.
        if(mappingContext.getSource() instanceof DIEPMEXProduct){
            classList.add(DIExtendIntegrationService.class);
        }
        return classList;
    }
}
