/*
 * Describes a text input on a page that is built in code and turns it into platform objects in two
 * stages. addToFront builds design metadata: a field wrapper (EntryFieldAp when the element
 * belongs to an entry, FieldAp otherwise) holding a TextField keyed by the sign. It applies the
 * shared styling, tips, colours and visibility, then appends the wrapper to the entry's or area's
 * item list. At runtime bindCtrlMapping adds a text property to the form's main entity type when
 * no property with that key exists, builds a runtime control and adds it to the container.
 * getControl returns a TextEdit bound to the view's model and, for entries, to the entry key.
 */
package kd.fi.bcm.business.page.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class TextEditElement extends Element {
	private static final long serialVersionUID = 1L;
	private String number;
	private String entity;
	//多行与单行
	private int editStyle;
	//文本框样式
	private int fieldStyle;
	private boolean showTitle;
	private Tips tips;
	private String color;
	private String backColor;
	
	public boolean isShowTitle() {
		return showTitle;
	}
	public final void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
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
	public int getEditStyle() {
		return editStyle;
	}
	
	public final void setEditStyle(int editStyle) {
		this.editStyle = editStyle;
	}
	
	public int getFieldStyle() {
		return fieldStyle;
	}
	
	public final void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}
	
	public Tips getTips() {
		return tips;
	}
	
	public void setTips(Tips tips) {
		this.tips = tips;
	}

	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getBackColor() {
		return backColor;
	}
	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}
	
	/**
	 * Sets edit style 1, field style 0 and showTitle true; entity is assigned directly.
	 */
	public TextEditElement(String name, String sign, String entity) {
		setName(name);
		setSign(sign);
		this.entity = entity;
		setEditStyle(1);
		setFieldStyle(0);
		setShowTitle(true);
	}
	
	@Override
	public void addToFront() {
		ControlAp ap = getEntry() != null ? new EntryFieldAp() : 
			new kd.bos.metadata.form.control.FieldAp();
		((FieldAp)ap).setFireUpdEvt(true);
		((FieldAp)ap).setName(new LocaleString(getName()));
		((FieldAp)ap).setKey(getSign());
		TextField basedata = new TextField();
		basedata.setEditStyle(getEditStyle());
		((FieldAp)ap).setId(getSign());
		basedata.setId(getSign());
		basedata.setKey(getSign());
		((FieldAp)ap).setShowTitle(isShowTitle());
		((FieldAp)ap).setField(basedata);
		((FieldAp)ap).setLock(getLock());
		// setDefaultStyle comes after setField, because its required-field branch reads the field.
		// It also sets the title flag from showLabel, so that flag replaces the showTitle value
		// set just above. The field style, tips, colours and visibility below run after the
		// custom-style callback and override it.
		setDefaultStyle(ap);
		((FieldAp)ap).setFieldStyle(getFieldStyle());
		if(getTips() != null) {
			((FieldAp)ap).setCtlTips(getTips());
		}
		if(getColor() != null) {
			((FieldAp)ap).setForeColor(getColor());
		}
		if(getBackColor() != null) {
			((FieldAp)ap).setBackColor(getBackColor());
		}
		if(getVisible() != null) {
			((FieldAp)ap).setVisible(getVisible());
		}
		
		// The control goes into the entry's layout when one is set, otherwise into the area's
		// container.
		if(getEntry() != null) {
			getEntry().getEntryAp().getItems().add(ap);
		} else {
			getArea().getContainerap().getItems().add(ap);
		}
	}
	
	@Override
	public void bindCtrlMapping(IFormView view) {
		MainEntityType mainEntityType = view.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		// Adds the property only when the key is missing, so binding the same view again does not
		// add a second property.
		if(!props.containsKey(getSign())) {			
			addTextFieldToMainEntity(getContainer(view), mainEntityType, entityMeta, getSign(), view.getModel(), view, isDbIgnore());
		}
		
	}
	
	@Override
	public Control getControl(IFormView view) {
		TextEdit edit = new TextEdit();
		edit.setKey(getSign());
		edit.setModel(view.getModel());
		edit.setView(view);
		// Without the entry key the TextEdit would address the header field instead of the entry
		// rows.
		if(getEntry() != null) {
			edit.setEntryKey(getEntry().getSign());
		}
		return edit;
	}
	
	/**
	 * 向指定实体类中增加字段
	 * @param targContainer 指定容器，分录中字段要加在对应的分录item 实体中
	 * @param targetEntity
	 * @param entityMeta		不为null时需要向实体列表中加入字段
	 * @param fieldKey
	 * @param model
	 * @param view 
	 * @param isDbIgnore
	 */
	public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity,
			EntityMetadata entityMeta, String fieldKey, IDataModel model, IFormView view, boolean isDbIgnore) {
		TextProp fieldprop = new TextProp();
		fieldprop.setName(fieldKey);
		fieldprop.setDbIgnore(isDbIgnore);
		
		// The property goes on the main entity even for entry fields, and for entries it is also
		// added to the row type below.
		targetEntity.addProperty(fieldprop);
		
		// 如果是在分录中添加，要在对应的分录Item 中也添加上
		if (targContainer instanceof EntryGrid) {
			((EntryProp)targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldprop);
		}

		
		// 添加元数据属性
		FieldAp field = new FieldAp();
		field.setName(new LocaleString(fieldKey));
		field.setKey(fieldKey);
		
		TextField textFiled = new TextField();
		textFiled.setKey(fieldKey);
		// With null metadata the field is registered only at runtime and is not added to the
		// metadata's item list.
		if(entityMeta != null) {
			textFiled.setEntityMetadata(entityMeta);
			entityMeta.getItems().add(textFiled);
		}
		
		field.setField(textFiled);
		
		// Builds the runtime control from the field wrapper and casts it to FieldEdit, then
		// attaches the model and view so it can read and write data.
		FieldEdit control = (FieldEdit) ((ControlAp) field).buildRuntimeControl();
		control.setModel(model);
		control.setView(view);
		
		targContainer.getItems().add(control);
	}
}
