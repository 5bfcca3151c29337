/*
 * Models a task-template activity (bcm_tasktplactivity) as keys on DynaEntryObject, with a link to
 * its owning template. As an ILoader it turns a template's entry rows into activity models by
 * loading each row's activity reference; dynToModel does the same for a single object or id,
 * without an owning template. genDynamicObject goes the other way: it builds a row from the stored
 * values and a seq taken from a counter shared across the activities being written, and sets only
 * the properties that row type declares.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 任务模板-流程活动-model（bcm_tasktplactivity）
 */
public class TaskTemplateActModel extends DynaEntryObject implements ILoader<DynamicObjectCollection, List<TaskTemplateActModel>, TaskTemplateModel> {

    private static final long serialVersionUID = 1L;

    private static final String ENTITY = "bcm_tasktplactivity";

    /**
     * Keeps the owning template (may be null) under "taskTemplate".
     */
    public TaskTemplateActModel(TaskTemplateModel taskTemplate) {
        // The owner is kept in the same key store as the fields, under a key no entity property
        // uses.
        put("taskTemplate", taskTemplate);
        setDataEntityNumber(ENTITY);
    }

    public TaskTemplateModel getTaskTemplate() {
        return get("taskTemplate");
    }

    public String getType() {
        return get("type");
    }

    public void setType(String type) {
        put("type", type);
    }

    public String getRelevantop() {
        return get("relevantop");
    }

    public void setRelevantop(String relevantop) {
        put("relevantop", relevantop);
    }

    public boolean isDependlast() {
        // The boolean flags read false until they are loaded or set.
        return get("isdependlast", Boolean.FALSE);
    }

    public void setDependlast(boolean isdependlast) {
        put("isdependlast", isdependlast);
    }

    public boolean isCycletable() {
        return get("cycletable", Boolean.FALSE);
    }

    public void setCycletable(boolean cycletable) {
        put("cycletable", cycletable);
    }

    public boolean isApplydetail() {
        return get("applydetail", Boolean.FALSE);
    }

    public void setApplydetail(boolean applydetail) {
        put("applydetail", applydetail);
    }

    public boolean isApplymerge() {
        return get("applymerge", Boolean.FALSE);
    }

    public void setApplymerge(boolean applymerge) {
        put("applymerge", applymerge);
    }

    /**
     * The data-lock stage the activity is bound to, 0 when none.
     */
    public long getStageId() {
        return get("stage", 0L);
    }

    public void setStageId(long stageId) {
        put("stage", stageId);
    }

    /**
     * A report activity is one of type {@link TaskActivityTypeEnum#Report}.
     */
    public boolean isReport() {
        // A null type is never a report.
        return TaskActivityTypeEnum.Report.getType().equals(getType());
    }

    /**
     * Reads the activities of a template's entryentity_act rows, each through its activity.
     */
    @Override
    public List<TaskTemplateActModel> loadDynaObject(DynamicObjectCollection collection, Supplier<TaskTemplateModel> modelSupplier) {
        List<TaskTemplateActModel> acts = new ArrayList<>(collection.size());
        for (DynamicObject o : collection) {
            // The supplier is called once per row, so each activity gets whatever template the
            // supplier returns at that moment.
            TaskTemplateActModel act = new TaskTemplateActModel(modelSupplier.get());
            // The row's activity reference is loaded, not the entry row itself, so the entry row's
            // own id and seq are not used.
            act.load(o.getDynamicObject("activity"));
            acts.add(act);
        }
        return acts;
    }

    /**
     * Builds the bcm_tasktplactivity row of this activity; seq is taken from the shared counter.
     */
    public DynamicObject genDynamicObject(AtomicInteger incrementer) {
        // The converted row is then overwritten field by field with the stored values.
        DynamicObject dyna = convert2SimpleDynamicObject();
        // getAndIncrement numbers activities consecutively across calls: a counter at 1 numbers
        // three activities 1, 2 and 3 and ends at 4. The model's own seq is overwritten as well.
        setSeq(incrementer.getAndIncrement());
        setIfDeclared(dyna, "seq", getSeq());
        TaskTemplateModel template = getTaskTemplate();
        // Without an owning template, tasktemplate keeps whatever the conversion gave it.
        if (template != null) {
            setIfDeclared(dyna, "tasktemplate", template.getId());
        }
        setIfDeclared(dyna, "type", getType());
        setIfDeclared(dyna, "relevantop", getRelevantop());
        setIfDeclared(dyna, "isdependlast", isDependlast());
        setIfDeclared(dyna, "cycletable", isCycletable());
        setIfDeclared(dyna, "applydetail", isApplydetail());
        setIfDeclared(dyna, "applymerge", isApplymerge());
        setIfDeclared(dyna, "stage", getStageId());
        return dyna;
    }

    /**
     * A property the row type does not declare is skipped instead of set.
     */
    private static void setIfDeclared(DynamicObject dyna, String prop, Object value) {
        if (dyna.getDataEntityType().getProperties().containsKey(prop)) {
            dyna.set(prop, value);
        }
    }

    /**
     * Copies the fields the row carries; fields the row was not loaded with keep their defaults.
     */
    private void load(DynamicObject o) {
        setId(o.getLong("id"));
        if (has(o, "name")) {
            Object name = o.get("name");
            // The name is stored as its text form, so a multilingual value keeps only what its
            // toString gives.
            put("name", name == null ? null : name.toString());
        }
        if (has(o, "number")) {
            setNumber(o.getString("number"));
        }
        if (has(o, "seq")) {
            setSeq(o.getInt("seq"));
        }
        if (has(o, "type")) {
            setType(o.getString("type"));
        }
        if (has(o, "relevantop")) {
            setRelevantop(o.getString("relevantop"));
        }
        if (has(o, "isdependlast")) {
            setDependlast(o.getBoolean("isdependlast"));
        }
        if (has(o, "cycletable")) {
            setCycletable(o.getBoolean("cycletable"));
        }
        if (has(o, "applydetail")) {
            setApplydetail(o.getBoolean("applydetail"));
        }
        if (has(o, "applymerge")) {
            setApplymerge(o.getBoolean("applymerge"));
        }
        if (has(o, "stage")) {
            Object stage = o.get("stage");
            // The stage may arrive as a referenced object or as a plain id.
            setStageId(stage instanceof DynamicObject ? ((DynamicObject) stage).getLong("id") : o.getLong("stage"));
        }
    }

    /**
     * False both when the property is not declared and when its value is null, so such fields keep
     * their defaults.
     */
    private static boolean has(DynamicObject o, String prop) {
        return o.getDataEntityType().getProperties().containsKey(prop) && o.get(prop) != null;
    }

    public static TaskTemplateActModel dynToModel(DynamicObject dyna) {
        // There is no owning template, so genDynamicObject leaves tasktemplate unset.
        TaskTemplateActModel model = new TaskTemplateActModel(null);
        model.load(dyna);
        return model;
    }

    public static TaskTemplateActModel dynToModel(Long activityId) {
        // Loads the full activity row by id, then maps it.
        return dynToModel(BusinessDataServiceHelper.loadSingle(activityId, ENTITY));
    }
}
