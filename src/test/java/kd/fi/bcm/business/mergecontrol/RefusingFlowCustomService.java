/*
 * Implements MergeFlowCustomService for tests by refusing, on both submit and back checks, every
 * org whose id is in the static REFUSED set. Tests fill and clear that set themselves, and because
 * it is static its contents persist between tests in the same JVM.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.mergecontrol.custom.MergeFlowCustomService;
import kd.fi.bcm.common.model.ResultBox;

/** A deployment's flow check (registered in META-INF/services): refuses the orgs a test names. */
public class RefusingFlowCustomService implements MergeFlowCustomService {

    /**
     * Mutable and unsynchronized, this set holds the org ids to refuse; it starts empty, so by
     * default every org passes.
     */
    static final Set<Long> REFUSED = new HashSet<>();

    @Override
    public Map<Long, ResultBox> customSubmitCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds,
                                                      long stepId, boolean includeson) {
        Map<Long, ResultBox> result = new HashMap<>();
        // Only ids found in both orgIds and REFUSED get an entry, so no refusal yields an empty
        // map. For example, orgIds {1, 2} with REFUSED {2} gives {2: error "custom check refused
        // 2"}.
        orgIds.stream().filter(REFUSED::contains).forEach(id -> result.put(id, ResultBox.of().addError("custom check refused " + id)));
        return result;
    }

    @Override
    public Map<Long, ResultBox> customBackCheckFlow(long modelId, long scenarioId, long fyId, long periodId, Set<Long> orgIds,
                                                    long stepId, boolean includeson) {
        // A back check takes the same arguments and so refuses the same orgs as a submit check.
        return customSubmitCheckFlow(modelId, scenarioId, fyId, periodId, orgIds, stepId, includeson);
    }
}
