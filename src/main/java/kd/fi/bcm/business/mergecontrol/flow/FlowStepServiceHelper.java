/*
 * Read-only queries over the flow steps and flow tasks of a model, each returning plain query
 * rows. Task rows carry their step's sort, type and status through the flowstep reference, so
 * callers need no second query for the step.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.FlowStepTypeEnum;

/**
 * 合并流程的步骤（bcm_flowstep）与流程任务（bcm_flowtask）
 */
public class FlowStepServiceHelper {

    private static final String STEP_FIELDS = "id,number,name,sort,steptype,flowstatus,model";
    private static final String TASK_FIELDS = "id,bizid,flowstep,flowstep.sort,flowstep.steptype,flowstep.flowstatus,laststep,lasttask,action,actor,finishtime,opinion";

    private FlowStepServiceHelper() {
    }

    /**
     * 体系的全部流程步骤，按步骤顺序
     */
    public static DynamicObjectCollection getFlowSteps(long modelId) {
        // Sorted ascending by sort, so the first row is the first step of the flow.
        return QueryServiceHelper.query("bcm_flowstep", STEP_FIELDS, new QFilter[]{new QFilter("model", "=", modelId)}, "sort");
    }

    public static DynamicObject getFlowStepById(long stepId) {
        return QueryServiceHelper.queryOne("bcm_flowstep", STEP_FIELDS, new QFilter[]{new QFilter("id", "=", stepId)});
    }

    /**
     * 体系中指定类型的步骤；同类型有多个时取顺序最前的
     */
    public static DynamicObject getFlowStep(long modelId, FlowStepTypeEnum stepType) {
        DynamicObjectCollection steps = QueryServiceHelper.query("bcm_flowstep", STEP_FIELDS,
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("steptype", "=", stepType.getValue())}, "sort");
        // Null when the model has no step of this type.
        return steps.isEmpty() ? null : steps.get(0);
    }

    public static DynamicObjectCollection getFlowTasks(Collection<Long> taskIds) {
        // Ids with no task are simply absent, so the result can be shorter than taskIds.
        return QueryServiceHelper.query("bcm_flowtask", TASK_FIELDS, new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    /**
     * 流程任务所在步骤的流程状态名称
     */
    public static String getFlowTaskStatus(long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("bcm_flowtask", "flowstep.flowstatus", new QFilter[]{new QFilter("id", "=", taskId)});
        // An unknown task id gives an empty string, not null.
        return task == null ? "" : task.getString("flowstep.flowstatus");
    }
}
