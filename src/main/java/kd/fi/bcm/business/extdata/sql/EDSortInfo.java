/*
 * Carries the sort settings of an extension data query: the ordered sort fields, a display pattern
 * for each sort field, a scheme id, and a field and count for keeping only the first rows. It only
 * holds values. The showType map is final and handed out live, so callers fill it through the
 * getter.
 */
package kd.fi.bcm.business.extdata.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;

/**
 * 拓展数据查询的排序信息：排序字段、成员显示方式、取前 N 行
 */
public class EDSortInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<SortInfo> sortInfos = new ArrayList<>(4);
    /** 排序字段 -> 成员显示方式 */
    private final Map<String, PositionInfo.FloatMemDisplayPattern> showType = new HashMap<>(4);
    private long cslschemeId;
    private String topField;
    private int topCount;

    public List<SortInfo> getSortInfos() {
        return sortInfos;
    }

    public void setSortInfos(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public Map<String, PositionInfo.FloatMemDisplayPattern> getShowType() {
        return showType;
    }

    public long getCslschemeId() {
        return cslschemeId;
    }

    public String getTopField() {
        return topField;
    }

    public int getTopCount() {
        return topCount;
    }
}
