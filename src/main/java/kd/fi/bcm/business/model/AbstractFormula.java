/*
 * Holds the shared state of one formula: its text, the cell it belongs to, template and
 * organisation context, floating-area node data, a parameter map, and the outcome (result, msg,
 * notCountMsg). Subclasses supply the evaluation in excute(modelId). Callers fill in the context
 * through the setters, call excute, and then read the result and messages. The result starts at 0,
 * so reading it before any evaluation gives 0 rather than null.
 */
package kd.fi.bcm.business.model;

import java.util.Map;

import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public abstract class AbstractFormula {

	/**
	 * The logger is created per instance from getClass(), so each subclass logs under its own
	 * runtime class name.
	 */
	protected WatchLogger log = BcmLogFactory.getWatchLogInstance(getClass());
	protected String formulaStr;
	protected int cellID;
	protected String msg;
	protected String notCountMsg;				//不参与计算原因

	/** 取数结果 */
	protected Double result = 0D;

	/** 所属模板 */
	protected long templeId;
	protected long orgMemberId;
	protected String orgMemberNum;

	/** 溢出区域 */
	private String floatarea;

	/** 溢出节点范围 **/
	protected String[] rowcols;

	/** 溢出节点 **/
	protected String[] rowcolMemNum;

	/**
	 * The setter keeps the map reference it is given, so later changes the caller makes to that
	 * map show through getParams.
	 */
	protected Map<String, Object> params;

	/**
	 * 是否完整
	 */
	private boolean isComplete = true;

	/**
	 * 数据是否自动转换
	 * 0不转换
	 */
	private int autoConvent = 0;

	public boolean isComplete() {
		return isComplete;
	}

	public void setComplete(boolean complete) {
		isComplete = complete;
	}

	/**
	 * 原始公式串
	 */
	private String originalFormula;

	public void setOriginalFormula(String originalFormula) {
		this.originalFormula = originalFormula;
	}

	public String getOriginalFormula() {
		return originalFormula;
	}

	public int getAutoConvent() {
		return autoConvent;
	}

	public void setAutoConvent(int autoConvent) {
		this.autoConvent = autoConvent;
	}

	/**
	 * Only the formula text is set here; isComplete stays true, autoConvent stays 0 and result
	 * stays 0 until a setter changes them.
	 */
	public AbstractFormula(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	/**
	 * Evaluation hook each subclass must define; the shown subclass leaves it empty.
	 */
	public abstract void excute(Long modelId);

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Passing null replaces the 0 default, after which getResult returns null.
	 */
	public void setResult(Double result) {
		this.result = result;
	}

	public Double getResult() {
		return result;
	}

	public long getTempleId() {
		return templeId;
	}

	public void setTempleId(long templeId) {
		this.templeId = templeId;
	}

	public long getOrgMemberId() {
		return orgMemberId;
	}

	public void setOrgMemberId(long orgMemberId) {
		this.orgMemberId = orgMemberId;
	}

	public String getOrgMemberNum() {
		return orgMemberNum;
	}

	public void setOrgMemberNum(String orgMemberNum) {
		this.orgMemberNum = orgMemberNum;
	}

	public String[] getRowcols() {
		return rowcols;
	}

	public void setRowcols(String[] rowcols) {
		this.rowcols = rowcols;
	}

	public String[] getRowcolMemNum() {
		return rowcolMemNum;
	}

	public void setRowcolMemNum(String[] rowcolMemNum) {
		this.rowcolMemNum = rowcolMemNum;
	}

	public String getFormulaStr() {
		return formulaStr;
	}

	public void setFormulaStr(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	public String getFloatarea() {
		return floatarea;
	}

	public void setFloatarea(String floatarea) {
		this.floatarea = floatarea;
	}

	public void setCellID(int cellID) {
		this.cellID = cellID;
	}

	public int getCellID() {
		return cellID;
	}

	public String getNotCountMsg() {
		return notCountMsg;
	}

	public void setNotCountMsg(String notCountMsg) {
		this.notCountMsg = notCountMsg;
	}
}
