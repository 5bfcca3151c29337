/*
 * Serializable set of options for a merge or reconciliation run. Each step is stored as an int
 * chosen from the constant group with the matching prefix, and the options also hold a merge
 * scope, a confirmation flag, rule catalog ids and a currency number. Every field starts with a
 * default, mostly the value 1 of its group, and setters store values without checking them against
 * the constants.
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;
import java.util.List;

/**
 * 合并/对账选项
 */
public class MergeCondition implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	//加减选对账
	public static final int CHKCHECK_ONLY_SELF = 1;
	/**
	 * Every constant group restarts at 1, so the same int means different things in different
	 * groups; for example, 1 is both CHKCHECK_ONLY_SELF and ECRULE_SKIP_EXEC. A value only has
	 * meaning in its matching field.
	 */
	public static final int CHKCHECK_SELF_AND_CHILD = 2;

	//汇率处理
	public static final int ECRULE_SKIP_EXEC = 1;
	public static final int ECRULE_RE_EXEC = 2;
	// 汇兑调整处理
	public static final int PCRULE_SKIP_EXEC = 1;
	public static final int PCRULE_RE_EXEC = 2;
	/**
	 * This is the only group with a third value.
	 */
	public static final int PCRULE_SKIP_COMPLETE_EXEC = 3;
	//合并处理
	public static final int MERGE_SKIP_COMPLETE_EXEC = 1;
	/**
	 * In this group the value 1 is SKIP_COMPLETE_EXEC rather than a plain skip.
	 */
	public static final int MERGE_FORCE_EXEC = 2;
	//内部交易对账
	public static final int INTERCHECK_SKIP_EXEC = 1;
	public static final int INTERCHECK_RE_EXEC = 2;
	//内部股权投资抵消
	public static final int INVELIM_SKIP_EXEC = 1;
	public static final int INVELIM_RE_EXEC = 2;
	//共同章程抵消
	public static final int COMMONPAPERELIM_SKIP_EXEC = 1;
	public static final int COMMONPAPERELIM_RE_EXEC = 2;
	//内部交易抵消
	public static final int INTRELIM_SKIP_EXEC = 1;
	public static final int INTRELIM_RE_EXEC = 2;
	//合并范围
	public static final int MERGE_SCOPE_ALL = 1;
	public static final int MERGE_SCOPE_DIRECT = 2;

	// 合并日常作业选项
	private int mergeCondition = MERGE_SKIP_COMPLETE_EXEC;

	private int checkCondition = CHKCHECK_ONLY_SELF;

	private int ecRuleCondition = ECRULE_SKIP_EXEC;

	private int pcRuleCondition = PCRULE_SKIP_EXEC;

	private int interCheckCondition = INTERCHECK_SKIP_EXEC;

	private int invElimCondition = INVELIM_SKIP_EXEC;

	private int commonPaperElimCondition = COMMONPAPERELIM_SKIP_EXEC;

	private int intrElimCondition = INTRELIM_SKIP_EXEC;

	private int mergeScope = MERGE_SCOPE_ALL;

	/**
	 * Starts as true, unlike the int options, which start at their group's value 1.
	 */
	private boolean isConfirmed = true;

	/**
	 * Stays null until setRuleCatalogs is called; the getter returns the stored list itself.
	 */
	private List<Long> ruleCatalogs;

	//折算币别
	private String pcCurrencyNumber;

	public int getInvElimCondition() {
		return invElimCondition;
	}

	public void setInvElimCondition(int invElimCondition) {
		this.invElimCondition = invElimCondition;
	}

	public int getCheckCondition() {
		return checkCondition;
	}

	public void setCheckCondition(int checkCondition) {
		this.checkCondition = checkCondition;
	}

	public int getEcRuleCondition() {
		return ecRuleCondition;
	}

	public void setEcRuleCondition(int ecRuleCondition) {
		this.ecRuleCondition = ecRuleCondition;
	}

	public int getPcRuleCondition() {
		return pcRuleCondition;
	}

	public void setPcRuleCondition(int pcRuleCondition) {
		this.pcRuleCondition = pcRuleCondition;
	}

	public int getInterCheckCondition() {
		return interCheckCondition;
	}

	public void setInterCheckCondition(int interCheckCondition) {
		this.interCheckCondition = interCheckCondition;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public int getMergeCondition() {
		return mergeCondition;
	}

	public void setMergeCondition(int mergeCondition) {
		this.mergeCondition = mergeCondition;
	}

	public List<Long> getRuleCatalogs() {
		return ruleCatalogs;
	}

	/**
	 * Stores the caller's list reference as given.
	 */
	public void setRuleCatalogs(List<Long> ruleCatalogs) { this.ruleCatalogs = ruleCatalogs; }

	public int getCommonPaperElimCondition() {
		return commonPaperElimCondition;
	}

	public void setCommonPaperElimCondition(int commonPaperElimCondition) {
		this.commonPaperElimCondition = commonPaperElimCondition;
	}

	public int getIntrElimCondition() {
		return intrElimCondition;
	}

	public void setIntrElimCondition(int intrElimCondition) {
		this.intrElimCondition = intrElimCondition;
	}

	public int getMergeScope() {
		return mergeScope;
	}

	/**
	 * Any int is accepted, including values outside MERGE_SCOPE_ALL and MERGE_SCOPE_DIRECT.
	 */
	public void setMergeScope(int mergeScope) {
		this.mergeScope = mergeScope;
	}

	public String getPcCurrencyNumber() {
		return pcCurrencyNumber;
	}

	public void setPcCurrencyNumber(String pcCurrencyNumber) {
		this.pcCurrencyNumber = pcCurrencyNumber;
	}

}
