/*
 * Wraps a cached data object; because set writes into it directly, a change reaches every reader
 * of that object.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A record taken from the data object cache, which other readers share.
 */
public class LoadFromCacheDynamicModel extends AbstractDynamicModel {

    public LoadFromCacheDynamicModel(DynamicObject data) {
        super(data);
    }
}
