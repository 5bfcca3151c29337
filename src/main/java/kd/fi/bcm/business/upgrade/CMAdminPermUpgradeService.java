/*
 * Points the app and appId fields that the parent service works from to the consolidation
 * application, looking the app id up in the app metadata by the application number.
 */
package kd.fi.bcm.business.upgrade;

import kd.bos.entity.AppMetadataCache;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Aligns the consolidation app's admin role (and, through it, the report app's admin role) with the
 * permission items.
 */
public class CMAdminPermUpgradeService extends CommonAdminPermUpgradeService {

    public CMAdminPermUpgradeService() {
        app = ApplicationTypeEnum.CM;
        appId = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
    }
}
