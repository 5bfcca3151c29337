/*
 * Serializable holder for one unarchived lock scope row: its id, combine key, stage id, lock plan
 * id and sequence. MultiDimLockScope.parseLockScope builds one per row, and isLocked reads the
 * stage and lock plan ids from it to find names.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.io.Serializable;

public class LockScopeInfo implements Serializable {

	private static final long serialVersionUID = -1L;
	private Long id;
	/**
	 * Copied from the row's "combinekey" column.
	 */
	private String combineKey;
	private Long stageId;
	/**
	 * Taken from the row's "scheme.id", which is the lock plan id.
	 */
	private Long lockPlanId;
	private Integer dseq;

	public LockScopeInfo() {
		super();
	}

	public LockScopeInfo(Long id, String combineKey, Long stageId, Long lockPlanId, Integer dseq) {
		this.id = id;
		this.combineKey = combineKey;
		this.stageId = stageId;
		this.lockPlanId = lockPlanId;
		this.dseq = dseq;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCombineKey() {
		return combineKey;
	}

	public void setCombineKey(String combineKey) {
		this.combineKey = combineKey;
	}

	public Long getStageId() {
		return stageId;
	}

	public void setStageId(Long stageId) {
		this.stageId = stageId;
	}

	public Long getLockPlanId() {
		return lockPlanId;
	}

	public void setLockPlanId(Long lockPlanId) {
		this.lockPlanId = lockPlanId;
	}

	public Integer getDseq() {
		return dseq;
	}

	public void setDseq(Integer dseq) {
		this.dseq = dseq;
	}

}
