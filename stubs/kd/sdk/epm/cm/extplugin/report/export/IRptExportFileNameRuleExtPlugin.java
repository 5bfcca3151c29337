/*
 * Stand-in for the platform SDK's extension point for the file-name rules of report export.
 */
package kd.sdk.epm.cm.extplugin.report.export;

import java.util.List;
import java.util.Map;

public interface IRptExportFileNameRuleExtPlugin {

    Map<String, List<Map<String, Object>>> getExportFileNameRule();

    Map<String, String> getExportNameRule(Map<String, Object> param);
}
