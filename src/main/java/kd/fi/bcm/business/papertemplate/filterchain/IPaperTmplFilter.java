/*
 * One step of a template filter chain that returns the id set for the next step.
 */
package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

/**
 * One step of a paper template filter chain: narrows the template ids, or (an addition) adds
 * templates to them.
 */
public interface IPaperTmplFilter {

    /**
     * The chain gives the step its model and template type. Whatever set is returned replaces the
     * current one.
     */
    Set<Long> filter(PaperTmplChainFilter chain, Set<Long> templateIds);

    /** an addition runs even when the ids are already empty */
    default boolean isAddition() {
        return false;
    }
}
