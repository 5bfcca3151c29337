/*
 * Stand-in for the platform's entry (child row) type: rows keyed by fentryid, linked to the parent
 * by fid (or the columns that the schema names), ordered by fseq.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    private String parentColumn = "fid";

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    /** The column that holds the id of the object or row that a row belongs to. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
