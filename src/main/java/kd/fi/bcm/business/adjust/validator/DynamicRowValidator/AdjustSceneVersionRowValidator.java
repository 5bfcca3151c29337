/*
 * When the context scenario is a quote scenario, rejects adjustments that belong to another
 * scenario, then applies the shared scenario-version check and reports its message on failure;
 * outside quote scenarios nothing is checked.
 */
package kd.fi.bcm.business.adjust.validator.DynamicRowValidator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * @description: 引用情景下，校验调整数据的情景、版本是否正确
 */
public class AdjustSceneVersionRowValidator extends AbstractDynamicRowValidator {

	@Override
	protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
		if(MergeControlHelper.isQuoteScene(_ctx().getModelId(),_ctx().getScenarioId())){
			long sceneId = adjust.getBaseDataId("scenario");
			if(sceneId != _ctx().getScenarioId()){
				addErrorMessage(adjust,  ResManager.loadKDString("当前分录是源情景的数据，无法操作。", "AdjustmentServiceHelper_28", "fi-bcm-business", new Object[0]));
				return;
			}
			// Runs only after the scenario matches; p1 tells pass or fail and p2 carries the error
			// text.
			Pair<Boolean, String> validateResult = AdjustOperationHelper.validateSceneVersion(_ctx(), adjust,adjustDataList);
			if(!validateResult.p1){
				addErrorMessage(adjust,  validateResult.p2);
			}
		}
	}
}
