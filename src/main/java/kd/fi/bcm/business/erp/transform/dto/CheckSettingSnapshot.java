/*
 * Adds no fields. The type alone tells check setting summaries apart.
 */
package kd.fi.bcm.business.erp.transform.dto;

/**
 * 下发快照摘要：校验公式设置
 */
public class CheckSettingSnapshot extends RemarkSnapshot {

    private static final long serialVersionUID = 1L;
}
