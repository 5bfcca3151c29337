/*
 * Maps an extended-data source (XExtendProduct) into the model (NGProduct) with seq 1, without
 * setting onemappings. getIntegrateService returns XExtendIntegrationService only when the
 * context's source is an XExtendProduct, and an empty list otherwise.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.XExtendIntegrationService;

/**
 * Extended data to model: the extended-data service integrates the rows.
 */
class XExtend2NGMappingProperty extends MappingProperty {

    XExtend2NGMappingProperty() {
        super(XExtendProduct.class, NGProduct.class);
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
        if (mappingContext.getSource() instanceof XExtendProduct) {
            classList.add(XExtendIntegrationService.class);
        }
        return classList;
    }
}
