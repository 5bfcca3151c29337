/*
 * Wraps a loaded data object and narrows getData to that type.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A record loaded as a whole data object (with its entries and references).
 */
public class LoadDynamicModel extends AbstractDynamicModel {

    public LoadDynamicModel(DynamicObject data) {
        super(data);
    }

    /** The loaded data object. */
    @Override
    public DynamicObject getData() {
        // The cast holds because the wrapped field is declared as a data object.
        return (DynamicObject) super.getData();
    }
}
