/*
 * Stand-in for the platform SDK's default export file-name extension: it adds no rules.
 */
package kd.sdk.epm.cm.extplugin.report.export;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RptExportFileNameRuleExtPluginDefImpl implements IRptExportFileNameRuleExtPlugin {

    @Override
    public Map<String, List<Map<String, Object>>> getExportFileNameRule() {
        return new HashMap<>(16);
    }

    @Override
    public Map<String, String> getExportNameRule(Map<String, Object> param) {
        return new HashMap<>(16);
    }
}
