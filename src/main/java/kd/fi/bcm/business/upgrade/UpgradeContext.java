/*
 * Per-model state of one upgrade run: the model id and a mutable map from service number to
 * execution status. Callers record and read statuses through the map returned by the getter, not
 * by copies.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.upgrade.AbstractUpgradeService.ExcuteEnum;

/**
 * 一个模型的一次升级：模型，及各升级服务（按编码）的执行状态
 */
public class UpgradeContext {

    private final Long modelId;

    private final Map<String, ExcuteEnum> serviceNum2status = new HashMap<>(16);

    public UpgradeContext(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Map<String, ExcuteEnum> getServiceNum2status() {
        return serviceNum2status;
    }
}
