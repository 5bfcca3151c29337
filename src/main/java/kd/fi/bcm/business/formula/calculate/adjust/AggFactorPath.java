/*
 * Collects organisation keys in two ordered, duplicate-free sets. A walk adds tree nodes one by
 * one with addOrgAggPath, and its nodes are turned into "parent_child" keys only when that walk is
 * merged into another path with mergeOrgAggPath. The walking object's own sets therefore do not
 * show its walked nodes; read the sets of the object it was merged into.
 */
package kd.fi.bcm.business.formula.calculate.adjust;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * The organisation paths an adjustment-entry formula aggregates. A path is walked from a detail
 * organisation up to the child of the merge node; each organisation on it is stored in the cube
 * under "parent_child". The real paths are those of every organisation walked; the virtual path
 * is the one of the topmost organisation, which holds the aggregated amount. Without a merge node
 * the detail organisation stands for itself.
 */
public class AggFactorPath {

    public static final AggFactorPath emptyOrgAggPath = new AggFactorPath();

    private final List<IDNumberTreeNode> walked = new ArrayList<>();

    private final Set<String> virtualOrgPathSet = new LinkedHashSet<>();

    private final Set<String> realOrgPathOrg = new LinkedHashSet<>();

    /**
     * Adds the next organisation of a walk, or with a null node the detail organisation alone.
     */
    public void addOrgAggPath(IDNumberTreeNode node, String detailOrg) {
        // A null node records the detail organisation in both sets at once, without any walk.
        if (node == null) {
            virtualOrgPathSet.add(detailOrg);
            realOrgPathOrg.add(detailOrg);
        } else {
            walked.add(node);
        }
    }

    /**
     * Takes over the finished walk of another path.
     */
    public void mergeOrgAggPath(AggFactorPath other) {
        // Only the other path's finished sets and its converted nodes are added; its walked list
        // stays with it and is not copied here.
        virtualOrgPathSet.addAll(other.virtualOrgPathSet);
        realOrgPathOrg.addAll(other.realOrgPathOrg);
        if (!other.walked.isEmpty()) {
            for (IDNumberTreeNode node : other.walked) {
                realOrgPathOrg.add(olapOrg(node));
            }
            // The last node added is taken as the top of the walk, and only that node enters the
            // virtual set.
            virtualOrgPathSet.add(olapOrg(other.walked.get(other.walked.size() - 1)));
        }
    }

    private static String olapOrg(IDNumberTreeNode node) {
        IDNumberTreeNode parent = node.getParent();
        // Example: node B under parent A gives "A_B"; a root node gives only its own number.
        return parent == null ? node.getNumber() : parent.getNumber() + "_" + node.getNumber();
    }

    public void clear() {
        walked.clear();
        virtualOrgPathSet.clear();
        realOrgPathOrg.clear();
    }

    public Set<String> getVirtualOrgPathSet() {
        return virtualOrgPathSet;
    }

    public Set<String> getRealOrgPathOrg() {
        return realOrgPathOrg;
    }

    @Override
    public String toString() {
        return virtualOrgPathSet + "/" + realOrgPathOrg;
    }
}
