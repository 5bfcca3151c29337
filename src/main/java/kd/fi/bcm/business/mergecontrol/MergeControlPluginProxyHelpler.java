/*
 * Passes a task-reminder title and content to extension plugins through the platform plugin proxy,
 * which is given a default implementation, and logs any failure instead of throwing.
 */
package kd.fi.bcm.business.mergecontrol;

import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.sdk.epm.cm.extplugin.allinone.DefaultMergeControlServiceExtPlugin;
import kd.sdk.epm.cm.extplugin.allinone.IMergeControlServiceExtPlugin;

/**
 * 协议调用
 *
 */
public class MergeControlPluginProxyHelpler {
	private static final WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeControlService.class);

    /**
     * 调用扩展插件发送任务提醒消息
     *
     */
    public static void extTaskReminderSendMessage(Map<String, Object> titleAndContent) {
        try{
            // The proxy is built from the default plugin, the interface type and the extension
            // point name, and callAfter runs the callback on the plugins.
            PluginProxy.create(new DefaultMergeControlServiceExtPlugin(), IMergeControlServiceExtPlugin.class, "EPM_CM_AFTER_MERGECONTROL", null)
                    .callAfter(plugin -> {
                        plugin.extTaskReminderSendMessage(titleAndContent);
                        // The callback has to return a value, so it returns null.
                        return null;
                    });
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller carries on.
            logger.error("MergeControlPluginProxyHelpler.extTaskReminderSendMessage error", e);
        }
    }
}
