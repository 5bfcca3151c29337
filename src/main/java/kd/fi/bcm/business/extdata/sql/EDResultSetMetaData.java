package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * EDResultSetMetaData is a metaData class of column
 */
public class EDResultSetMetaData implements Serializable {

    /** The col meta datas. */
    private List<EDColumn> colMetaDatas;

    /** The column metadata snapshot. */
    private Map<String, Integer> snapshot;

    /**
     * Constructor for EDResultSetMetaData.
     */
    public EDResultSetMetaData() {
        colMetaDatas = new ArrayList<EDColumn>();
        snapshot = new HashMap<String, Integer>();
    }

    /**
     * add EDColumn to resultSet colMetas
     * 
     * @param colName
     * @return boolean
     */
    public boolean addColumnMeta(String colName) {
        // The index is the list size before the add, so the map and the EDColumn get the same
        // position. A repeated name adds a second column, and the map then points at the later
        // index.
        snapshot.put(colName, colMetaDatas.size());
        return colMetaDatas.add(new EDColumn(colName, colMetaDatas.size()));
    }

    /**
     * get index by colName
     * 
     * @param colName
     * @return index, -1 表示没有
     */
    public int getColIndex(String colName) {
        // Unknown names give -1, which EDRow.getValue turns into null.
        return snapshot.getOrDefault(colName, -1);
    }

    /**
     * return colmetaDatas num
     * 
     * @return column metadata data
     */
    public int getColumCount() {
        return this.colMetaDatas.size();
    }

    /**
     * @return the colMetaDatas
     */
    public List<EDColumn> getColMetaDatas() {
        return colMetaDatas;
    }

    private static final long serialVersionUID = -3768057424320434481L;
}
