/*
 * Context for deriving data from other data in the cube, passed to the base context with
 * conversion off; it can carry the template whose id getTemplateId reports.
 */
package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of generating data from data (current period from year to date or back, opening
 * balances): the currency is the fixed one unless another is given; no conversion runs.
 */
public class GeneratorContext extends CvtContext {

    private final TemplateModel template;

    public GeneratorContext(SimpleVo model, SimpleVo currency, FixScopeParameter fixScope) {
        this(model, currency, fixScope, null);
    }

    public GeneratorContext(SimpleVo model, SimpleVo currency, FixScopeParameter fixScope, TemplateModel template) {
        // A null currency falls back to the fixed scope's currency member, which is itself null
        // when the scope fixes none.
        super(model, currency == null ? fixScope.getFixScopeByDimType(DimTypesEnum.CURRENCY) : currency, fixScope, false);
        this.template = template;
    }

    public TemplateModel getTemplate() {
        return template;
    }

    @Override
    public Object getTemplateId() {
        // Null when no template was given, as with the three-argument constructor.
        return template == null ? null : template.getId();
    }

    @Override
    public boolean willBeConvert() {
        return false;
    }
}
