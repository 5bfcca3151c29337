/*
 * Carries the input of one member creation call. All fields start null, and the setters store the
 * given maps as they are, without copying.
 */
package kd.fi.bcm.business.dimension.api;

import java.io.Serializable;
import java.util.Map;

/**
 * 新增维度成员（API）传输对象：体系显示编码、维度、上级成员、来源实体、成员（编码->名称）及各成员的自定义属性（编码->列名->值）
 */
public class ApiMemberDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelShowNumber;
    private String dimNumber;
    private String parentMemberNumber;
    private String sourceEntityNum;
    /**
     * One entry per member to create, keyed by member number with the name as the value; entry
     * order is whatever the caller's map keeps.
     */
    private Map<String, String> members;
    /**
     * Keyed by the same member numbers as members; each value maps a column name to its text
     * value.
     */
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

    public String getParentMemberNumber() {
        return parentMemberNumber;
    }

    public void setParentMemberNumber(String parentMemberNumber) {
        this.parentMemberNumber = parentMemberNumber;
    }

    public String getSourceEntityNum() {
        return sourceEntityNum;
    }

    public void setSourceEntityNum(String sourceEntityNum) {
        this.sourceEntityNum = sourceEntityNum;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    public void setMembers(Map<String, String> members) {
        this.members = members;
    }

    public Map<String, Map<String, String>> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Map<String, String>> properties) {
        this.properties = properties;
    }
}
