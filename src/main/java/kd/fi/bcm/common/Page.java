/*
 * Carries one page of a paged query: the requested page number and size, the total hit count and
 * the records of the page; it is serializable.
 */
package kd.fi.bcm.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged result: the page number and size asked for, the total number of records
 * found, and the records of the page.
 *
 * @param <T> the kind of record
 */
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer page;
    private final Integer pageSize;
    private final long total;
    /**
     * Starts as an empty list, so getRecords never returns null, before or after setRecords.
     */
    private List<T> records = new ArrayList<>();

    /**
     * No checks are made: page and pageSize may be null, and total is never compared with the
     * records held.
     */
    public Page(Integer page, Integer pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }

    /** The records of the page; null leaves the page empty. */
    public void setRecords(List<T> records) {
        // A given list is stored as is, not copied, so later changes by the caller show in the
        // page.
        this.records = records == null ? new ArrayList<>() : records;
    }
}
