/*
 * Represents a custom property value of the "bcm_definedpropertyvalue" entity used as a filter
 * member. It holds the custom property it belongs to and a member scope.
 */
package kd.fi.bcm.business.template.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 报表自定义属性
 */
public class MembProperty extends DynaEntityObject {
	
	private static final long serialVersionUID = 1L;

    public MembProperty() {
        setDataEntityNumber("bcm_definedpropertyvalue");
    }

    @SdkDeprecated
    public CustomProperty getCustomProperty() {
		return (CustomProperty) get("customproperty");
	}

	/**
	 * 自定义属性维度
	 * @param p
	 */
	public void setCustomProperty(CustomProperty p) {
		this.put("customproperty", p);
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
        // An unset scope reads as 10, the same default as Member.getScope.
        return get("scope") == null?10:(Integer)get("scope");
    }
}
