/*
 * Represents a report member as a keyed map. It adds an owning dimension, a scope and a long
 * number to the base id, name and number. The overrides of the basic accessors only pass through
 * to the base class.
 */
package kd.fi.bcm.business.template.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 报表成员
 */
public class Member extends DynaEntityObject {
	
	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = 1L;

	@SdkDeprecated
	public Member() {}

	@Override
	@SdkDeprecated
	public long getId() {
		return super.getId();
	}

	@Override
	@SdkDeprecated
	public String getName() {
		return super.getName();
	}

	@Override
	@SdkDeprecated
	public String getNumber() {
		return super.getNumber();
	}

	@Override
	@SdkDeprecated
	public void setName(String name) {
		super.setName(name);
	}

	@Override
	@SdkDeprecated
	public void setNumber(String number) {
		super.setNumber(number);
	}

	@Override
	@SdkDeprecated
	public String getDataEntityNumber() {
		return super.getDataEntityNumber();
	}

	/**
	 * 成员所属维度
	 * @param dim 维度
	 */
	public void setDimension(Dimension dim) {
		this.put("dimension", dim);
	}

	/**
	 * 成员所属维度
	 */
	@SdkDeprecated
	public Dimension getDimension() {
		return (Dimension) get("dimension");
	}
	
	/**
	 * 成员范围(用于包含子节点)
	 * @param scopeType 成员范围
	 */
	public void setScope(int scopeType) {
        this.put("scope", scopeType);
    }
	
	/**
	 * 成员范围
	 */
	@SdkDeprecated
	public int getScope(){
	    // An unset scope reads as 10; a stored value must be an Integer for the cast to succeed.
	    return get("scope") == null?10:(Integer)get("scope");
	}

	/**
	 * toString()中除基础属性外还显示scope
	 * @param key
	 * @return
	 */
	@Override
	public boolean isIncludeField(Object key){
		// Adds scope to the id, name and number that toString shows.
		return super.isIncludeField(key) || "scope".equals(key);
	}

	public void setLongNumber(String longnumber) {
		// Stored under the key "longnumber", which is already in the lowercase form the map uses.
		this.put("longnumber", longnumber);
	}

	public String getLongNumber() {
		return (String)get("longnumber");
	}

}
