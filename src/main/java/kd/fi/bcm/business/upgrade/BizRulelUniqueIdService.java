/*
 * Assigns the uniqueid of each bizrule entity config row in a model sequential numbers starting at
 * 1, in load order, and saves them.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 业务规则升级，把配置项uniqueid生成一个序号
 *
 */
public class BizRulelUniqueIdService extends BcmUpgradeService{

    public Map<String, Object> updateByModelId(long modelId){

        DynamicObject[] loads = BusinessDataServiceHelper.load("bcm_bizruleentityconfig",
                "uniqueid",
                new QFBuilder("model.id", "=", modelId).toArray());

        int index = 1;
        for (DynamicObject load : loads) {
            load.set("uniqueid", index++);
            // The whole loaded array is saved on each pass, so the final pass saves every assigned
            // number.
            SaveServiceHelper.save(loads);
        }

        return success();
    }

}
