/*
 * Stand-in for the platform's multi-type reference property: the column holds the referenced object's id, and the
 * row's type field (typePropName) names the entity it belongs to; with the type field empty it is the base entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    /** The type of the entity that the row's type field names. */
    public DynamicObjectType getComplexType(String entity) {
        return entity == null || entity.trim().isEmpty() ? getComplexType() : EntityMetadataCache.getDataEntityType(entity.trim());
    }
}
