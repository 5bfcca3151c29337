/*
 * Holds the input for adding an account: a scheme number, the account's own and parent numbers,
 * names, and its settings, all carried as strings. It also holds an applicant id and a flat map of
 * extra properties. It is Serializable with a fixed version id. The setters store values as given
 * with no checks, so any validation or conversion of the string settings must happen wherever the
 * object is consumed.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Map;

/**
 * 添加科目传输对象
 *
 */
public class CreateAccountDTO implements Serializable {

	/**
	 * Fixing the id keeps earlier serialized instances readable; changing it makes them fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 3741562897146038201L;
	private String schemeNum;
	private String number;
	private String name;
	private String simpleName;
	private String parentNum;
	/**
	 * These settings are plain strings, so any value, empty or null included, is accepted and
	 * stored without a check.
	 */
	private String accountuse;
	private String datatype;
	private String isparticipmerge;
	private String drcrdirect;
	private String accounttype;
	private String aggoprt;
	private String description;
	/**
	 * A boxed Long, so it can be null when no applicant is given, and unboxing it then throws.
	 */
	private Long applicantId;
	/**
	 * A flat key to value map, unlike the two-level property map used for member updates.
	 */
	private Map<String, String> properties;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getParentNum() {
		return parentNum;
	}

	public void setParentNum(String parentNum) {
		this.parentNum = parentNum;
	}

	public String getAccountuse() {
		return accountuse;
	}

	public void setAccountuse(String accountuse) {
		this.accountuse = accountuse;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getIsparticipmerge() {
		return isparticipmerge;
	}

	public void setIsparticipmerge(String isparticipmerge) {
		this.isparticipmerge = isparticipmerge;
	}

	public String getDrcrdirect() {
		return drcrdirect;
	}

	public void setDrcrdirect(String drcrdirect) {
		this.drcrdirect = drcrdirect;
	}

	public String getAccounttype() {
		return accounttype;
	}

	public void setAccounttype(String accounttype) {
		this.accounttype = accounttype;
	}

	public String getAggoprt() {
		return aggoprt;
	}

	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getApplicantId() {
		return applicantId;
	}

	public void setApplicantId(Long applicantId) {
		this.applicantId = applicantId;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * Stores the caller's map reference directly, so later changes to that map show through this
	 * object.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getSchemeNum() {
		return schemeNum;
	}

	public void setSchemeNum(String schemeNum) {
		this.schemeNum = schemeNum;
	}
}
