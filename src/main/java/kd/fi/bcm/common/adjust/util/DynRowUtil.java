/*
 * Turns records of any IDynamicObjectModel form into DynamicObjects of one entity, and saves such
 * objects in a single call. A record that already wraps a DynamicObject is passed through. A data
 * set row is copied field by field into a new object of the entity. Any other record stops the
 * whole conversion with an exception.
 */
package kd.fi.bcm.common.adjust.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.dynamicObjectModel.DataSetDynamicModel;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;

/**
 * Records read in any form (IDynamicObjectModel) turned into data objects of their entity, and
 * saved as new rows.
 */
public class DynRowUtil {

    private DynRowUtil() {
    }

    /**
     * The records as data objects of the entity: a record made from a data object gives that
     * object; a data set row gives a new object with the row's values.
     */
    public static List<DynamicObject> convertDynamicObjects(String entityName, Collection<? extends IDynamicObjectModel> records) {
        // records must not be null; the result is sized to it and keeps its order.
        List<DynamicObject> result = new ArrayList<>(records.size());
        for (IDynamicObjectModel record : records) {
            if (record.getData() instanceof DynamicObject) {
                result.add((DynamicObject) record.getData());
            } else if (record instanceof DataSetDynamicModel) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                // Every field name in the row's meta is copied by name onto the new object.
                for (String field : ((DataSetDynamicModel) record).getRowMeta().getFieldNames()) {
                    object.set(field, record.get(field));
                }
                result.add(object);
            } else {
                throw new IllegalArgumentException("no data of " + entityName + " in " + record);
            }
        }
        return result;
    }

    /** Saves the objects as new rows. */
    public static void batchInsert(List<DynamicObject> objects) {
        // An empty list makes no save call; otherwise all objects go in one save.
        if (!objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }
}
