/*
 * Wraps a query result object; reads and writes work as in AbstractDynamicModel, with nothing
 * added.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A record read as a query row: the selected fields only, references as ids.
 */
public class QueryDynamicModel extends AbstractDynamicModel {

    public QueryDynamicModel(DynamicObject row) {
        super(row);
    }
}
