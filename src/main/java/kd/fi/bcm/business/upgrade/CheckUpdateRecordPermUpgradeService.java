/*
 * Runs a one-shot permission upgrade for the check main page by handing fixed arguments to
 * UpgradeServiceHelper.doUpgrade.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 校验管理的我的校验处理记录权限项
 */
@SuppressWarnings({"all"})
public class CheckUpdateRecordPermUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        WatchLogger logger = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        // Passes two fixed id strings, each paired with the bcm_checkmainpage form, and the watch
        // logger for progress output.
        UpgradeServiceHelper.doUpgrade(logger,"5GI9E6VO0PKO","bcm_checkmainpage","1I6PHKCS9/D7","bcm_checkmainpage");
        return success();
    }
}
