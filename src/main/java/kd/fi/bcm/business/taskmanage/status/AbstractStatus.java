package kd.fi.bcm.business.taskmanage.status;

/**
 * 任务活动状态的基类：活动类型（TaskActivityTypeEnum）以其类记下活动执行状态的取法
 */
public abstract class AbstractStatus {
}
