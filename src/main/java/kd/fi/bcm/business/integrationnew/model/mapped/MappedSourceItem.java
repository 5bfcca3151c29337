/*
 * Holds one source entry of a mapping condition and lets the entries of one condition be joined
 * into a single item. Each item starts as the only member of its own scope list. mergeSourceItem
 * pulls in another item's members and re-sorts them by seq. Callers such as AbstractOutput's
 * single-map loader keep the first item of a condition as its representative and set the target
 * number on it.
 */
package kd.fi.bcm.business.integrationnew.model.mapped;

import java.util.ArrayList;
import java.util.List;

/**
 * The source condition of a mapping row for one source dimension. The scope (MapScopeEnum index)
 * says how the member numbers are compared: a range or an include list keeps all its members in
 * getScopeSourceItems, in entry order.
 */
public class MappedSourceItem extends MappedMembItem {

    private final int seq;
    private final int scope;
    /**
     * Stays 0 when the constructor without a priority is used.
     */
    private int priority;
    /**
     * The source value is carried on to the target dimension of its single-dimension mapping.
     */
    private final boolean followValue;
    private final boolean text;
    /**
     * Not set by either constructor; the single-map loader sets it only on a condition's first
     * item, and a value of "*" makes the lookup return the source member unchanged.
     */
    private String tarNumber;
    private final List<MappedSourceItem> scopeSourceItems = new ArrayList<>(2);

    public MappedSourceItem(long id, String number, MappedDimItem mappedDim, int seq, int scope, boolean followValue,
            boolean text) {
        super(id, number, mappedDim);
        this.seq = seq;
        this.scope = scope;
        this.followValue = followValue;
        this.text = text;
        // Every item counts as a member of its own condition, so a one-entry condition needs no
        // merge.
        scopeSourceItems.add(this);
    }

    public MappedSourceItem(long id, String number, MappedDimItem mappedDim, int seq, int scope, int priority,
            boolean followValue, boolean text) {
        this(id, number, mappedDim, seq, scope, followValue, text);
        this.priority = priority;
    }

    public int getSeq() {
        return seq;
    }

    public Integer getScope() {
        return scope;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isFollowValue() {
        return followValue;
    }

    public boolean isText() {
        return text;
    }

    public String getTarNumber() {
        return tarNumber;
    }

    public void setTarNumber(String tarNumber) {
        this.tarNumber = tarNumber;
    }

    /**
     * The members of a range or include condition, this item first, in seq order.
     */
    public List<MappedSourceItem> getScopeSourceItems() {
        return scopeSourceItems;
    }

    /**
     * Adds the other entry of the same condition (e.g. the upper bound of a range).
     */
    public void mergeSourceItem(MappedSourceItem other) {
        if (other == null || other == this) {
            return;
        }
        // The other item's whole list is taken, so the members it has already merged come along
        // with it.
        scopeSourceItems.addAll(other.scopeSourceItems);
        // Sorting after every merge keeps seq order whatever order the entries arrive in; merging
        // an item with seq 1 into one with seq 2 gives [1, 2].
        scopeSourceItems.sort((a, b) -> Integer.compare(a.seq, b.seq));
    }
}
