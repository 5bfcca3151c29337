// Stand-in for the platform's schedule plan form plug-in: names the host that runs a plan.
package kd.bos.schedule.formplugin;

import kd.bos.util.NetAddressUtils;

public class SavePlugin {

    private SavePlugin() {
    }

    public static String getHostIpAddress() {
        return NetAddressUtils.getLocalIpAddress();
    }
}
