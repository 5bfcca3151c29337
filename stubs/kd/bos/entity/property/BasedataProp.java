/*
 * Stand-in for the platform's reference (base data) property: the column holds the referenced object's id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public BasedataProp() {
        super(DynamicObject.class);
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type; with no schema file for it, a type of its key alone. */
    public DynamicObjectType getComplexType() {
        if (EntityMetadataCache.exists(baseEntityId)) {
            return EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        MainEntityType type = new MainEntityType(baseEntityId);
        type.setAlias("t_" + baseEntityId);
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias("fid");
        type.addProperty(id);
        type.setPrimaryKey(id);
        return type;
    }
}
