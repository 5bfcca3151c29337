/*
 * Stand-in for the paging information of the micro-service beans of the platform's EPM base
 * module (kd.epm.epbs): page number, page size, total row count and whether this is the last page.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class Pager implements Serializable {

    private static final long serialVersionUID = 1L;

    private int page = 1;
    private int size;
    private int total;
    private boolean last;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** The page size of a request; 0 means no limit. */
    public void setPageSize(int pageSize) {
        this.size = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean getLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
