/*
 * An immutable pair of a column name (dimension or measure number) and its position in a
 * multidimensional result set; serializable so it can travel with the result set.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;

/**
 * 多维结果集的一列：列名（维度或度量编码）与列序号
 */
public class MDColumn implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mdName;
    private final int colIndex;

    public MDColumn(String mdName, int colIndex) {
        this.mdName = mdName;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return mdName;
    }

    public int getColIndex() {
        return colIndex;
    }
}
