/*
 * Holds one member and its links inside a cached member tree. MemberReader.buildTree creates each
 * node from a query row, then fills it through the package-private setters (dimension id, copyfrom
 * id, currency, custom property values), hangs it under its parent with addChild, which clears the
 * parent's leaf flag, and ties a shared copy to its base with linkBase. After building, nodes are
 * shared through the cache, so the child lists and properties are the live objects every reader
 * sees and callers must not change them. NotFoundTreeNode is one instance, compared by identity,
 * with id 0, a null storage type and no parent.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A member of a dimension member tree of a model, as read by {@link MemberReader}: its id, number,
 * name, place in the tree, storage type and the other fields of its member entity (as properties).
 * A shared member (storage type SHARE) is a copy of a base member (copyfrom) placed under another
 * parent; the base member lists its copies as share nodes.
 */
public class IDNumberTreeNode {

    /** Returned by the lookups of {@link MemberReader} when no member matches. */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "not found", "", 0, 0, "", null, true, null, 0L, "");

    /** getAllChildren(type): every descendant. */
    private static final int ALL_DESCENDANTS = 1;
    /** getAllChildren(type): the leaf descendants (0 and 2). */
    private static final int LEAF_DESCENDANTS = 2;

    private final Long id;
    private final String number;
    private final String name;
    private final int level;
    private final int dSeq;
    private final String longNumber;
    private final String aggOprt;
    /**
     * Not final: addChild sets it to false as soon as a child is attached, whatever the row said.
     */
    private boolean leaf;
    private final StorageTypeEnum storageType;
    private final Long modelId;
    private final String dimNumber;

    private Long dimId = 0L;
    private Long copyfromId = 0L;
    private String currency;
    private IDNumberTreeNode parent;
    private IDNumberTreeNode baseNode;
    private final List<IDNumberTreeNode> children = new ArrayList<>();
    private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
    /**
     * A HashMap, so a property read with a null value is stored and reads back as null, the same
     * as a missing one.
     */
    private final Map<String, Object> properties = new HashMap<>();
    /** Custom property field (f + column suffix) to the number of the chosen property value. */
    private final Map<String, String> customPropVals = new HashMap<>();

    public IDNumberTreeNode(Long id, String number, String name, int level, int dSeq, String longNumber, String aggOprt,
                            boolean leaf, StorageTypeEnum storageType, Long modelId, String dimNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.level = level;
        this.dSeq = dSeq;
        this.longNumber = longNumber;
        this.aggOprt = aggOprt;
        this.leaf = leaf;
        this.storageType = storageType;
        this.modelId = modelId;
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public int getdSeq() {
        return dSeq;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public boolean isShare() {
        return storageType == StorageTypeEnum.SHARE;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    /** The id of the base member of a shared member, else 0. */
    public Long getCopyfromId() {
        return copyfromId;
    }

    /** The number of the entity's currency (entity members only). */
    public String getCurrency() {
        return currency;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    /** The shared copies of this member; for a shared member, those of its base member. */
    public List<IDNumberTreeNode> getShareNodes() {
        // A shared node has no list of its own and reads its base's, which includes the shared
        // node itself once linkBase has run.
        return getBaseTreeNode().shareNodes;
    }

    /** The base member of a shared member, else this member. */
    public IDNumberTreeNode getBaseTreeNode() {
        // A shared copy whose base was not found in the tree keeps a null baseNode and so counts
        // as its own base.
        return baseNode == null ? this : baseNode;
    }

    /** The value of a property read with the member (null when it has none), as the type the caller takes it as. */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key) {
        return (T) properties.get(key);
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    /** The number of the value this member has for a custom property (its field f + suffix). */
    public String getCustomPropVal(String prop) {
        return customPropVals.get(prop);
    }

    /** parent number + "_" + number: how a member stands in related (per-parent) processes. */
    public String getParent_SonNumber() {
        // Parent P1 and number C2 give "P1_C2"; a node without a parent gives just its number.
        return parent == null ? number : parent.getNumber() + "_" + number;
    }

    /** The number under which the member is searched as a virtual (parent_son) entity. */
    public String getVirtualEntityForSearch() {
        return getParent_SonNumber();
    }

    /** The year of a year member, read from its number (FY2023 gives 2023). */
    public int getYear() {
        // Drops every non-digit: "FY2023" leaves "2023", which parses to 2023; a number with no
        // digits gives 0.
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The last day of a period member as MMdd, from its end month and day. */
    public int getPeriodLastDay() {
        // expmonth 12 and expday 31 give 12 * 100 + 31 = 1231; a missing month or day counts as 0.
        return toInt(properties.get("expmonth")) * 100 + toInt(properties.get("expday"));
    }

    private static int toInt(Object value) {
        // Numbers convert directly; text is trimmed and parsed, null or blank gives 0, and
        // non-numeric text makes parseInt throw NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }

    public Set<Long> getChildrenIds() {
        // LinkedHashSet keeps the children's order.
        Set<Long> ids = new LinkedHashSet<>();
        children.forEach(c -> ids.add(c.getId()));
        return ids;
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new LinkedHashSet<>();
        getAllChildren().forEach(c -> ids.add(c.getId()));
        return ids;
    }

    /** Every descendant, depth first in tree order. */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(ALL_DESCENDANTS);
    }

    /**
     * The descendants, depth first in tree order: the leaf ones for 0 and 2, every one for the
     * other values.
     */
    public List<IDNumberTreeNode> getAllChildren(int type) {
        boolean onlyLeaf = type == 0 || type == LEAF_DESCENDANTS;
        List<IDNumberTreeNode> result = new ArrayList<>();
        Deque<IDNumberTreeNode> stack = new ArrayDeque<>();
        // Children are pushed last-first so the first child pops first, giving pre-order: A with
        // children B (child C) and D yields B, C, D.
        for (int i = children.size() - 1; i >= 0; i--) {
            stack.push(children.get(i));
        }
        while (!stack.isEmpty()) {
            IDNumberTreeNode node = stack.pop();
            // The leaf filter only decides what is added; children of a skipped inner node are
            // still pushed and visited.
            if (!onlyLeaf || node.isLeaf()) {
                result.add(node);
            }
            for (int i = node.children.size() - 1; i >= 0; i--) {
                stack.push(node.children.get(i));
            }
        }
        return result;
    }

    /** The direct children with their parent_son numbers. */
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
        PairList<Long, String> pairs = new PairList<>();
        // Each pair holds the child id and this node's number joined to the child's by "_".
        children.forEach(c -> pairs.addPair(c.getId(), c.getParent_SonNumber()));
        return pairs;
    }

    // ---- filled by MemberReader while the tree is built ----

    void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    void setCopyfromId(Long copyfromId) {
        // Null is stored as 0, so together with the 0 default getCopyfromId never returns null.
        this.copyfromId = copyfromId == null ? 0L : copyfromId;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    void setCustomPropVal(String prop, String valueNumber) {
        customPropVals.put(prop, valueNumber);
    }

    void addChild(IDNumberTreeNode child) {
        // Sets the child's parent before adding it; the child is not removed from any earlier
        // parent's list.
        child.parent = this;
        children.add(child);
        leaf = false;
    }

    void linkBase(IDNumberTreeNode base) {
        // Appends this node to the base's share list; each call appends again, so it is made once
        // per shared node.
        this.baseNode = base;
        base.shareNodes.add(this);
    }

    List<IDNumberTreeNode> childrenView() {
        // A read-only view over the live list, so later addChild calls show through it.
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        // Prints as number(id), e.g. "C2(42)".
        return number + "(" + id + ")";
    }
}
