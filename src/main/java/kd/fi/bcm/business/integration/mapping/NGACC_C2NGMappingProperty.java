/*
 * Declares how a general-ledger source with common assist dimensions (NGACC_CProduct) maps into
 * the model (NGProduct). The constructor registers the source and target product classes, fixes
 * the one-to-one dimension pairs and sets seq. getIntegrateService then names the services that
 * carry out the integration for that pairing.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLBalanceIntegrateService;
import kd.fi.bcm.business.integrationnew.service.GLFormulaIntegrateService;

/**
 * General ledger with common assist dimensions to model: as NGACC.
 */
class NGACC_C2NGMappingProperty extends MappingProperty {

    NGACC_C2NGMappingProperty() {
        // The first class is the source side and the second the target side; the pairs in
        // onemappings are read in that direction.
        super(NGACC_CProduct.class, NGProduct.class);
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
        seq = 1;
    }

    @Override
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
        // Services are listed only when the context's source really is an NGACC_CProduct; any
        // other source gets an empty list. The formula service always comes before the balance
        // service.
        if (mappingContext.getSource() instanceof NGACC_CProduct) {
            classList.add(GLFormulaIntegrateService.class);
            classList.add(GLBalanceIntegrateService.class);
        }
        // A new list is built on every call, so a caller may change it without affecting later
        // calls.
        return classList;
    }
}
