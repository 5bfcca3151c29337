/*
 * Pairs the EAS report source with the model target and names the formula service for such a
 * scheme; its pair arrays stay empty, so MappingBuilder seeds nothing from it unless a setter
 * fills them.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.FormulaIntegrateService;

/**
 * EAS report to model: values come from the EAS formula service.
 */
class EASREP2NGMappingProperty extends MappingProperty {

    EASREP2NGMappingProperty() {
        super(EASREPProduct.class, NGProduct.class);
        // MappingBuilder pre-increments this, so seeded sequences would begin at 2.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
        // Any source other than an EAS report yields an empty list.
        if (mappingContext.getSource() instanceof EASREPProduct) {
            classList.add(FormulaIntegrateService.class);
        }
        return classList;
    }
}
