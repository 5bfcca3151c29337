/*
 * Upgrades carry-list data by passing bcm_carrylist as both entity arguments, with two key
 * strings, to UpgradeServiceHelper.doUpgrade, and reports success afterwards.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 结转设置(bcm_carrylist)数据升级
 */
public class CarrySettingCopyUpgradeService extends BcmUpgradeService{


    @Override
    public Map<String, Object> upgrade() {

        // The watch logger is handed to the helper so it can record the upgrade.
        WatchLogger watchLogInstance = BcmLogFactory.getWatchLogInstance(true,this.getClass());
        UpgradeServiceHelper.doUpgrade(watchLogInstance, "590CU52+C=N0", "bcm_carrylist",
        "/=NAF=U/PB06", "bcm_carrylist");

        return success();
    }

}
