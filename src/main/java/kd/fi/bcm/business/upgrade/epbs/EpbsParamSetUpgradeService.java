/*
 * Moves parameter settings of every consolidation model through EpbsParamSetUpgradeServiceHelper,
 * then clears the common global cache so the moved values are read fresh.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.common.Pair;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  迁移合并多维主体中参数设置
 *
 */

public class EpbsParamSetUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		List<Pair<Long, String>> models = queryBcmModel();
		List<Long> modelIds = models.stream().map(e -> e.p1).collect(Collectors.toList());
		// Id 0 is processed as well as every model id returned by queryBcmModel.
		modelIds.add(0L);
		return upgrade(modelIds);
	}

	public Map<String, Object> upgrade(List<Long> modelIds) {
		try {
			EpbsParamSetUpgradeServiceHelper helper = new EpbsParamSetUpgradeServiceHelper();
			List<String> fails = helper.upgrade(modelIds);
			// A non-empty list of failed parameters is returned as a fail result, and in that case
			// the cache is not invalidated.
			if(CollectionUtils.isNotEmpty(fails)) {
				return fail(new KDBizException(new ErrorCode("", "param %s upgrade fail."), fails));
			}
		} catch (Exception e) {
			// Any exception from the helper aborts the upgrade with a generic failure message.
			throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("升级失败。", "EpbsParamSetUpgradeService_1", "fi-bcm-business", new Object[0])),
					new Object[0]);
		}
		GlobalCacheServiceHelper.getCommonCache().invalidateAll();
		return success();
	}

}
