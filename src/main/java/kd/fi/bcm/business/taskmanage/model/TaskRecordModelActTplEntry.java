/*
 * Entry model for one activity-template row of a task record, holding the activity id, the
 * template id and the cycle-table flag under the entry's field names. TaskRecordModel builds these
 * either from loaded entry rows or from its own query by record id.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.fi.bcm.business.template.model.DynaEntryObject;

/**
 * 任务记录-活动模板分录（bcm_taskrecord.acttemplateentry）
 */
public class TaskRecordModelActTplEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    public TaskRecordModelActTplEntry() {
        setDataEntityNumber("bcm_taskrecord.acttemplateentry");
    }

    public Long getActivityId() {
        return get("activity");
    }

    public void setActivityId(Long activityId) {
        put("activity", activityId);
    }

    public Long getTemplateId() {
        return get("template");
    }

    public void setTemplateId(Long templateId) {
        put("template", templateId);
    }

    public boolean isCycletable() {
        // False when the flag was never set.
        return get("iscycletable", Boolean.FALSE);
    }

    public void setCycletable(boolean cycletable) {
        put("iscycletable", cycletable);
    }
}
