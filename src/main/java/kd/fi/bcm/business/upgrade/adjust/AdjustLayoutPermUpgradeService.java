/*
 * Copies the adjustment page layout permissions from bcm_adjpagelayoutsetlist to
 * bcm_rptadjust_list through UpgradeServiceHelper.doUpgrade, with logging through a watch logger,
 * then returns the base class upgrade result.
 */
package kd.fi.bcm.business.upgrade.adjust;

import java.util.Map;

import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 调整表单布局权限升级
 */
public class AdjustLayoutPermUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		// 初始化日志记录器
		WatchLogger watchLog = BcmLogFactory.getWatchLogInstance(true, this.getClass());
		String sourceEntityId = "47150e89000000ac";
		String sourceDbTableName = "bcm_adjpagelayoutsetlist";

		// Source and target share one entity id; only the table name changes.
		String targetEntityId = "47150e89000000ac";
		String targetDbTableName = "bcm_rptadjust_list";
		// 升级
		UpgradeServiceHelper.doUpgrade(watchLog, sourceEntityId, sourceDbTableName, targetEntityId, targetDbTableName);
		return super.upgrade();
	}
}
