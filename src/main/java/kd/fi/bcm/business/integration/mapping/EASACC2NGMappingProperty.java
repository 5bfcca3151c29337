/*
 * Pairs the EAS ledger source with the model target, gives MappingBuilder six one-to-one dimension
 * pairs to seed, and names the formula service that runs such a scheme.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.FormulaIntegrateService;

/**
 * EAS ledger to model: the ledger's one-to-one dimensions; values come from the EAS formula service.
 */
class EASACC2NGMappingProperty extends MappingProperty {

    EASACC2NGMappingProperty() {
        // Each pair's second number is looked up in the scheme's bcm_isbaseentlist, so it must
        // match a number EASACCProduct seeds, such as AccountView; MappingBuilder skips a pair
        // whose dimension is absent.
        super(EASACCProduct.class, NGProduct.class);
        // Each pair is model dimension to ledger dimension; Entity feeds both Entity and
        // AccountBook, and Year and Period both feed Period.
        this.onemappings = new String[][] {
            {"Entity", "Entity"},
            {"Entity", "AccountBook"},
            {"Year", "Period"},
            {"Period", "Period"},
            {"Currency", "Currency"},
            {"Account", "AccountView"}
        };
        // With seq 1 and all six pairs found and new, MappingBuilder gives them sequences 2 to 7
        // in array order.
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
        // Only an EAS ledger source gets the formula service; any other source yields an empty
        // list.
        if (mappingContext.getSource() instanceof EASACCProduct) {
            classList.add(FormulaIntegrateService.class);
        }
        return classList;
    }
}
