/*
 * Holds the criteria for a member query: model, dimension and scheme numbers, a permission type
 * and a user id. It also carries an optional validity check flag with scenario, year and period
 * numbers. It is a Serializable bag of fields with no logic, so setting or reading in any order is
 * fine.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;

/**
 * 成员查询传输对象
 *
 */
public class QueryMemberDTO implements Serializable {

	/**
	 * Fixing the id keeps earlier serialized forms readable; changing it breaks deserialization of
	 * them.
	 */
	private static final long serialVersionUID = -6793487294981775093L;
	//模型编码
	private String modelNum;
	//维度编码
	private String dimNum;
	//方案编码
	private String schemeNum;
	//权限类型
	private String permType;
	//用户id
	private Long userId;
	/**
	 * A primitive that defaults to false, so a caller that never sets it gets false rather than
	 * null.
	 */
	private boolean checkEffective=false;//是否校验成员有效期
	private String scenarioNum;//场景
	private String yearNum;//年
	private String periodNum;//期间

	public String getScenarioNum() {
		return scenarioNum;
	}

	public void setScenarioNum(String scenarioNum) {
		this.scenarioNum = scenarioNum;
	}

	public String getYearNum() {
		return yearNum;
	}

	public void setYearNum(String yearNum) {
		this.yearNum = yearNum;
	}

	public String getPeriodNum() {
		return periodNum;
	}

	public void setPeriodNum(String periodNum) {
		this.periodNum = periodNum;
	}

	/**
	 * Follows the boolean isX getter convention, so bean tools expose the field as checkEffective.
	 */
	public boolean isCheckEffective() {
		return checkEffective;
	}

	public void setCheckEffective(boolean checkEffective) {
		this.checkEffective = checkEffective;
	}

	public String getModelNum() {
		return modelNum;
	}

	public void setModelNum(String modelNum) {
		this.modelNum = modelNum;
	}

	public String getDimNum() {
		return dimNum;
	}

	public void setDimNum(String dimNum) {
		this.dimNum = dimNum;
	}

	public String getSchemeNum() {
		return schemeNum;
	}

	public void setSchemeNum(String schemeNum) {
		this.schemeNum = schemeNum;
	}

	public String getPermType() {
		return permType;
	}

	public void setPermType(String permType) {
		this.permType = permType;
	}

	/**
	 * Returns a boxed Long that stays null until set, so unboxing it without a check throws.
	 */
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

}
