/*
 * Narrows the templates to those whose effective scheme covers the year and period by handing the
 * chain's model and the ids to PaperTemplateHelper.queryEffectiveTmpls, whose result is returned
 * as is. It holds no state beyond the year and period it was built with.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.Set;

import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * Keeps the templates whose effective scheme applies to the year and period.
 */
public class YearPeriodFilter implements IPaperTmplFilter {

    private final long yearId;
    private final long periodId;

    public YearPeriodFilter(long yearId, long periodId) {
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds) {
        return PaperTemplateHelper.queryEffectiveTmpls(chain.getModelId(), yearId, periodId, templateIds);
    }
}
