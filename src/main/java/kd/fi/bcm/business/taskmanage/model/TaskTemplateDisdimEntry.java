/*
 * Represents one split-dimension row of a task template and converts it to and from the platform's
 * dynamic objects. Each entry keeps its values in the keyed map it inherits, along with a back
 * reference to its owning template under "taskTemplate". An instance also acts as a loader.
 * loadDynaObject turns each stored row into a new entry, and genDynamicObjectCollection turns this
 * entry back into a one-row collection bound to a parent object.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 任务模板-拆分维度-model
 */
public class TaskTemplateDisdimEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateDisdimEntry>, TaskTemplateModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Records the owning template under "taskTemplate" and names the entry type as the
     * split-dimension entry of the template form.
     */
    public TaskTemplateDisdimEntry( TaskTemplateModel taskTemplate ) {
        put( "taskTemplate", taskTemplate );
        setDataEntityNumber("bcm_tasktemplate.entryentity_disdim");
    }



    public Long getDisdimensionid() {
        return (Long)get("disdimensionid");
    }

    public void setDisdimensionid( Long disdimensionid ) {
        put("disdimensionid", disdimensionid);
    }

    public Long getMemberid() {
        return (Long)get("memberid");
    }

    public void setMemberid( Long memberid ) {
        put("memberid", memberid);
    }

    public Long getPropertyvalue() {
        return (Long)get("propertyvalue");
    }

    public void setPropertyvalue( Long propertyvalue ) {
        put("propertyvalue", propertyvalue);
    }

    /**
     * Casts the stored value straight to int, so the range must be set before it is read;
     * loadDynaObject always sets it.
     */
    public int getRange() {
        return (int)get("range");
    }

    public void setRange( int range ) {
        put("range", range);
    }

    public int getApply() {
        return (int)get("isapply");
    }

    public void setApply( int isApply ) {
        put("isapply", isApply);
    }

    /**
     * Reads none of this entry's own values. Each row of the collection becomes a new entry owned
     * by whatever the supplier returns, with id, seq and all five fields copied, in collection
     * order. An empty collection yields an empty list.
     */
    @Override
    public List<TaskTemplateDisdimEntry> loadDynaObject( DynamicObjectCollection collection, Supplier<TaskTemplateModel> modelSupplier) {
        List<TaskTemplateDisdimEntry> entries = new ArrayList<>();
        for( DynamicObject o : collection){
            TaskTemplateDisdimEntry entry = new TaskTemplateDisdimEntry(modelSupplier.get());
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            entry.setDisdimensionid(o.getLong("disdimensionid"));
            entry.setMemberid(o.getLong("memberid"));
            entry.setPropertyvalue(o.getLong("propertyvalue"));
            entry.setRange(o.getInt("range"));
            entry.setApply(o.getInt("isapply"));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Builds a collection of the same type as this entry's simple dynamic object, attached to
     * parent, that holds exactly one row built from this entry's id, seq and fields. The apply
     * flag is written as text, so an apply value of 1 is stored as "1".
     */
    @Override
    public DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incresser) {
        DynamicObjectCollection coll = new DynamicObjectCollection( this.convert2SimpleDynamicObject().getDynamicObjectType(), parent );
        DynamicObject dyna = newSimpleDynamicObject();
        dyna.set("id", getId() );
        dyna.set("seq", getSeq() );
        dyna.set("disdimensionid", getDisdimensionid() );
        dyna.set("memberid", getMemberid() );
        dyna.set("propertyvalue", getPropertyvalue() );
        dyna.set("range", getRange() );
        dyna.set("isapply", getApply()+"" );
        coll.add( dyna );
        return coll;
    }

}
