/*
 * Holds one lock plan's id, number, localized name, stage id and sequence as a serializable value.
 * It is filled through the constructor or the setters, or built from a loaded lock plan record by
 * generateByDynamicObject, which reads the "id", "number", "name", "stage.id" and "dseq" fields.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class LockPlanInfo implements Serializable {
	
	private static final long serialVersionUID = -6191399964286318843L;
	
	private Long id;
	private String number;
	private OrmLocaleValue name;
	private Long stageId;
	private Integer seq;
	
	public LockPlanInfo() {
		super();
	}
	public LockPlanInfo(Long id, String number, OrmLocaleValue name, Long stageId, Integer seq) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.stageId = stageId;
		this.seq = seq;
	}

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getNumber() {
		return number;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public OrmLocaleValue getName() {
		return name;
	}
	
	public void setName(OrmLocaleValue name) {
		this.name = name;
	}
	
	public Long getStageId() {
		return stageId;
	}
	
	public void setStageId(Long stageId) {
		this.stageId = stageId;
	}
	public Integer getSeq() {
		return seq;
	}
	public void setSeq(Integer seq) {
		this.seq = seq;
	}
	
	/**
	 * Reads nothing from this instance and returns a new object, so any instance, even an empty
	 * one, can act as the factory.
	 */
	public LockPlanInfo generateByDynamicObject(DynamicObject lockPlan) {
		long id = lockPlan.getLong("id");
		String number = lockPlan.getString("number");
		// The cast throws ClassCastException if the locale string value is not an OrmLocaleValue.
		OrmLocaleValue nameILocale = (OrmLocaleValue) lockPlan.getLocaleString("name");
		return new LockPlanInfo(id, number, nameILocale,
				lockPlan.getLong("stage.id"),lockPlan.getInt("dseq"));
	}
}
