/*
 * Carries the reply of the user task status update call: the task id, the user task info record
 * id, a description of the operation and a success flag. It is Serializable with a fixed
 * serialVersionUID.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 更新用户任务状态响应结果
 */
@ApiModel
public class UserTaskStatusModifyResult implements Serializable {
    private static final long serialVersionUID = 3915795361251987272L;

    @ApiParam(value = "任务ID", example = "1001")
    private Long taskId;
    @ApiParam(value = "任务活动明细状态ID", example = "1000")
    private Long usertaskinfoId;
    @ApiParam(value = "操作描述信息", example = "")
    private String operDescriotion;
    /**
     * Primitive, so a result that never sets it reports false.
     */
    @ApiParam(value = "操作是否成功", example = "true")
    private boolean success;

    public Long getUsertaskinfoId() {
        return usertaskinfoId;
    }

    public void setUsertaskinfoId(Long usertaskinfoId) {
        this.usertaskinfoId = usertaskinfoId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getOperDescriotion() {
        return operDescriotion;
    }

    public void setOperDescriotion(String operDescriotion) {
        this.operDescriotion = operDescriotion;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
