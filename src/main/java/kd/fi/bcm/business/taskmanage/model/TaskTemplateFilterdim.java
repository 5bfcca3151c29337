/*
 * Turns the rows of a task template's filter-dimension entry into in-memory entries, each tied to
 * its owning template. loadDynaObject walks the rows and builds one entry per row through the
 * constructor, which records the owner and the entry's entity number. It then copies every
 * property of the row into that entry.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 任务模板-过滤维度-model
 */
public class TaskTemplateFilterdim extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateFilterdim>, TaskTemplateModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Keeps the owning template under "taskTemplate" and binds the entry to the "filterdim" entry of
     * "bcm_tasktemplate".
     */
    public TaskTemplateFilterdim(TaskTemplateModel taskTemplate) {
        put("taskTemplate", taskTemplate);
        setDataEntityNumber("bcm_tasktemplate.filterdim");
    }

    /**
     * One entry a row. Every field of the row is kept under its own name; a referenced object is
     * kept by its id.
     */
    @Override
    public List<TaskTemplateFilterdim> loadDynaObject(DynamicObjectCollection collection, Supplier<TaskTemplateModel> modelSupplier) {
        List<TaskTemplateFilterdim> entries = new ArrayList<>(collection.size());
        for (DynamicObject o : collection) {
            // The supplier is called again for every row, not once for the whole collection.
            TaskTemplateFilterdim entry = new TaskTemplateFilterdim(modelSupplier.get());
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.get(p.getName());
                if (v instanceof DynamicObject) {
                    // A referenced object is reduced to its primary key, so the entry keeps the id
                    // instead of the object. A null value fails both instanceof tests and is
                    // stored as null.
                    v = ((DynamicObject) v).getPkValue();
                } else if (v instanceof DynamicObjectCollection) {
                    // Nested entry collections are skipped, so sub-entries of a row never reach
                    // the entry.
                    continue;
                }
                entry.put(p.getName(), v);
            }
            entries.add(entry);
        }
        return entries;
    }
}
