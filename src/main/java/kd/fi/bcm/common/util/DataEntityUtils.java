package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Entity types of the data and of forms.
 */
public class DataEntityUtils {

    /** The field that holds the base member of a shared member. */
    private static final String SHARE_FIELD = "copyfrom";
    /** The field of a multi-select base data row that holds the chosen object. */
    private static final String BASEDATA_ID = "fbasedataid";

    private DataEntityUtils() {
    }

    /** Whether the entity's members can be shared (it has the fields of shared members). */
    public static boolean isIncludeShareField(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return type.getProperty(SHARE_FIELD) != null && type.getProperty("storagetype") != null;
    }

    /**
     * Adds to the form's main entity a multi-select base data field (sign) of the base entity,
     * its rows holding the chosen objects, and its edit control to the container.
     */
    public static void addMultiBasedataF7ToMainEntity(Container container, MainEntityType mainEntityType, String sign,
                                                      String baseEntity, IDataModel model, IFormView view) {
        DynamicObjectType rowType = new DynamicObjectType(sign);
        BasedataProp basedata = new BasedataProp();
        basedata.setName(BASEDATA_ID);
        basedata.setBaseEntityId(baseEntity);
        rowType.addProperty(basedata);
        mainEntityType.addProperty(new EntryProp(sign, rowType));

        MulBasedataField field = new MulBasedataField();
        field.setKey(sign);
        field.setName(new LocaleString(sign));
        field.setBaseEntityId(baseEntity);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(sign);
        fieldAp.setField(field);
        Control control = fieldAp.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        container.getItems().add(control);
    }
}
