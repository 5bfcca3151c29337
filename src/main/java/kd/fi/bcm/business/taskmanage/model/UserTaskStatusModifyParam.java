/*
 * Carries the input of an open API call that updates a user task's status. It holds the model,
 * scenario, year, period and organization ids, the activity type, two flags and an optional task
 * id. The fields have plain getters and setters, and toString prints all of them.
 */
package kd.fi.bcm.business.taskmanage.model;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 更新用户任务状态入参模型
 */
@ApiModel
public class UserTaskStatusModifyParam {

    @ApiParam(value = "体系ID",required = true,example = "1001")
    private Long modelId;
    @ApiParam(value = "情景ID",required = true,example = "2001")
    private Long scenarioId;
    @ApiParam(value = "财年ID",required = true,example = "3001")
    private Long yearId;
    @ApiParam(value = "期间ID",required = true,example = "4001")
    private Long periodId;
    /**
     * Holds the activity type as a name string instead of an enum value.
     */
    @ApiParam(value = "活动类型",required = true,example = "TaskActivityTypeEnum.PeriodManage.name()")
    private String activityType;
    @ApiParam(value = "组织ID",required = true,example = "5001")
    private Long orgId;
    /**
     * Primitive, so a request that omits it reads as false, while the Long ids stay null when
     * absent.
     */
    @ApiParam(value = "是否完成操作",example = "true")
    private boolean finishOper ;
    /**
     * Also false when omitted, whereas UserTaskInfoModel's finishCheck starts as true.
     */
    @ApiParam(value = "是否校验活动完成条件",example = "false")
    private boolean finishCheck ;

    /**
     * Declared without required, unlike the ids above.
     */
    @ApiParam(value = "任务ID", example = "1001")
    private Long taskId;

    public Long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(Long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isFinishOper() {
        return finishOper;
    }

    public void setFinishOper(boolean finishOper) {
        this.finishOper = finishOper;
    }

    public boolean isFinishCheck() {
        return finishCheck;
    }

    public void setFinishCheck(boolean finishCheck) {
        this.finishCheck = finishCheck;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }


    /**
     * Prints the nine fields in declaration order; null ids print as "null".
     */
    @Override
    public String toString() {
        return "UserTaskStatusModifyParam{" +
                "modelId=" + modelId +
                ", scenarioId=" + scenarioId +
                ", yearId=" + yearId +
                ", periodId=" + periodId +
                ", activityType='" + activityType +
                ", orgId='" + orgId +
                ", finishOper=" + finishOper +
                ", finishCheck=" + finishCheck +
                ", taskId=" + taskId +
                '}';
    }

}
