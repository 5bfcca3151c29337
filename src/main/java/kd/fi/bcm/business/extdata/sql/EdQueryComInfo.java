/*
 * Collects what an extension data query needs beyond the show number, group and data model passed
 * to EdComInfo: the columns to return, member and value filters, a custom filter, sorting, the
 * columns to total, the totals, and flags. The filter maps are final and keep insertion order, so
 * iterating them follows the order in which filters were added.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 拓展数据查询信息：查询的拓展列与维度列、维度成员过滤、拓展列过滤、排序、汇总
 */
public class EdQueryComInfo extends EdComInfo {
    private static final long serialVersionUID = 1L;

    /** 拓展列 */
    private String[] extselects;
    /** 维度列 */
    private String[] dimselects;
    /** 维度编码 -> 成员编码 */
    private final Map<String, String[]> dimFilter = new LinkedHashMap<>(16);
    /** 拓展列编码 -> 取值 */
    private final Map<String, String[]> filter = new LinkedHashMap<>(4);
    private QFilter customFilter;
    private EDSortInfo sortInfo;
    /** 需汇总的拓展列 */
    private Collection<String> sumcols;
    /** 汇总结果：拓展列 -> 合计 */
    private Map<String, BigDecimal> sumValue;
    /** 全为零时过滤掉的拓展列 */
    private List<String> filterZeroFields = new ArrayList<>();
    /**
     * All flags start false, so a query that needs totals must call setNeedSum(true).
     */
    private boolean needSum;
    private boolean queryOriData;
    private boolean showWholeRowZero;
    private boolean transDate;
    private boolean multiOrg;
    private boolean useForOrgSave;

    public EdQueryComInfo(String showNumber, String extGroup, String datamodel) {
        super(showNumber, extGroup, datamodel);
    }

    public String[] getExtselects() {
        return extselects;
    }

    public void setExtselects(String[] extselects) {
        this.extselects = extselects;
    }

    public String[] getDimselects() {
        return dimselects;
    }

    public void setDimselects(String[] dimselects) {
        this.dimselects = dimselects;
    }

    public Map<String, String[]> getDimFilter() {
        return dimFilter;
    }

    public void addDimFilter(String dimNumber, String... members) {
        // A second call for the same dimension replaces its members rather than adding to them;
        // the varargs array is stored as given.
        dimFilter.put(dimNumber, members);
    }

    public Map<String, String[]> getFilter() {
        return filter;
    }

    public void addFilter(String colNumber, String... values) {
        // The same rule holds for value filters: each column has one entry, and the last call
        // wins.
        filter.put(colNumber, values);
    }

    public QFilter getCustomFilter() {
        return customFilter;
    }

    public EDSortInfo getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(EDSortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Collection<String> getSumcols() {
        return sumcols;
    }

    public void setSumValue(Map<String, BigDecimal> sumValue) {
        this.sumValue = sumValue;
    }

    public List<String> getFilterZeroFields() {
        // Returns the live list, so adding to it changes this query; the setter replaces the list
        // as a whole.
        return filterZeroFields;
    }

    public void setFilterZeroFields(List<String> filterZeroFields) {
        this.filterZeroFields = filterZeroFields;
    }

    public boolean isNeedSum() {
        return needSum;
    }

    public void setNeedSum(boolean needSum) {
        this.needSum = needSum;
    }

    public boolean isQueryOriData() {
        return queryOriData;
    }

    public void setQueryOriData(boolean queryOriData) {
        this.queryOriData = queryOriData;
    }

    public boolean isShowWholeRowZero() {
        return showWholeRowZero;
    }

    public boolean isTransDate() {
        return transDate;
    }

    public boolean isMultiOrg() {
        return multiOrg;
    }

    public boolean isUseForOrgSave() {
        return useForOrgSave;
    }
}
