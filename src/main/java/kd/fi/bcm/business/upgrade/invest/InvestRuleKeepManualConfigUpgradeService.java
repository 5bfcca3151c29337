/*
 * Finds every model that has at least one business-rule row whose execute type is the invest-only
 * code, and saves the parameter "isSupportRuleKeepManual" as false for each of those models. Only
 * the model column is loaded, and distinct ensures each model's parameter is saved once even when
 * it has many such rules. Models without invest-only rules keep whatever value they already had.
 */
package kd.fi.bcm.business.upgrade.invest;

import java.util.Map;

import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.util.QFBuilder;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.upgrade.BcmUpgradeService;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;

public class InvestRuleKeepManualConfigUpgradeService extends BcmUpgradeService {


    @Override
    public Map<String, Object> upgrade() {

        // 投资变动独有的业务规则才处理
        QFBuilder qfBuilder = new QFBuilder("executetype", "in", BizRuleExecuteTypeEnum.INVEST_ONLY.getCode());
        AdjustQueryServiceHelper.loadDataFromDB(AdjustLoadTypeEnum.DataSetRow,
                                                    "bcm_bizruleentity",
                                                    "model",
                                                    qfBuilder.toArray(),
                                                    null)
                                .stream()
                                .map(p -> p.getBaseDataId("model"))
                                .distinct()
                                .forEach(modelId -> ParamSettingServiceHelper.save(modelId,
                                        "isSupportRuleKeepManual",
                                        value -> false));

        return success();
    }
}
