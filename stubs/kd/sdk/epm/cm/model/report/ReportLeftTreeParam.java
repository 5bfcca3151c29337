/*
 * Stand-in for the platform SDK's parameter of the report-tree extension: the display type and
 * the ids of the tree's nodes.
 */
package kd.sdk.epm.cm.model.report;

import java.util.Collection;

public class ReportLeftTreeParam {

    private final String showType;
    private final Collection<Long> nodeIds;

    public ReportLeftTreeParam(String showType, Collection<Long> nodeIds) {
        this.showType = showType;
        this.nodeIds = nodeIds;
    }

    public String getShowType() {
        return showType;
    }

    public Collection<Long> getNodeIds() {
        return nodeIds;
    }
}
