/*
 * Extends the chain's template set with every template that already has an intercompany report row
 * (bcm_intrreportentity) for the chain's model and the given organisations, scenario, year and
 * period. It reports itself as an addition step, and its filter only grows the incoming set. One
 * query reads the template column of the matching rows, and each value is added to a copy of the
 * ids it was given.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;

/**
 * Adds the templates that already have an intercompany paper (bcm_intrreportentity) of the
 * organisations in the scenario, year and period, so existing papers are kept in the run even when
 * their template no longer passes the other steps. With template ids given, only those are added.
 */
public class IntrRecordAddition implements IPaperTmplFilter {

    /**
     * Null means no template restriction, so every report template in the slice is added.
     */
    private final Set<Long> templateIds;
    private final Set<Long> orgIds;
    private final long sceneId;
    private final long yearId;
    private final long periodId;

    public IntrRecordAddition(Set<Long> templateIds, Set<Long> orgIds, long sceneId, long yearId, long periodId) {
        this.templateIds = templateIds;
        this.orgIds = orgIds;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    @Override
    public boolean isAddition() {
        return true;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> ids) {
        QFilter qf = new QFilter("model", "=", chain.getModelId()).and("entity", "in", orgIds)
                .and("scenario", "=", sceneId).and("year", "=", yearId).and("period", "=", periodId);
        if (templateIds != null) {
            qf.and("template", "in", templateIds);
        }
        // Works on a copy so the caller's set is untouched; several report rows of one template
        // collapse to a single id.
        Set<Long> result = new HashSet<>(ids);
        for (DynamicObject row : QueryServiceHelper.query("bcm_intrreportentity", "template", qf.toArray())) {
            result.add(row.getLong("template"));
        }
        return result;
    }
}
