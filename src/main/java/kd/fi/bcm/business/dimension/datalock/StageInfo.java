/*
 * Immutable, serializable holder for one data lock stage. All fields are set once by the
 * constructor, and the stage field has no getter here.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.io.Serializable;

import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * 数据锁定阶段（bcm_datalockscene）的 id、编码、名称与阶段
 */
public class StageInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;
	private final String number;
	/**
	 * A localised name value rather than a plain string.
	 */
	private final OrmLocaleValue name;
	private final String stage;

	public StageInfo(Long id, String number, OrmLocaleValue name, String stage) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.stage = stage;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public OrmLocaleValue getName() {
		return name;
	}
}
