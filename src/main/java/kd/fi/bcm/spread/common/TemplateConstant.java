/*
 * Shared string constants: the field names of template catalog records and the page-cache keys
 * that hold the catalog tree's state.
 */
package kd.fi.bcm.spread.common;

/**
 * Field names and page-cache keys of the template catalog tree.
 */
public class TemplateConstant {

    public static final String ID = "id";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    /** The parent field of a catalog. */
    public static final String PARENT = "parent";
    /** The parent key of a tree node. */
    public static final String PARENTID = "parentid";
    /** The parent id of a root catalog. */
    public static final String ROOT_ID = "0";
    public static final String FOCUSNODEID = "focusnodeid";
    public static final String HEADNODEID = "headnodeid";
    public static final String TREELIST = "treelist";
}
