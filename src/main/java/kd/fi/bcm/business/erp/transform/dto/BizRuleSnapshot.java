/*
 * Adds no fields. The type alone tells business rule summaries apart.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：业务规则
 */
public class BizRuleSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;
}
