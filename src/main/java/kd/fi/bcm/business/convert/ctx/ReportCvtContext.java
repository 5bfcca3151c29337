/*
 * Conversion context started from a report: standard conversion stays on in the base context, and
 * getTemplateId reports the report's template, or null when none was given.
 */
package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.business.template.model.TemplateModel;

/** A conversion started from a report: the business rules of that template run with it. */
public class ReportCvtContext extends CvtContext {

    private final TemplateModel template;

    public ReportCvtContext(SimpleVo model, SimpleVo cvtCurrency, FixScopeParameter fixScope, TemplateModel template) {
        super(model, cvtCurrency, fixScope, true);
        this.template = template;
    }

    @Override
    public Object getTemplateId() {
        return template == null ? null : template.getId();
    }
}
