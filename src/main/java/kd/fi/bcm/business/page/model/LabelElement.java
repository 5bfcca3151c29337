/*
 * Shows static text on a dynamic page. addToFront puts a LabelAp named by the element's name into
 * the area container. bindCtrlMapping backs it with a TextProp and a runtime label in the live
 * form when the sign is new. getControl returns a Label whose text is the name.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.LabelAp;

/**
 * this is a text name label
 */

public class LabelElement extends Element {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes the sign first and the display name second.
	 */
	public LabelElement(String sign, String name) {
		super();
		this.setSign(sign);
		this.setName(name);
	}
	
	public LabelElement(String sign, String name, LocaleString height) {
		super();
		this.setSign(sign);
		this.setName(name);
		this.setHeight(height);
	}

	@Override
	public Control getControl(IFormView view) {
		Label lab=new Label();
		lab.setKey(this.getSign());
		lab.setModel(view.getModel());
		lab.setView(view);
		// The text comes from the stored name, not from the data model.
		lab.setText(this.getName());
		return lab;
	}

	@Override
	public void addToFront() {
		LabelAp f7Field = new LabelAp();
		f7Field.setName(new LocaleString(this.getName()));
		f7Field.setKey(this.getSign());
		this.setDefaultStyle(f7Field);
		// Labels always go into the area container; any entry is not consulted here.
		getArea().getContainerap().getItems().add(f7Field);
	}

	@Override
	public void bindCtrlMapping(IFormView view) {
		 MainEntityType mainEntityType=view.getModel().getDataEntityType();
        DataEntityPropertyCollection props= mainEntityType.getProperties();
        if(!props.containsKey(this.getSign())) {
             // The target container is the view's control whose key is the area's sign.
             addLabelToMainEntity((Container)view.getControl(getArea().getSign()), mainEntityType, entityMeta, this.getSign(), view.getModel(),view);
        }
	}
	
	private void addLabelToMainEntity(Container targContainer, MainEntityType targetEntity , EntityMetadata entityMeta, String fieldKey,
            IDataModel model, IFormView view) {
		// The TextProp gets no dbIgnore setting, unlike the field elements.
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		targetEntity.addProperty(fieldprop);
		if (targContainer instanceof EntryGrid) {
            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
            entryProp._collectionItemPropertyType.addProperty(fieldprop);
            
        } 
		LabelAp field = new LabelAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
        // buildRuntimeControl turns the LabelAp into the live control that is then wired to the
        // model and view.
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
	}

}
