/*
 * Describes one date-time field of a dynamic page and realises it in three ways. addToFront adds
 * design metadata (a FieldAp or EntryFieldAp holding a DateTimeField) to the owning area or entry.
 * bindCtrlMapping registers a DateTimeProp on the form's runtime entity type, and a runtime
 * control in the container, when the sign is not yet a property. getControl returns a DateTimeEdit
 * keyed by the sign for reading and writing the value. The sign serves as key, id and property
 * name throughout, which is what ties the three together.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class DateTimeEditElement  extends Element {


	/**
	 * Note the argument order: display name first, then the sign that serves as key.
	 */
	public DateTimeEditElement(String name,String sign) {
		super();
		this.setSign(sign);
		this.setName(name); 
	}

	@Override
	public Control getControl(IFormView view) {
		DateTimeEdit edit=new DateTimeEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		// An entry key is set only when the element belongs to an entry; header fields leave it
		// unset.
		if(getEntry()!=null) {
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}
	
	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType=view.getModel().getDataEntityType();
		DataEntityPropertyCollection props= mainEntityType.getProperties();
		// Checking for the property first keeps repeated binding from adding a second property and
		// control with the same sign.
		if(!props.containsKey(this.getSign())) {
			addDateTimeFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(), view.getModel(),view,this.isDbIgnore());
		}
	}
	
	
	private void addDateTimeFieldToMainEntity(Container targContainer, MainEntityType targetEntity , EntityMetadata entityMeta, String sign,IDataModel model, IFormView view, boolean dbIgnore) {
		DateTimeProp field = new DateTimeProp();
		field.setName(sign);
		field.setDbIgnore(dbIgnore);
		 targetEntity.addProperty(field);
		 // For a grid container the same property is also added to the item type of the EntryProp
		 // registered under the grid's key; that property must exist, as the lookup result is cast
		 // and dereferenced.
		 if (targContainer instanceof EntryGrid) {
	            EntryProp entryProp = (EntryProp) targetEntity.getProperties().get(targContainer.getKey());
	            entryProp._collectionItemPropertyType.addProperty(field);  
	        } 
		 FieldAp fieldAp = new FieldAp();
	     fieldAp.setName(new LocaleString(sign));
	     fieldAp.setKey(sign);
	     DateTimeField timeField = new DateTimeField();
	     timeField.setKey(sign);
	     // Without entity metadata the field is still built and attached, but it is not listed in
	     // the metadata items.
	     if(entityMeta != null){
	    	 timeField.setEntityMetadata(entityMeta);
	    	 entityMeta.getItems().add(timeField);
	     }
	     fieldAp.setField(timeField);
	    FieldEdit control =(FieldEdit) fieldAp.buildRuntimeControl();
	    control.setModel(model);
	    control.setView(view);
	    targContainer.getItems().add(control);
	}
	
	@Override
	public void addToFront() {
		ControlAp ap;
		if (getEntry() != null) {
			ap = new EntryFieldAp() ;
		} else {
			ap = new FieldAp() ;
		}
		((FieldAp) ap).setFireUpdEvt(true);
		((FieldAp) ap).setName(new LocaleString(this.getName()));
		((FieldAp) ap).setKey(this.getSign());
		DateTimeField basedata=new DateTimeField();
		((FieldAp) ap).setId(this.getSign());
		basedata.setId(this.getSign());
		basedata.setKey(this.getSign());
		((FieldAp) ap).setField(basedata);
		((FieldAp) ap).setLock(this.getLock());
		this.setDefaultStyle(ap);
		if (getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}
	}

}
