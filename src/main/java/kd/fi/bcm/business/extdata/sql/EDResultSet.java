package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.fi.bcm.business.extdata.ExtDataQueryFactory;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.IExtQueryService;
import kd.fi.bcm.business.extdata.sql.exception.EDQueryException;

/**
 * EDResultSet is a result set class of extended data rows.
 */
public class EDResultSet implements Serializable, IEDResultSet {

    /** The cursor position. */
    private int cursorPos;

    /** The num rows. */
    private int numRows;

    /** The rows. */
    private EDRow[] rows;

    /** The metadata. */
    private EDResultSetMetaData metaData;

    private static final long serialVersionUID = 5841786118578950209L;

    /**
     * Constructor for EDResultSet.
     */
    public EDResultSet() {
        // The cursor is 1-based. 0 is before the first row, 1..numRows point at rows[cursorPos -
        // 1], and numRows + 1 is after the last row.
        cursorPos = 0;
        numRows = 0;
    }

    @Override
    public boolean next() {
        // Positions outside 0..numRows + 1 are rejected. At numRows + 1, next() keeps returning
        // false without moving.
        if (cursorPos >= 0 && cursorPos <= numRows + 1) {
            return internalNext();
        }
        throw new EDQueryException("Invalid Cursor position");
    }

    /**
     * return true if row data is next else false
     * 
     * @return boolean
     */
    private boolean internalNext() {
        // With 3 rows, calls from position 0 return true three times (moving to 1, 2, 3), then
        // false while moving to 4, then false while staying at 4.
        boolean flag = false;
        if (cursorPos < numRows) {
            cursorPos++;
            flag = true;
        } else if (cursorPos == numRows) {
            cursorPos++;
            flag = false;
        }
        return flag;
    }

    @Override
    public void beforeFirst() {
        cursorPos = 0;
    }

    /**
     * get the number of rows in resultSet
     * 
     * @return rows num
     */
    @Override
    public int getFetchSize() {
        // This counts the array, not numRows. After close() it is 0 while numRows keeps its value.
        return rows == null ? 0 : rows.length;
    }

    /**
     * check cursor pos is Valid or not
     */
    protected void checkCursor() {
        // Rejects reads before the first next() or after next() has returned false. Both checks
        // apply only when numRows > 0.
        if ((!isAfterLast()) && (!isBeforeFirst())) {
            return;
        }
        throw new EDQueryException("Invalid cursor position");
    }

    /**
     * check cursor at the after last row
     * 
     * @return boolean
     */
    private boolean isAfterLast() {
        return (cursorPos == numRows + 1 && numRows > 0);
    }

    /**
     * return true if current pos is at before first row
     * 
     * @return boolean
     */
    private boolean isBeforeFirst() {
        return (cursorPos == 0 && numRows > 0);
    }

    /**
     * get String value by colName
     * 
     * @param colName
     * @return String value
     */
    @Override
    public String getString(String colName) {
        checkCursor();
        EDRow row = getRow();
        return row.getString(colName);
    }

    /**
     * get Date value by colName
     * 
     * @param colName
     * @return Date value
     */
    @Override
    public Date getDate(String colName) {
        checkCursor();
        return getRow().getDate(colName);
    }

    /**
     * get BigDecimal value by colName
     * 
     * @param colName
     * @return BigDecimal value
     */
    @Override
    public BigDecimal getBigDecimal(String colName) {
        checkCursor();
        return getRow().getBigDecimal(colName);
    }

    /**
     * @param colName
     * @return Object value
     */
    @Override
    public Object getOriginalValue(String colName) {
        checkCursor();
        return getRow().getOriginalValue(colName);
    }

    /**
     * get Current row of data
     * 
     * @return EDRow
     */
    @Override
    public EDRow getRow() {
        // Valid only for cursorPos 1..numRows. The typed getters call checkCursor() first; this
        // method does not.
        return rows[cursorPos - 1];
    }

    /**
     * get rows
     * 
     * @return rows
     */
    public EDRow[] getRows() {
        return this.rows;
    }

    /**
     * set rows
     * 
     * @param rows
     */
    public void setRows(EDRow[] rows) {
        this.rows = rows;
    }

    @Override
    public void close() {
        this.rows = null;
    }

    @Override
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    @Override
    public boolean isEmpty() {
        return rows == null || rows.length == 0;
    }

    @Override
    public void populate(EdQueryComInfo edQueryComInfo) {
        // The metadata is built first because the service receives it to lay out each row.
        setMetaData(edQueryComInfo);
        // 设置值
        IExtQueryService extDataQueryService = ExtDataQueryFactory.getQueryService(edQueryComInfo);
        rows = extDataQueryService.populate(metaData, edQueryComInfo);
        // numRows is set only here and in the other populate(), and it bounds next(). The service
        // result must be non-null.
        numRows = rows.length;
    }

    /**
     * @param dynamicObjects
     * @param edCommandInfo
     */
    public void populate(List<Row> dynamicObjects, EdQueryComInfo edCommandInfo) {
        setMetaData(edCommandInfo);
        ExtDataQueryService extDataQueryService = new ExtDataQueryService();
        // The service needs the metadata before fillRows() builds the rows.
        extDataQueryService.setMetaData(metaData);
        rows = extDataQueryService.fillRows(dynamicObjects, edCommandInfo);
        numRows = rows.length;
    }

    /**
     * iterator row and handler data
     * 
     * @param consumer
     */
    public void iteratorRows(Consumer<EDRow> consumer) {
        // Starts from the first row whatever the current position, and leaves the cursor before
        // the first row afterwards. A caller's position is not kept.
        beforeFirst();
        while (next()) {
            consumer.accept(getRow());
        }
        beforeFirst();
    }

    protected void setMetaData(EdQueryComInfo edQueryComInfo) {
        metaData = new EDResultSetMetaData();
        String[] dimselects = edQueryComInfo.getDimselects();// 维度列字段
        String[] extselects = edQueryComInfo.getExtselects();// 拓展列字段
        // Dimension columns are indexed first, then extension columns: dims [a, b] and ext [c]
        // give a=0, b=1, c=2. Both arrays must be non-null.
        Arrays.stream(dimselects).forEach(colName -> metaData.addColumnMeta(colName));
        Arrays.stream(extselects).forEach(colName -> metaData.addColumnMeta(colName));
    }
}
