/*
 * Carries the input for updating a dimension member as plain mutable state: a model identifier, a
 * dimension number, per-key localized names and nested extended property values. Nothing is
 * validated or copied here, so callers fill it through the setters and readers get back exactly
 * what was stored.
 */
package kd.fi.bcm.business.dimension.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 修改成员类
 *
 */
public class ApiMemberUpdateDTO {
    //模型显示ID
    private String modelShowNumber;
    /**
     * Has no default, so it stays null until setDimNumber is called.
     */
    private String dimNumber;
    //各语言对应的全名
    private Map<String, LocaleString> memberNames;
    //扩展属性值
    private Map<String, Map<String, String>> properties;

    public String getModelShowNumber() {
        return modelShowNumber;
    }

    public void setModelShowNumber(String modelShowNumber) {
        this.modelShowNumber = modelShowNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    /**
     * Returns the same two-level map instance that was set, not a copy, so changes made through it
     * are seen by every holder; null if never set.
     */
    public Map<String, Map<String, String>> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Map<String, String>> properties) {
        this.properties = properties;
    }

    /**
     * Returns the stored map reference itself, so a caller editing it changes this object's names
     * too.
     */
    public Map<String, LocaleString> getMemberNames() {
        return memberNames;
    }

    public void setMemberNames(Map<String, LocaleString> memberNames) {
        this.memberNames = memberNames;
    }
}
