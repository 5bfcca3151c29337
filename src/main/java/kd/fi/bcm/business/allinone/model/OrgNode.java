/*
 * Describes one org in a merge run as a node that OrgBuilder fills and expands. Each node keeps
 * its parent's number and currency, its own currency, its merge type and two skip flags. The child
 * arrays are built from the children by filtering on those flags. toString turns the node and its
 * children into JSON text, which is how a node is handed to the merge service.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

/**
 * 合并执行的组织节点：组织本身、本位币(EC)、折算币(PC，上级组织的币种)、合并方式，以及展开的下级节点。
 * 组织与上级的关系成员编码为 "上级编码_组织编码"。
 */
public class OrgNode {

    private long id;
    private String number;
    private String parent;
    private int level;
    private boolean leaf;
    private String EC;
    private String PC;
    /**
     * Stays SIRpt for leaves and for parents whose data source matches no enum value.
     */
    private MergeDataSourceEnum mergeType = MergeDataSourceEnum.SIRpt;
    /** 在上级的合并结构中不参与合并 */
    private boolean skipMerge;
    /** 汇总运算方式为跳过 */
    private boolean skipAggOprt;
    private List<OrgNode> children = new ArrayList<>(10);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 上级组织编码
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getEC() {
        return EC;
    }

    public void setEC(String EC) {
        this.EC = EC;
    }

    public String getPC() {
        return PC;
    }

    public void setPC(String PC) {
        this.PC = PC;
    }

    /**
     * 合并到上级时所用币种：有折算币时为折算币，否则为本位币
     */
    public String getCslCurrency() {
        // PC is set only for nodes with a parent, so a top node uses its EC.
        return PC != null ? PC : EC;
    }

    public MergeDataSourceEnum getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeDataSourceEnum mergeType) {
        this.mergeType = mergeType;
    }

    public boolean isSkipMerge() {
        return skipMerge;
    }

    public void setSkipMerge(boolean skipMerge) {
        this.skipMerge = skipMerge;
    }

    public void setSkipAggOprt(boolean skipAggOprt) {
        this.skipAggOprt = skipAggOprt;
    }

    public List<OrgNode> getChildren() {
        return children;
    }

    public void setChildren(List<OrgNode> children) {
        this.children = children;
    }

    public String getRelaWithParent() {
        // Example: parent P1 and number O2 give P1_O2; with no parent set, the text starts with
        // null.
        return parent + "_" + number;
    }

    public String[] getChildrenRelaWithParent() {
        // Includes every child, skipped or not.
        return children.stream().map(OrgNode::getRelaWithParent).toArray(String[]::new);
    }

    /**
     * 参与合并且不跳过汇总的下级组织编码
     */
    public String[] getNoSkipAggOprtChildrenNums() {
        // A child is left out if it is skipped either in the parent's structure or by its
        // aggregation operator.
        return children.stream().filter(OrgNode::isAggregated).map(OrgNode::getNumber).toArray(String[]::new);
    }

    public String[] getNoSkipAggOprtChildrenRelaWithParent() {
        return children.stream().filter(OrgNode::isAggregated).map(OrgNode::getRelaWithParent).toArray(String[]::new);
    }

    /**
     * 参与合并的下级组织：(组织id, 关系成员编码)
     */
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        PairList<Long, String> pairs = new PairList<>();
        for (OrgNode child : children) {
            // Only the structure flag filters here, so children that skip aggregation still take
            // part.
            if (!child.isSkipMerge()) {
                pairs.addPair(child.getId(), child.getRelaWithParent());
            }
        }
        return pairs;
    }

    private boolean isAggregated() {
        return !skipMerge && !skipAggOprt;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
