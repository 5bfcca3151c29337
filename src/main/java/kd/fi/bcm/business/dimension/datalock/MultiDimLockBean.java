/*
 * Pairs a lock record with its org numbers, its per-dimension member sets and a flag marking newly
 * added data. The fields are final, but the constructor stores the passed collections as they are,
 * so changes made through the caller's references show through the getters.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 多维度锁定记录
 *
 */
public class MultiDimLockBean {
	private final DynamicObject lockRecord;
	private final Set<String> orgNumberSet;
	private final Map<String, Set<String>> dimMembers;
	private final boolean isNewAdd; // 是否新增的数据

	public MultiDimLockBean(DynamicObject lockRecord, Set<String> orgNumberSet, Map<String, Set<String>> dimMembers, boolean isNewAdd) {
		this.lockRecord = lockRecord;
		this.orgNumberSet = orgNumberSet;
		this.dimMembers = dimMembers;
		this.isNewAdd = isNewAdd;
	}

	public DynamicObject getLockRecord() {
		return lockRecord;
	}

	public Set<String> getOrgNumberSet() {
		return orgNumberSet;
	}

	public Map<String, Set<String>> getDimMembers() {
		return dimMembers;
	}

	public boolean isNewAdd() {
		return isNewAdd;
	}
}
