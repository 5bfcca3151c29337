/*
 * Serializable holder for one entry of a linkage mapping. It carries the entry id, template name,
 * group number, operator, linkage type, weight, and a member node for each linkage dimension.
 * getId and getPkId return the same field. The dimension map has no setter and is filled by
 * callers through the getter, keyed by dimension number.
 */
package kd.fi.bcm.business.adjust.newlink.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.LinkageTypeEnum;

/**
 * 联查匹配项（封装过）
 */
public class LinkageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private long pkId;

    private String templateName;

    private String groupNum;

    /**
     * Dimension number to the member chosen for that dimension. The mutable map itself is
     * returned, so callers write into it directly.
     */
    private final Map<String, IDNumberTreeNode> dimMemSelectRangeMap = new HashMap<>();

    private String operator;

    private LinkageTypeEnum linkageType;

    private int weight;


    public long getId() {
        return pkId;
    }

    public IDNumberTreeNode getDimensionVal(String dimNum) {
        return getDimMemSelectRangeMap().get(dimNum);
    }

    public Map<String, IDNumberTreeNode> getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    public String getOperator() {
        return operator;
    }

    public LinkageTypeEnum getLinkageType() {
        return linkageType;
    }

    public int getWeight() {
        return weight;
    }

    public String getGroupNum() {
        return groupNum;
    }

    public long getPkId() {
        return pkId;
    }


    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setLinkageType(LinkageTypeEnum linkageType) {
        this.linkageType = linkageType;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setGroupNum(String groupNum) {
        this.groupNum = groupNum;
    }

    public String getTemplateName() {
        // A template name that was never set, or set to null, reads as the empty string.
        return this.templateName == null ? "" : templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
