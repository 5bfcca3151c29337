package kd.fi.bcm.business.taskmanage.status;

/**
 * 报表类活动（编制报表、对账管理）的状态
 */
public class ReportStatus extends AbstractStatus {
}
