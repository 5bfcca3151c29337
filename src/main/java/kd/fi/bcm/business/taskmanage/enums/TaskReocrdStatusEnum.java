/*
 * Lists task record states, each with the text code that is stored in the record's status field.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 任务记录状态（bcm_taskrecord.status）：0 暂停、1 运行中、2 已完成
 */
public enum TaskReocrdStatusEnum {
    SUSPEND("0"),
    RUNNING("1"),
    COMPLETE("2");

    private final String value;

    TaskReocrdStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
