package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.bcm.business.sql.util.TypeConversionUtils;

/**
 *
 * EDRow is a row class of resultSet
 */
public class EDRow implements Serializable {

    /** The metadata. */
    protected EDResultSetMetaData metaData;

    /** The values. */
    protected List<Object> values;

    /** The pk id. */
    protected long pkId;

    /** The spk id. */
    protected String spkId;

    private static final long serialVersionUID = 3678543325677160551L;

    /**
     * Constructor for EDRow.
     *
     * @param metaData the meta data
     */
    public EDRow(EDResultSetMetaData metaData) {
        this.metaData = metaData;
        // Values are positional: the n-th addValue() call fills the column with index n in
        // metaData. They must therefore be added in column order.
        values = new ArrayList<Object>(metaData.getColumCount());
    }

    /**
     * add col value to rows
     * 
     * @param val
     * @return boolean
     */
    public boolean addValue(Object val) {
        return values.add(val);
    }

    /**
     * get String value by colName
     * 
     * @param colName
     * @return String
     */
    public String getString(String colName) {
        // An unknown column name reads as null before conversion rather than throwing.
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToString(obj);
    }

    /**
     * get Date value by colName
     * 
     * @param colName
     * @return Date
     */
    public Date getDate(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToDate(obj);
    }

    /**
     * get BigDecimal value by colName
     * 
     * @param colName
     * @return BigDecimal
     */
    public BigDecimal getBigDecimal(String colName) {
        Object obj = getValue(metaData.getColIndex(colName));
        return TypeConversionUtils.objToBigDecimal(obj);
    }

    /**
     * get Object value by colName
     * 
     * @param colName
     * @return Object
     */
    public Object getOriginalValue(String colName) {
        return getValue(metaData.getColIndex(colName));
    }

    /**
     * get value by index
     * 
     * @param index
     * @return object
     */
    public Object getValue(int index) {
        // A negative index, as returned for unknown column names, reads as null. An index at or
        // beyond the number of added values throws from List.get.
        if (index < 0) {
            return null;
        }
        return values.get(index);
    }

    /**
     * get pkId
     * 
     * @return long
     */
    public long getPkId() {
        return pkId;
    }

    /**
     * set pkId
     * 
     * @param pkId
     */
    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    /**
     * 
     * get spkid
     * 
     * @return String
     */
    public String getSpkId() {
        return spkId;
    }

    public void setSpkId(String spkId) {
        this.spkId = spkId;
    }

    /**
     * get values
     * 
     * @return List<Object>
     */
    public List<Object> getValues() {
        return values;
    }

    /**
     * get EDResultSetMetaData
     * 
     * @return EDResultSetMetaData
     */
    public EDResultSetMetaData getMetaData() {
        return metaData;
    }
}
