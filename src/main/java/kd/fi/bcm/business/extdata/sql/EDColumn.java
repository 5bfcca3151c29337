/*
 * Describes one column of an extension data result by name and index, both fixed at construction,
 * together with a value read through getValue.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;

/**
 * 拓展数据结果集的列：列名与序号
 */
public class EDColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mdName;
    private final int colIndex;
    private Object value;

    public EDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }

    public Object getValue() {
        return value;
    }
}
