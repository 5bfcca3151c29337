/*
 * Carries the inputs for evaluating an investment worksheet formula: process, SpreadManager,
 * spread type, organization unit and worksheet entry id. Apart from plain accessors, only
 * isFlowRow derives a value, testing whether the spread type is the float-row code.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 描述:权益底稿计算公式参数
 */
public class InvFormulaParam {
	private String process;
	// 电子底稿区间公式执行计算时提供
	private SpreadManager sm;
	private String spreadtype;
	private Long orgUnitId;
	// 投资底稿明细ID
	private Long invEntryId;

	public void setInvEntryId(Long invEntryId) {
		this.invEntryId = invEntryId;
	}

	public Long getInvEntryId() {
		return invEntryId;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public SpreadManager getSm() {
		return sm;
	}

	public void setSm(SpreadManager sm) {
		this.sm = sm;
	}

	/**
	 * @return the true for flow row
	 */
	public boolean isFlowRow() {
		// Calls equals on the constant's code rather than on the field. A null spreadtype
		// therefore yields false instead of throwing.
		return InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(getSpreadtype());
	}

	/**
	 * @param spreadtype the spreadtype to set
	 */
	public void setSpreadtype(String spreadtype) {
		this.spreadtype = spreadtype;
	}

	public String getSpreadtype() {
		return spreadtype;
	}

	/**
	 * @return the orgUnitId
	 */
	public Long getOrgUnitId() {
		return orgUnitId;
	}

	/**
	 * @param orgUnitId the orgUnitId to set
	 */
	public void setOrgUnitId(Long orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

}
