/*
 * Collects the same-control change records of one organisation as they arrive, newest first, and
 * pairs each kept disposal with each kept addition of another node. push filters and de-duplicates
 * per node and record type. forEach then checks both nodes of each pair against a consolidation
 * scheme through the entity tree in the thread cache. Both lists keep push order, so pairs come
 * out in that order.
 */
package kd.fi.bcm.business.invest.changecase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;

/**
 * Same-control records of one organisation (one entity number, several nodes): disposals of one
 * node and additions of another. A disposal paired with an addition means the organisation moved
 * between parents under common control.
 */
public class SameControlPairArrayStack {

    private final AbstractContext ctx;
    private final List<Long> disposals = new ArrayList<>();
    private final List<Long> newlyAddeds = new ArrayList<>();
    /**
     * Nodes whose kept disposal lies before the current period.
     */
    private final Set<Long> disposedOutOfPeriod = new HashSet<>();

    public SameControlPairArrayStack(AbstractContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Records are pushed newest first. Additions count in the period only; a disposal before the
     * period is kept once per node (its latest date). Returns whether the record was kept.
     */
    public boolean push(Long orgId, String realBizType, Date occurrDate, boolean isCurPeriod) {
        if (OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(realBizType)) {
            // Only the first addition per node within the period is kept; since records arrive
            // newest first, that is the latest one.
            if (!isCurPeriod || newlyAddeds.contains(orgId)) {
                return false;
            }
            newlyAddeds.add(orgId);
            return true;
        }
        if (OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(realBizType)) {
            // The first disposal per node wins, in or out of period; an older disposal of the same
            // node pushed later is rejected.
            if (disposals.contains(orgId)) {
                return false;
            }
            if (!isCurPeriod) {
                disposedOutOfPeriod.add(orgId);
            }
            disposals.add(orgId);
            return true;
        }
        // Any other business type is rejected.
        return false;
    }

    /**
     * True when the entity node is found and its cslscheme.id equals cslId; Objects.equals
     * compares against a boxed Long, so an Integer property would not match.
     */
    private boolean inScheme(Long orgId, long cslId) {
        IDNumberTreeNode node = BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", orgId);
        return node != IDNumberTreeNode.NotFoundTreeNode
                && Objects.equals(node.getProperty("cslscheme.id"), cslId);
    }

    /**
     * Every (disposal, addition) pair of two different nodes of the consolidation scheme.
     */
    public void forEach(long cslId, BiConsumer<Long, Long> action) {
        // Every kept disposal is tried against every kept addition, with a scheme lookup per step;
        // a node that both disposed and added is never paired with itself.
        for (Long disposalId : disposals) {
            if (!inScheme(disposalId, cslId)) {
                continue;
            }
            for (Long newlyAddId : newlyAddeds) {
                if (!newlyAddId.equals(disposalId) && inScheme(newlyAddId, cslId)) {
                    action.accept(disposalId, newlyAddId);
                }
            }
        }
    }
}
