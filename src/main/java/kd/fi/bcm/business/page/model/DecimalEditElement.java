/*
 * Models a numeric page field with display options (field style, title visibility, hiding zero
 * scale) and turns it into form parts. addToFront builds a FieldAp or EntryFieldAp holding a
 * DecimalField with those options and attaches it to the entry or area. bindCtrlMapping adds a
 * DecimalProp and a runtime control to the live form when no property with the sign exists.
 * getControl returns a DecimalEdit bound to the view's model. The static builder is public, so
 * other code can add a decimal field to an entity without an element.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class DecimalEditElement extends Element {
    private static final long serialVersionUID = 1L;
    private String number;
    private String entity;
    private int fieldStyle;
    private boolean showTitle;
    /**
     * Passed to the field appearance in addToFront; false unless set.
     */
    private boolean noDisplayScaleZero = false;

    public boolean isShowTitle() {
        return showTitle;
    }

    public final void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public int getFieldStyle() {
        return fieldStyle;
    }

    public final void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    /**
     * Defaults are field style 0 and title shown; entity is stored but only read through its
     * getter in this class.
     */
    public DecimalEditElement(String name, String sign, String entity) {
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
        this.setFieldStyle(0);
        this.setShowTitle(true);
    }

    @Override
    public void addToFront() {
        ControlAp ap;
        if (getEntry() != null) {
            ap = new EntryFieldAp();
        } else {
            ap = new FieldAp();
        }
        ((FieldAp) ap).setFireUpdEvt(true);
        ((FieldAp) ap).setName(new LocaleString(this.getName()));
        ((FieldAp) ap).setKey(this.getSign());
        DecimalField basedata = new DecimalField();
        ((FieldAp) ap).setId(this.getSign());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        ((FieldAp) ap).setShowTitle(isShowTitle());
        ((FieldAp) ap).setField(basedata);
        ((FieldAp) ap).setLock(this.getLock());
        // Field style and zero-scale hiding are applied after setDefaultStyle, so they are the
        // last values set on the appearance.
        this.setDefaultStyle(ap);
        ((FieldAp) ap).setFieldStyle(this.getFieldStyle());
        ((FieldAp) ap).setNoDisplayScaleZero(isNoDisplayScaleZero());
        // Entry fields go into the entry's appearance, others into the area's container
        // appearance.
        if (getEntry() != null) {
            getEntry().getEntryAp().getItems().add(ap);
        } else {
            getArea().getContainerap().getItems().add(ap);
        }
    }

    @Override
    public void bindCtrlMapping(IFormView view) {
        MainEntityType mainEntityType = view.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // Skipped when the main entity already has a property with this sign, so binding twice
        // adds nothing.
        if (!props.containsKey(this.getSign())) {
            addTextFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, this.getSign(),
                    view.getModel(), view, this.isDbIgnore());
        }
    }

    @Override
    public Control getControl(IFormView view) {
        DecimalEdit edit = new DecimalEdit();
        edit.setKey(getSign());
        edit.setModel(view.getModel());
        edit.setView(view);
        if (getEntry() != null) {
            edit.setEntryKey(getEntry().getSign());
        }
        return edit;
    }

    /**
     * Adds a DecimalProp named fieldKey to the target entity, and also to the grid's row type when
     * the container is an EntryGrid. It lists a DecimalField in entityMeta when one is given, then
     * builds the runtime control from a FieldAp and appends it to the container. No
     * existing-property check is made here, so callers check first, as bindCtrlMapping does.
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
            EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view,
            boolean isDbIgnore) {
        DecimalProp fieldprop = new DecimalProp();
        fieldprop.setName(fieldKey);
        fieldprop.setDbIgnore(isDbIgnore);
        targetEntity.addProperty(fieldprop);
        // The EntryProp must be registered under the grid's key, as the lookup result is cast and
        // used directly.
        if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties()
                    .get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(fieldprop);
        }
        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        DecimalField textFiled = new DecimalField();
        textFiled.setKey(fieldKey);
        if (entityMeta != null) {
            textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
        field.setField(textFiled);
        FieldEdit control = (FieldEdit) field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

}
