/*
 * Stand-in for the platform SDK's default merge-control extension: with no extension
 * installed, a task reminder gets no extra handling.
 */
package kd.sdk.epm.cm.extplugin.allinone;

import java.util.Map;

public class DefaultMergeControlServiceExtPlugin implements IMergeControlServiceExtPlugin {

    @Override
    public void extTaskReminderSendMessage(Map<String, Object> titleAndContent) {
    }
}
