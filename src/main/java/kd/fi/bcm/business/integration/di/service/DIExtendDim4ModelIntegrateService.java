/*
 * Collects base entity numbers from two sources and saves them through the inherited save. First
 * come the lower-cased dimension numbers of the model named in modelconfig, then the lower-cased
 * extended field numbers not already among them.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Source dimensions of a DI scheme that fills an extended model from another model (model
 * adaptor): one base entity row per dimension of the configured model (modelconfig.modelnum), and
 * one per field of the scheme's extended model.
 */
public class DIExtendDim4ModelIntegrateService extends DIExtendDim4SchemeService {

    public DIExtendDim4ModelIntegrateService(DynamicObject scheme) {
        super(scheme);
    }

    @Override
    public boolean excute() {
        DynamicObject config = scheme.getDynamicObject("modelconfig");
        // Without a model configuration, or without a model that matches its number, nothing is
        // saved and false is returned.
        if (config == null) {
            return false;
        }
        Long modelId = MemberReader.findModelIdByShowNum(config.getString("modelnum"));
        if (modelId == null) {
            return false;
        }
        List<String> numbers = new ArrayList<>();
        Map<String, String> dims = MemberReader.getDimNumberMapNameById(modelId);
        dims.keySet().forEach(d -> numbers.add(d.toLowerCase(Locale.ENGLISH)));
        getFieldNumber2Name_DT_ID().keySet().forEach(f -> {
            String number = changeNumber(f);
            // A field whose lower-cased number equals a dimension number gives one row, not two.
            if (!numbers.contains(number)) {
                numbers.add(number);
            }
        });
        return save(numbers);
    }
}
