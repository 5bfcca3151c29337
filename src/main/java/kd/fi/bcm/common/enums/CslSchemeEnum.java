/*
 * Each view carries the fields of its tree node: number, name, parent number, leaf flag, node
 * type, level and long number. The long number joins the ancestors' numbers with !, so a child's
 * long number is its parent's plus ! plus its own number, and its level is the parent's level plus
 * one.
 */
package kd.fi.bcm.common.enums;

/**
 * The organisation views (consolidation schemes) every model is given: the root and the default
 * views under it. A parent comes before its children.
 */
public enum CslSchemeEnum {

    /**
     * Root alone has no parent, is not a leaf and has node type 0; the two views below it are
     * leaves at level 2 with node type 1.
     */
    Root("root", "组织视图", null, false, "0", 1, "root"),
    Default("Default", "默认组织视图", "root", true, "1", 2, "root!Default"),
    DefaultRate("DefaultRateScheme", "默认汇率组织视图", "root", true, "1", 2, "root!DefaultRateScheme");

    private final String number;

    private final String name;

    private final String parent;

    private final boolean leaf;

    private final String nodetype;

    private final int level;

    private final String longnumber;

    CslSchemeEnum(String number, String name, String parent, boolean leaf, String nodetype, int level, String longnumber) {
        this.number = number;
        this.name = name;
        this.parent = parent;
        this.leaf = leaf;
        this.nodetype = nodetype;
        this.level = level;
        this.longnumber = longnumber;
    }

    public String getNumber() {
        return number;
    }

    /** The name in the default language; callers load it through its resource key. */
    public String getName() {
        return name;
    }

    /** The number of the parent view, or null for the root. */
    public String getParent() {
        return parent;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public boolean isIsenable() {
        // Every view is enabled; no field holds this value.
        return true;
    }

    public String getNodetype() {
        return nodetype;
    }

    public int getLevel() {
        return level;
    }

    public String getLongnumber() {
        return longnumber;
    }
}
