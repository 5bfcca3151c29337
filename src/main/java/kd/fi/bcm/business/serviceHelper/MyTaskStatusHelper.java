/*
 * Reopens user-task progress when reports are deleted. For each report it finds the user tasks of
 * the same model, organisation, scenario, year and period, and the report steps whose templates
 * include the report's template. The finished step rows of those tasks go back to processing, and
 * the finished counts of user tasks and task records drop by what was reopened. Finished user
 * tasks and completed records become running again. Rows are loaded, changed in memory and saved
 * together at the end of each report's pass.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * Keeps the user tasks (my tasks) in step with the reports they are made of.
 */
public class MyTaskStatusHelper {

    private MyTaskStatusHelper() {
    }

    /**
     * Called with the reports (bcm_reportentity ids) before they are deleted, while they still
     * exist. When isDelete is set, each finished report step of a user task of the report's org,
     * scenario, year and period whose templates include the report's template is open again
     * (processing), and so are its user task and task record when they were finished.
     */
    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        // Nothing is done unless deletion is flagged and ids are given, and the reports must still
        // exist when this runs.
        if (!isDelete || reportIds == null || reportIds.length == 0) {
            return;
        }
        // Ids that have no report row are simply absent from the result.
        DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity", "model,scene,fyear,period,entity,template",
                new QFilter("id", "in", reportIds).toArray());
        for (DynamicObject report : reports) {
            // Scenario, year and period are keyed by their system dimension numbers, and the
            // organisation is passed as a one-element set. Each report gets its own lookup and
            // reopen pass.
            Map<String, Long> dimMap = new HashMap<>(3);
            dimMap.put(SysDimensionEnum.Scenario.getNumber(), report.getLong("scene"));
            dimMap.put(SysDimensionEnum.Year.getNumber(), report.getLong("fyear"));
            dimMap.put(SysDimensionEnum.Period.getNumber(), report.getLong("period"));
            List<UserTaskModel> userTasks = UserTaskHelper.getTaskRecordListByDimMap(report.getLong("model"),
                    Collections.singleton(report.getLong("entity")), dimMap);
            reopen(userTasks, report.getLong("template"));
        }
    }

    private static void reopen(List<UserTaskModel> userTasks, long templateId) {
        if (userTasks.isEmpty()) {
            return;
        }
        // Maps user task id to task record id; the record ids select the template rows and later
        // rebuild the step keys.
        Map<Long, Long> userTaskRecord = new HashMap<>(userTasks.size());
        for (UserTaskModel userTask : userTasks) {
            userTaskRecord.put(userTask.getId(), userTask.getTaskrecord());
        }
        // The report steps (record and activity) that the template belongs to.
        Set<String> steps = new HashSet<>(16);
        for (DynamicObject row : TaskRecordServiceHelper.queryTaskRecordTemplateIds(new HashSet<>(userTaskRecord.values()), null)) {
            // Cycle-table entries never count. A step key joins record id and activity id, so
            // record 100 with activity 7 gives "100|7", and the same activity in another record is
            // a different step.
            if (!row.getBoolean("acttemplateentry.iscycletable") && row.getLong("acttemplateentry.template") == templateId) {
                steps.add(row.getLong("id") + "|" + row.getLong("acttemplateentry.activity"));
            }
        }
        if (steps.isEmpty()) {
            return;
        }
        // Only finished info rows of report-type activities belonging to these user tasks are
        // candidates.
        QFilter infoFilter = new QFilter("usertask", "in", userTaskRecord.keySet());
        infoFilter.and("status", "=", TaskStatusEnum.FINISH.getCode());
        infoFilter.and("activity.type", "=", TaskActivityTypeEnum.Report.getType());
        DynamicObject[] infos = BusinessDataServiceHelper.load("bcm_usertaskinfo", "id,usertask,activity,status,executeseq", infoFilter.toArray());
        List<DynamicObject> reopened = new ArrayList<>(infos.length);
        // The earliest reopened step of each user task and the number of its steps reopened.
        Map<Long, DynamicObject> firstStep = new HashMap<>(16);
        Map<Long, Integer> reopenedCount = new HashMap<>(16);
        for (DynamicObject info : infos) {
            long userTaskId = info.getLong("usertask.id");
            long activityId = info.getLong("activity.id");
            // A row is kept when its user task's record and its activity together form one of the
            // step keys.
            if (!steps.contains(userTaskRecord.get(userTaskId) + "|" + activityId)) {
                continue;
            }
            // The status changes only in memory here; nothing is written until the saves at the
            // end.
            info.set("status", TaskStatusEnum.PROCESSING.getCode());
            reopened.add(info);
            reopenedCount.merge(userTaskId, 1, Integer::sum);
            DynamicObject first = firstStep.get(userTaskId);
            // The smallest executeseq wins, and on a tie the row loaded first stays.
            if (first == null || info.getInt("executeseq") < first.getInt("executeseq")) {
                firstStep.put(userTaskId, info);
            }
        }
        // When no finished row matches, nothing is saved.
        if (reopened.isEmpty()) {
            return;
        }
        DynamicObject[] userTaskDyns = BusinessDataServiceHelper.load("bcm_usertask", "id,taskrecord,status,activity,finishnum",
                new QFilter("id", "in", reopenedCount.keySet()).toArray());
        Map<Long, Integer> recordReopened = new HashMap<>(16);
        for (DynamicObject userTask : userTaskDyns) {
            long userTaskId = (Long) userTask.getPkValue();
            // finishnum drops by the reopened count and never goes below zero: 3 finished with 2
            // reopened gives 1, while 1 with 2 reopened gives 0.
            userTask.set("finishnum", Math.max(0, userTask.getInt("finishnum") - reopenedCount.get(userTaskId)));
            // Only a finished user task changes status. Its current activity becomes that of its
            // earliest reopened step, and its record is counted once for that task.
            if (TaskStatusEnum.FINISH.getCode().equals(userTask.getString("status"))) {
                userTask.set("status", TaskStatusEnum.PROCESSING.getCode());
                userTask.set("activity", firstStep.get(userTaskId).getLong("activity.id"));
                recordReopened.merge(userTask.getLong("taskrecord.id"), 1, Integer::sum);
            }
        }
        // The record query is skipped when no user task was finished.
        DynamicObject[] recordDyns = recordReopened.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load("bcm_taskrecord", "id,status,finishnum", new QFilter("id", "in", recordReopened.keySet()).toArray());
        for (DynamicObject record : recordDyns) {
            // A record's finishnum drops by the number of its user tasks reopened, floored at
            // zero, so 5 with 2 gives 3; only a completed record returns to running.
            record.set("finishnum", Math.max(0, record.getInt("finishnum") - recordReopened.get((Long) record.getPkValue())));
            if (TaskReocrdStatusEnum.COMPLETE.getValue().equals(record.getString("status"))) {
                record.set("status", TaskReocrdStatusEnum.RUNNING.getValue());
            }
        }
        // Step rows, user tasks and records are saved in that order, and records only when some
        // were loaded.
        SaveServiceHelper.save(reopened.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(userTaskDyns);
        if (recordDyns.length > 0) {
            SaveServiceHelper.save(recordDyns);
        }
    }
}
