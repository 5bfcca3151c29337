/*
 * Lists the operations a task activity can be related to, each with the code stored in its
 * relevantop field.
 */
package kd.fi.bcm.business.taskmanage.enums;

/**
 * 任务活动的关联操作（bcm_tasktplactivity.relevantop）
 */
public enum TaskRelaOperEnum {
    NULL("0"),
    MergeEcSubmit("1"),
    MergeArchive("2"),
    ReportSubmit("3");

    private final String value;

    TaskRelaOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
