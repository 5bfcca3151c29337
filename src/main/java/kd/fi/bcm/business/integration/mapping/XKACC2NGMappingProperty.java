/*
 * Maps XKACC dimensions onto NG dimensions through the fixed one-to-one pairs set in the
 * constructor. When the source is an XKACCProduct, it lists the formula integration service
 * followed by the balance service; any other source gets an empty list.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;
import kd.fi.bcm.business.integrationnew.service.XKGLBalanceIntegrateService;
import kd.fi.bcm.business.integrationnew.service.XKGLFormulaIntegrateService;

class XKACC2NGMappingProperty extends MappingProperty{

	XKACC2NGMappingProperty() {
		super(XKACCProduct.class, NGProduct.class);
		// Each pair is {source, target}. Entity feeds both Entity and AccountBook, and both Year
		// and Period feed Period.
		this.onemappings = new String[][] {
			{"Entity","Entity"},
			{"Entity","AccountBook"},
			{"Year","Period"},
			{"Period","Period"},
			{"Currency","Currency"},
			{"Account","AccountView"}
		};
		seq=1;
	}

	@Override
	public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext){
		List<Class<? extends AbstractIntegrateService>> classList = new ArrayList<>();
		if(mappingContext.getSource() instanceof XKACCProduct){
			// The list keeps insertion order, so the formula service comes before the balance
			// service.
			classList.add(XKGLFormulaIntegrateService.class);
			classList.add(XKGLBalanceIntegrateService.class);
		}
		return classList;
	}
}
