/*
 * Stand-in for the platform SDK's extension point called after merge control sends a task
 * reminder.
 */
package kd.sdk.epm.cm.extplugin.allinone;

import java.util.Map;

public interface IMergeControlServiceExtPlugin {

    void extTaskReminderSendMessage(Map<String, Object> titleAndContent);
}
