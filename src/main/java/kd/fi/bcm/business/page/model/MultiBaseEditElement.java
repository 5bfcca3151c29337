/*
 * Models a multi-select base-data field whose values are records of the entity type held in
 * entity. addToFront builds an EntryFieldAp with a MulBasedataField and attaches it to the entry
 * or the area. bindCtrlMapping has DataEntityUtils add the property and control when the sign is
 * new. getControl returns a MulBasedataEdit with multiple select and batch fill enabled. setValue
 * keeps a serialized copy of a selected collection in the page cache under the sign, and getValue
 * rebuilds the records from that copy.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class MultiBaseEditElement extends Element {

    private static final long serialVersionUID = 1L;
    private String number;
    
    //实体类型
    private String entity;
    
    private String seq;
    
    public MultiBaseEditElement(String name ,String sign,String entity){
        super();
        this.setName(name);
        this.setSign(sign);
        this.entity = entity;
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

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }
    @Override
    public void bindCtrlMapping(IFormView view){
        MainEntityType mainEntityType=view.getModel().getDataEntityType();
        DataEntityPropertyCollection props= mainEntityType.getProperties();
        if(!props.containsKey(this.getSign())){
          DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getContainer(view), mainEntityType, this.getSign(), this.getEntity(), view.getModel(), view);
        }
    }
    
    @Override
    public void addToFront() {
        MulBasedataField basedata=new MulBasedataField();
        // An EntryFieldAp is used whether or not the element sits in an entry.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setName(new LocaleString(this.getName()));
        f7Field.setKey(this.getSign());
        f7Field.setId(this.getSign());
        f7Field.setLabelDirection("true");
        f7Field.setF7MultipleSelect(true);
        // The base entity id tells the field which entity's records it selects.
        basedata.setBaseEntityId(this.getEntity());
        basedata.setId(this.getSign());
        basedata.setKey(this.getSign());
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(isQuickAddNew());
        this.setDefaultStyle(f7Field);
        if (getEntry() != null) {
            getEntry().getEntryAp().getItems().add(f7Field);
        } else {
            getArea().getContainerap().getItems().add(f7Field);
        }
    }

    @Override
    public Control getControl(IFormView view){
        MulBasedataEdit bsEdit = new MulBasedataEdit();
        bsEdit.setKey(this.getSign());
        bsEdit.setModel(view.getModel());
        bsEdit.setView(view);
        bsEdit.setF7BatchFill(true);
        bsEdit.setF7MultipleSelect(true);
        bsEdit.setFieldKey(this.getSign());
        bsEdit.setDraggable(isDragable());
        bsEdit.setDroppable(isDropable());
        // Selected records are displayed by their name property.
        bsEdit.setDisplayProp("name");
        if(this.getEntry()!=null) {
            bsEdit.setEntryKey(this.getEntry().getSign());
        }
        return bsEdit;
    }
    @Override
    public Object getValue(IPageCache pagecache){
        Object oo =super.getValue(pagecache);
        String ss=pagecache.get(this.getSign());
        if(oo instanceof DynamicObjectCollection){
            List<DynamicObject> re=new ArrayList<>();
            if(StringUtils.isNotEmpty(ss)) {
                List<String> ress=(List<String>)ObjectSerialUtil.deSerializedBytes(ss);
                for(String s:ress) {
                    re.add(ObjectSerialUtil.deSerializedToDynaObj(this.getEntity(), s));
                }
            // Returned only when the cache had data; an empty cache falls through to the super
            // value.
            return re;
            }
        }        
       return oo;
    }
    @Override
    public void setValue(IPageCache pagecache, Object value) {
        super.setValue(pagecache, value);
        // Only collections are cached; a null or any other value leaves the stored copy untouched.
        if(value instanceof DynamicObjectCollection){
          pagecache.put(this.getSign(), ObjectSerialUtil.toSerializedToDynaObj((DynamicObjectCollection)value));  
          
        }
    }
}
