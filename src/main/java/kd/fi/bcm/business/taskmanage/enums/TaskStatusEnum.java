/*
 * Lists the states of a person's task, each with the text code that is stored in fstatus.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 人员任务状态（t_bcm_usertask.fstatus）：0 待处理、1 处理中、2 已完成
 */
public enum TaskStatusEnum {
    READY("0"),
    PROCESSING("1"),
    FINISH("2");

    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
