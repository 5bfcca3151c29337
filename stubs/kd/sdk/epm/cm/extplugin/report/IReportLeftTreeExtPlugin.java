/*
 * Stand-in for the platform SDK's extension point that names the nodes of the report
 * structure tree.
 */
package kd.sdk.epm.cm.extplugin.report;

import java.util.Map;

import kd.sdk.epm.cm.model.report.ReportLeftTreeParam;

public interface IReportLeftTreeExtPlugin {

    /** Display text by node id, for the nodes whose text the extension replaces. */
    Map<Long, String> extAfterTreeNodeSetName(ReportLeftTreeParam param);
}
