/*
 * Pairs the column list with the row list; saveReport writes each row's value for every head
 * column.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An intercompany sheet: its columns (head) and rows. */
public class IntrTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IntrField> head;
    private List<IntrRow> rows;

    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        // Null lists become empty ones, so a newly built table has both lists; setRows replaces
        // the row list with whatever it is given.
        this.head = head == null ? new ArrayList<>(0) : head;
        this.rows = rows == null ? new ArrayList<>(0) : rows;
    }

    public List<IntrField> getHead() {
        return head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }

    public void setRows(List<IntrRow> rows) {
        this.rows = rows;
    }
}
