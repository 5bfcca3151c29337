/*
 * Stand-in for the platform SDK's default report-tree extension: it replaces no node text.
 */
package kd.sdk.epm.cm.extplugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.sdk.epm.cm.model.report.ReportLeftTreeParam;

public class ReportLeftTreeExtPluginDefImpl implements IReportLeftTreeExtPlugin {

    @Override
    public Map<Long, String> extAfterTreeNodeSetName(ReportLeftTreeParam param) {
        return new HashMap<>(0);
    }
}
