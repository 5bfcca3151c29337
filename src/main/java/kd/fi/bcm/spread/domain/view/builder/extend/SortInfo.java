/*
 * Value holder for one sort; field and type come only from the constructor, priority only from its
 * setter.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

/**
 * One sort of extended data: the field sorted on, the direction or member order, and the
 * priority among several sorts (the lowest first).
 */
public class SortInfo {

    public enum SortType {
        ASC,
        DESC,
        /** By the member order of the dimension. */
        MEMB
    }

    private String sortField;
    private SortType sortType;
    /**
     * Starts at 0 unless set, so sorts built without setSortpriority tie at 0.
     */
    private int sortpriority;

    /**
     * Leaves field and type null.
     */
    public SortInfo() {
    }

    public SortInfo(String sortField, SortType sortType) {
        this.sortField = sortField;
        this.sortType = sortType;
    }

    public String getSortField() {
        return sortField;
    }

    public SortType getSortType() {
        return sortType;
    }

    public int getSortpriority() {
        return sortpriority;
    }

    public void setSortpriority(int sortpriority) {
        this.sortpriority = sortpriority;
    }
}
