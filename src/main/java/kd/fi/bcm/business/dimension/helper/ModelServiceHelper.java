/*
 * Single access point for loading a model record through the platform cache.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 体系（bcm_model）的读取
 */
public class ModelServiceHelper {

    private ModelServiceHelper() {
    }

    /**
     * The model with all its fields, read through the cache; null when there is none.
     */
    public static DynamicObject getModelDynamic(Long modelId) {
        // Null and 0 both mean no model, and the method returns null without touching the cache.
        if (modelId == null || modelId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter("id", "=", modelId).toArray());
    }
}
