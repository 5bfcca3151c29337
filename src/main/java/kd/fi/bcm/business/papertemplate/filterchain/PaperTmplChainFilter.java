/*
 * Runs filter steps over paper template ids of one model and type. doFilter starts from the given
 * ids, or from every template when none are given. It then hands each step's result to the next,
 * in the order the steps were added. With short-circuiting, steps that only narrow are skipped
 * once the set is empty.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * Filters the paper templates of a model and type through its steps, in the order added.
 */
public class PaperTmplChainFilter {

    private final long modelId;
    private final PaperTemplateTypeEnum type;
    /** once no template is left, the narrowing steps are skipped (additions still run) */
    private final boolean shortCircuit;
    /**
     * The steps, in the order they were added; doFilter runs them in that order.
     */
    private final List<IPaperTmplFilter> filters = new ArrayList<>();

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum type, boolean shortCircuit) {
        this.modelId = modelId;
        this.type = type;
        this.shortCircuit = shortCircuit;
    }

    public long getModelId() {
        return modelId;
    }

    public PaperTemplateTypeEnum getType() {
        return type;
    }

    public PaperTmplChainFilter addFilter(IPaperTmplFilter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * All templates of the model and type.
     */
    public Set<Long> allTemplates() {
        Set<Long> ids = new HashSet<>(16);
        QFilter qf = new QFilter("model", "=", modelId).and("templatetype", "=", type.name());
        // Queried fresh on each call, with nothing cached.
        for (DynamicObject row : QueryServiceHelper.query("bcm_papertemplate", "id", qf.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Runs the steps on the given ids, or on all templates of the model and type when null.
     */
    public Set<Long> doFilter(Set<Long> templateIds) {
        // A copy is made so a step that changes the set in place cannot change the caller's set.
        Set<Long> ids = templateIds == null ? allTemplates() : new HashSet<>(templateIds);
        for (IPaperTmplFilter filter : filters) {
            // For example, with shortCircuit on, once a step empties the set the later narrowing
            // steps are skipped, but an addition step still runs and may refill it.
            if (ids.isEmpty() && shortCircuit && !filter.isAddition()) {
                continue;
            }
            // The step's return value becomes the input of the next step.
            ids = filter.filter(this, ids);
        }
        return ids;
    }
}
