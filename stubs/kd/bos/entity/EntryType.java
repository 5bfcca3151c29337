/*
 * Stand-in for the platform's entry (child row) type: rows keyed by fentryid, linked to the parent
 * by fid, ordered by fseq.
 */
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
