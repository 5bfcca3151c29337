/*
 * Creates linkage entries on request for adjustment heads. Heads load without fields and entries
 * load as rows. Validators check the scene version, permissions and allowed status, and warn on
 * empty data and dimension members. dispose counts every loaded head as a success and passes the
 * whole batch to LinkageFunction, using the context's model, scenario, year and period.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.newlink.LinkServiceHelper;
import kd.fi.bcm.business.adjust.newlink.LinkageFunction;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AbstractDynamicRowValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckDataNotNullDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckDimMemDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustCheckPermDynaModelValidator;
import kd.fi.bcm.business.adjust.validator.DynamicRowValidator.AdjustSceneVersionRowValidator;
import kd.fi.bcm.common.adjust.AdjustDataBean;
import kd.fi.bcm.common.adjust.AdjustQueryParam;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;

public class LinkCreateOperationTask extends AbstractBatchNewOperationTask {

    /**
     * Only returned, saved and temporarily saved heads may create linkage; audited or submitted
     * heads are rejected.
     */
    private final List<String> availableStatus = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status());


    @Override
    void onPrepareQueryParam(AdjustQueryParam queryParam) {
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.LoadNoFields);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        // 基础校验
        e.addValidator(new AdjustSceneVersionRowValidator());
        e.addValidator(new AdjustCheckPermDynaModelValidator());
        e.addOnlyWarningValidator(new AdjustCheckDataNotNullDynaModelValidator());
        e.addOnlyWarningValidator(new AdjustCheckDimMemDynaModelValidator());

        // 调整抵销分录校验
        e.addValidator(new AbstractDynamicRowValidator() {
            @Override
            protected void validateSingle(IDynamicObjectModel adjust, List<IDynamicObjectModel> adjustDataList) {
                if (AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(adjust.getString("linkcreatetype"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("联动生成方式为不生成联动分录的分录不允许生成联动数据。",
                            "LinkCreateOperationTask_1", "fi-bcm-business"));
                    return;
                }

                // 联动类型分录不允许生成联动
                if (LinkServiceHelper.isLinkHead(adjust)) {
                    addErrorMessage(adjust, ResManager.loadKDString("分录为联动分录，操作失败。",
                            "LinkCreateOperationTask_2", "fi-bcm-business"));
                }
                // 只有打回，暂存和保存状态的分录才能生成联动分录。
                else if (!availableStatus.contains(adjust.getString("status"))) {
                    addErrorMessage(adjust, ResManager.loadKDString("只有打回，暂存和保存状态的分录才能生成联动分录。",
                            "LinkCreateOperationTask_3", "fi-bcm-business"));
                }
            }

            @Override
            protected String getValidatorKey() {
                return "AdjustCreateLinkageValidator";
            }
        });
    }

    @Override
    void dispose(Map<Long, AdjustDataBean<IDynamicObjectModel>> adjustBeans) {
        // Success is counted for every bean before creation runs, so the count does not reflect
        // anything that happens inside createLink.
        adjustBeans.keySet().forEach(adjust -> addSuccessCount());
        // Keeps modified data unless the caller sets isKeepModified to false.
        boolean isKeepModified = (boolean) getUserDefineParam("isKeepModified", true);

        // Created linkage entries are marked as manual linkage creation.
        LinkageFunction.create(_ctx().getModelId(), _ctx().getScenarioId(), _ctx().getFyId(), _ctx().getPeriodId())
                .createLink(adjustBeans, EntrySourceEnum.MANUALLINKAGECREATE, isKeepModified);
    }
}
