/*
 * Wraps a fresh data object that the platform makes for the entity, and keeps a source label that
 * only toString shows.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A new record of an entity, not yet saved.
 */
public class NewDynamicModel extends AbstractDynamicModel {

    /** Why the record was made (e.g. cloneNewEntry), for logs. */
    private final String source;

    public NewDynamicModel(String entityName) {
        this("new", entityName);
    }

    public NewDynamicModel(String source, String entityName) {
        super(BusinessDataServiceHelper.newDynamicObject(entityName));
        this.source = source;
    }

    @Override
    public String toString() {
        // For example, source new prints as new:NewDynamicModel followed by the object.
        return source + ":" + super.toString();
    }
}
