/*
 * Static helpers for task templates in bcm_tasktemplate. They query templates by id, and they
 * delete templates together with their activity rows in one transaction. For an enabled merge-type
 * template, they report another enabled merge template with overlapping organisations. They also
 * write the enable flag by direct SQL. The copy helper deep-clones a template with fresh ids into
 * a TaskTemplateModel. Copies link back to their source through comefrom, and the conflict check
 * uses that field to skip copies.
 */
package kd.fi.bcm.business.taskmanage.helper;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.collections4.CollectionUtils;

public class TaskTemplateHelper {

    /**
     * Read-only query that returns only id, number, name and enable for the given ids.
     */
    public static DynamicObjectCollection getDynByIds(List<Object> ids) {
        return QueryServiceHelper.query("bcm_tasktemplate",
                "id,number,name,enable", new QFilter("id", QCP.in, ids).toArray());
    }

    public static void delete(List<Object> ids) {

        // Both deletes run in the same transaction handle, so they succeed or fail together.
        try(TXHandle tx = TX.requiresNew()){
            try {
                // Activity rows that reference the templates are deleted before the templates
                // themselves.
                DeleteServiceHelper.delete("bcm_tasktplactivity", new QFilter("tasktemplate", QCP.in, ids).toArray());
                DeleteServiceHelper.delete("bcm_tasktemplate", new QFilter("id", QCP.in, ids).toArray());
            }catch (Throwable ex){
                // Marks the transaction for rollback before rethrowing, so that closing the handle
                // does not keep a partial delete. The error is wrapped with an empty error code
                // and the original message.
                tx.markRollback();
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }

    /**
     * 保存合并任务类型模板启用的时候，判断组织是否有存在重复的编制任务
     *
     * @param view
     */

    public static boolean checkMergeTaskTemplateOrgRepeat(Long taskTplId, IFormView view){
        // Returns true only after showing a conflict message. It returns false for a missing
        // template, a non-merge template, or when no overlap is found.
        DynamicObject checkTaskTplDy = BusinessDataServiceHelper.loadSingle(taskTplId,
                "bcm_tasktemplate");
        if(null == checkTaskTplDy){
            return false;
        }
        if(!TaskTemplateModel.TypeEnum.MERGE.getCode().equals(checkTaskTplDy.getString("type"))){
            return false;
        }
        long modelId = checkTaskTplDy.getLong("model.id");
        Set<Long> sceneIdSet = checkTaskTplDy.getDynamicObjectCollection("scene").stream()
                .map(r -> r.getLong("fbasedataid.id"))
                .collect(Collectors.toSet());
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and("type", QCP.equals, TaskTemplateModel.TypeEnum.MERGE.getCode());
        // comefrom equal to 0 limits the candidates to templates that were not copied, because
        // copyTaskTemplate sets comefrom to the source template.
        filter.and("comefrom", QCP.equals, 0L);
        filter.and("id", QCP.not_equals, taskTplId);
        // Only templates sharing at least one scene with the checked template are compared.
        filter.and("scene.fbasedataid.id", QCP.in, sceneIdSet);
        filter.and("enable", QCP.equals, true);

        DynamicObject[] taskTplArray = BusinessDataServiceHelper.load("bcm_tasktemplate",
             "id,number,scene,disdimensionentity,entryentity_disdim,entryentity_disdim.memberid,entryentity_disdim.propertyvalue,entryentity_disdim.range,entryentity_disdim.isapply",
        new QFilter[]{filter});
        DynamicObjectCollection disDimItemList = checkTaskTplDy.getDynamicObjectCollection("entryentity_disdim");
        // The checked template's organisation numbers are computed once. Each candidate's set is
        // then computed and intersected with it.
        Set<String> orgNumberSet = TaskRecordServiceHelper.getRangeOrgNumbersByDimensionScope(modelId, disDimItemList);
        for(DynamicObject compareTaskTplDy : taskTplArray){
            String tplNumber = compareTaskTplDy.getString("number");
            DynamicObjectCollection existDisDimItemList = compareTaskTplDy.getDynamicObjectCollection("entryentity_disdim");
            Set<String> existOrgNumberSet = TaskRecordServiceHelper.getRangeOrgNumbersByDimensionScope(modelId, existDisDimItemList);
            // retainAll shrinks the candidate's set in place to the intersection. For example, {B,
            // D} against {A, B, C} leaves {B}, which counts as a conflict.
            existOrgNumberSet.retainAll(orgNumberSet);
            if(!existOrgNumberSet.isEmpty()){
                String title = String.format(ResManager.loadKDString("当前启用模板与合并任务类模板%s组织范围存在冲突，请检查下列组织分配是否重复。",
                    "TaskTemplateHelper_1",
                    "fi-bcm-business",
                    new Object[0]), tplNumber);
                // Reports only the first conflicting template, listing its overlapping
                // organisation numbers one per line. Later templates are not checked.
                view.showMessage(title, Joiner.on("\n").join(existOrgNumberSet), MessageTypes.Default);
                return true;
            }
        }
        return false;
    }


    /**
     * updateEnable is written as is to fenable, while isEnable decides whether the enabling user
     * and time are also set. An empty or null id list returns without running any SQL.
     */
    public static void updateStatus(List<Object> ids, boolean isEnable, String updateEnable) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        List<Object> params = new ArrayList<>(8);
        params.add(updateEnable);
        params.add(RequestContext.get().getCurrUserId());
        params.add(TimeServiceHelper.now());
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update t_bcm_tasktemplate set fenable = ?, fmodifierid = ?, fmodifytime = ?");
        if (isEnable) {
            sqlBuilder.append(", fenableuserid = ?, fenabletime = ?");
            params.add(RequestContext.get().getCurrUserId());
            params.add(TimeServiceHelper.now());
        }

        // Adds one placeholder per id. With isEnable and three ids, the SQL ends in "where fid in
        // (?,?,?)" with eight parameters. The order of the parameters must match the placeholders:
        // flag, user, time, then user and time again, then the ids.
        sqlBuilder.append(" where fid in (");
        sqlBuilder.append(String.join(",", ids.stream().map(e -> "?").collect(Collectors.toList())));
        sqlBuilder.append(")");
        params.addAll(ids);
        DB.update(DBRoute.of("bcm"), sqlBuilder.toString(), params.toArray());
    }

    /**
     * Nothing is saved here; the clone is returned only as a model.
     */
    public static TaskTemplateModel copyTaskTemplate(Long sourceTaskTemplateId) {

        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject oldTplDy = BusinessDataServiceHelper.loadSingle(sourceTaskTemplateId, "bcm_tasktemplate");
        DynamicObject newTplDy = (DynamicObject) cloneUtils.clone(oldTplDy);
        long newTemplateId = GlobalIdUtil.genGlobalLongId();
        newTplDy.set("id", newTemplateId);
        // comefrom holds the source template, which marks the result as a copy for
        // checkMergeTaskTemplateOrgRepeat.
        newTplDy.set("comefrom", oldTplDy);
        DynamicObjectCollection activityList = newTplDy.getDynamicObjectCollection("entryentity_act");
        if (!activityList.isEmpty()) {
            // Ids are generated in one batch sized to the activity count, and ids[index] goes to
            // the activity at the same position.
            long[] ids = GlobalIdUtil.genGlobalLongIds(activityList.size());
            DynamicObjectCollection newActivityList = new DynamicObjectCollection();
            int index = 0;
            for (DynamicObject activity : activityList) {
                DynamicObject newActivity = (DynamicObject) cloneUtils.clone(activity);
                // Gives each cloned activity a new id and points it at the new template, so the
                // copy reuses no source activity id.
                newActivity.set("activity.id", ids[index]);
                newActivity.set("activity.tasktemplate.id", newTemplateId);
                newActivityList.add(index, newActivity);
                DynamicObjectCollection tplList = newActivity.getDynamicObject("activity").getDynamicObjectCollection("entryentity_template");
                for (DynamicObject tpl : tplList) {
                    // Clears the entry row ids of each activity's template and message lists, so
                    // the copied rows keep no source row id.
                    tpl.set("id", null);
                }
                DynamicObjectCollection msgList = newActivity.getDynamicObject("activity").getDynamicObjectCollection("entryentity_msg");
                for (DynamicObject msg : msgList) {
                    msg.set("id", null);
                }
                index++;
            }
            // Replaces the entry list with the re-identified clones. When there are no activities,
            // the cloned empty list stays as it is.
            newTplDy.set("entryentity_act", newActivityList);
        }
        return TaskTemplateModel.dynToModel(newTplDy);

    }
}
