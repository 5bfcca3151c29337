/*
 * Extends a template member with a flag that marks it as a custom-property member, plus the
 * property value it refers to. Both are plain fields rather than map entries, so the map-based
 * toString, equality and conversion never see them.
 */
package kd.fi.bcm.business.template.model;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 模板过滤维度成员
 */
public class FilterDimMember extends Member {
    private static final long serialVersionUID = 1L;
    // 自定义属性
    private MembProperty membProperty;
    // true：自定义属性成员，false：普通成员
    private boolean isCustom;

    @SdkDeprecated
    public MembProperty getMembProperty() {
        return membProperty;
    }

    public void setMembProperty(MembProperty membProperty) {
        this.membProperty = membProperty;
    }

    @SdkDeprecated
    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean custom) {
        this.isCustom = custom;
    }
}
