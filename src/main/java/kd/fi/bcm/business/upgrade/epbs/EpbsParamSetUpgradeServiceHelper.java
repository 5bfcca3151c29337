/*
 * Reads all configuration rows of the given models in one query and saves each into the shared
 * parameter settings under its model and number. Each item is saved on its own, so one failure is
 * logged and recorded without stopping the rest.
 */
package kd.fi.bcm.business.upgrade.epbs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * Moves the configuration items of the models (bcm_configsetting) into the shared parameter
 * settings: a JSON item takes its JSON, any other its value.
 */
public class EpbsParamSetUpgradeServiceHelper {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(EpbsParamSetUpgradeServiceHelper.class);

    /**
     * Returns the "model:number" of each item that could not be moved; the others are moved.
     */
    public List<String> upgrade(List<Long> modelIds) {
        List<String> fails = new ArrayList<>(4);
        for (DynamicObject config : QueryServiceHelper.query("bcm_configsetting", "model,number,value,json",
                new QFilter("model", "in", modelIds).toArray())) {
            long modelId = config.getLong("model");
            String number = config.getString("number");
            String json = config.getString("json");
            // A non-empty json wins over value; with json "" and value "1" the saved value is "1".
            Object value = json == null || json.isEmpty() ? config.getString("value") : json;
            try {
                // The updater ignores the old setting, so an existing parameter of the same number
                // is overwritten.
                ParamSettingServiceHelper.save(modelId, number, old -> value);
            } catch (Exception e) {
                LOG.error("param " + modelId + ":" + number + " upgrade fail.", e);
                fails.add(modelId + ":" + number);
            }
        }
        return fails;
    }
}
