/*
 * Cursor over extension data rows read by column name. Its close() is narrowed to declare no
 * checked exception, so try-with-resources on it needs no catch.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 拓展数据结果集
 */
public interface IEDResultSet extends AutoCloseable {

    boolean next();

    void beforeFirst();

    int getFetchSize();

    String getString(String colName);

    Date getDate(String colName);

    BigDecimal getBigDecimal(String colName);

    Object getOriginalValue(String colName);

    EDRow getRow();

    @Override
    void close();

    EDResultSetMetaData getMetaData();

    boolean isEmpty();

    void populate(EdQueryComInfo edQueryComInfo);
}
