/*
 * Node of a shareholding graph with links in both directions. addInvestee records the investee
 * under this node and this node among the investee's holders, so the graph can be walked down or
 * up. Identity rests on the number alone.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A company in the shareholding graph: the companies it invests in and the companies holding it.
 */
public class ShareNode {

    private final long id;
    private final String number;
    /** the company is a holder unit (a control organisation of some entity) */
    private boolean holder;
    /** the company is outside the group */
    private boolean out;
    /**
     * Insertion-ordered sets keep walk order stable and ignore a link added twice.
     */
    private final Set<ShareNode> invChildren = new LinkedHashSet<>();
    private final Set<ShareNode> holders = new LinkedHashSet<>();

    public ShareNode(long id, String number) {
        this.id = id;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setHolder(boolean holder) {
        this.holder = holder;
    }

    public boolean isOut() {
        return out;
    }

    public void setOut(boolean out) {
        this.out = out;
    }

    /**
     * Links an investee: it becomes a child of this node, and this node one of its holders.
     */
    public void addInvestee(ShareNode investee) {
        invChildren.add(investee);
        investee.holders.add(this);
    }

    public Set<ShareNode> getInvChildren() {
        return invChildren;
    }

    public Set<ShareNode> getHolders() {
        return holders;
    }

    /**
     * The node as a segment of a walk path.
     */
    public String packNode() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing use only number, so two nodes with different ids but the same
        // number count as one in the link sets.
        return o instanceof ShareNode && ((ShareNode) o).number.equals(number);
    }

    @Override
    public int hashCode() {
        return number.hashCode();
    }
}
