/*
 * Holds the raw result of one multidimensional query: the OLAP data reader, the connection it came
 * from, and the query info whose dimension and measure lists name the columns. Readers such as
 * MDResultSetReader take it through populate and later close it, which closes the reader and then
 * the connection. Options set on it (include null, lazy filters, the data checker) travel with the
 * result to whoever reads the rows.
 */
package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;

/**
 * 一次多维查询的原始结果：数据读取器（每行先度量、后维度）、查询信息与取数选项。
 * 列元数据按结果行的存放顺序给出：先维度，后度量。
 */
public class CellSetResultSet implements AutoCloseable {

    private final String modelNum;
    private final OlapDataReader olapDataReader;
    private final SelectCommandInfo queryInfo;
    private final OlapConnection connection;
    private boolean includeNull;
    private boolean onlyNumber;
    /**
     * Maps a column name to the filters applied after the rows are fetched; it is never null,
     * because the setter turns null into an empty map.
     */
    private Map<String, Set<ISqlLazyFilter>> lazyFilters = new HashMap<>(4);
    /**
     * One checker per result, shared by reference through getDataChecker, so setting a flag on the
     * returned checker affects this result.
     */
    private final DataChecker dataChecker = new DataChecker();

    public CellSetResultSet(String modelNum, OlapDataReader olapDataReader, SelectCommandInfo queryInfo, OlapConnection connection) {
        this.modelNum = modelNum;
        this.olapDataReader = olapDataReader;
        this.queryInfo = queryInfo;
        this.connection = connection;
    }

    public String getModelNum() {
        return modelNum;
    }

    public OlapDataReader getOlapDataReader() {
        return olapDataReader;
    }

    /**
     * Dimensions first, then measures, e.g. dimensions [D1, D2] and measures [M] give [D1, D2, M];
     * a new list on every call.
     */
    public List<String> getMetaData() {
        List<String> cols = new ArrayList<>(queryInfo.getDimensions());
        cols.addAll(queryInfo.getMeasures());
        return cols;
    }

    /**
     * The first measure only, or null when the query has none.
     */
    public String getMeasure() {
        List<String> measures = queryInfo.getMeasures();
        return measures.isEmpty() ? null : measures.get(0);
    }

    public List<String> getMeasures() {
        return new ArrayList<>(queryInfo.getMeasures());
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isOnlyNumber() {
        return onlyNumber;
    }

    /**
     * Returns the live map, so callers can add filters in place.
     */
    public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
        return lazyFilters;
    }

    public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
        this.lazyFilters = lazyFilters == null ? new HashMap<>(4) : lazyFilters;
    }

    public DataChecker getDataChecker() {
        return dataChecker;
    }

    /**
     * 关闭读取器与连接
     */
    @Override
    public void close() {
        // The reader is closed before the connection it reads from; either may be null.
        if (olapDataReader != null) {
            olapDataReader.close();
        }
        if (connection != null) {
            connection.Close();
        }
    }

    /**
     * 行数据的校验选项
     */
    public static class DataChecker {
        private boolean checkPar_Son;

        public boolean isCheckPar_Son() {
            return checkPar_Son;
        }

        public void setCheckPar_Son(boolean checkPar_Son) {
            this.checkPar_Son = checkPar_Son;
        }
    }
}
