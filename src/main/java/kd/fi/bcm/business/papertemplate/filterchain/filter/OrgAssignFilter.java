/*
 * Narrows the chain's templates to those distributed to at least one of the given organisations.
 * One call fetches the template-to-organisation distribution for the model, then each incoming
 * template is kept or dropped on its own.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;

/**
 * Keeps the templates distributed to one of the organisations.
 */
public class OrgAssignFilter implements IPaperTmplFilter {

    private final Set<Long> orgIds;

    public OrgAssignFilter(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds) {
        // The util gets its own copy of the ids, so nothing it does to that set reaches the
        // chain's set.
        Map<Long, Set<Long>> dispense = TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(chain.getModelId(),
                new HashSet<>(templateIds), orgIds);
        Set<Long> result = new HashSet<>(templateIds.size());
        for (Long id : templateIds) {
            // A template missing from the map has no distribution and is dropped; otherwise it is
            // kept only when a distributed org is in orgIds, e.g. orgs {5, 9} with orgIds {9}
            // keeps it.
            Set<Long> orgs = dispense.get(id);
            if (orgs != null && orgs.stream().anyMatch(orgIds::contains)) {
                result.add(id);
            }
        }
        return result;
    }
}
