/*
 * Bundles the book, filter and area manager of a report and answers position questions over the
 * areas: which area or float base point holds a cell, and which extended-data column a sheet
 * column maps to. Lookups scan the area manager's collection in its iteration order and return the
 * first match, using inRange for containment and startCol to align the extend info's columns with
 * sheet columns.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * The model of a report: its book of sheets, its filter and its data areas.
 */
public class SpreadManager {

    /**
     * Column number that getExtFloatDimInfoIncludeOrg always reports, even when it is not a float
     * dimension.
     */
    private static final String ENTITY = "Entity";

    private Book book = new Book();
    private FilterView filter = new FilterView();
    private AreaManager areaManager = new AreaManager();

    public Book getBook() {
        return book;
    }

    public FilterView getFilter() {
        return filter;
    }

    /**
     * Null is allowed; toSpreadManager sets it when the text has no filter.
     */
    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public AreaManager getAreaManager() {
        return areaManager;
    }

    /**
     * The first area without extended data, or null when every area has some.
     */
    public PositionInfo getFirstUnExtendInfo() {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            if (p.getExtendInfo() == null) {
                return p;
            }
        }
        return null;
    }

    /**
     * The first float base point whose dynamic range holds the cell, or null when none does.
     */
    public BasePointInfo getBasePointInfo(int row, int col) {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            for (BasePointInfo b : p.getBasePoints()) {
                if (inRange(b.getDynaRange(), row, col)) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * The area of extended data that holds the cell, or null when none does.
     */
    public PositionInfo getInAreaExtPositionByXY(int row, int col) {
        for (PositionInfo p : areaManager.getPostionInfoSet()) {
            if (p.getExtendInfo() != null && inRange(p.getAreaRange(), row, col)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The field number of the extended-data column that holds the cell, or null when the cell is
     * in no such area or past its columns.
     */
    public String getExtHeadCol2(int row, int col) {
        PositionInfo p = getInAreaExtPositionByXY(row, col);
        if (p == null) {
            return null;
        }
        // The offset from the area's start column picks the field; with start column 1 and col 3
        // the index is 2, the third entry of cols.
        int index = col - startCol(p);
        List<String> cols = p.getExtendInfo().getCols();
        return index >= 0 && index < cols.size() ? cols.get(index) : null;
    }

    /**
     * The sheet columns of an extended-data area that hold a float dimension or the entity, mapped
     * to that dimension's number.
     */
    public Map<Integer, String> getExtFloatDimInfoIncludeOrg(PositionInfo posInfo) {
        Map<Integer, String> result = new LinkedHashMap<>(8);
        ExtendInfo ext = posInfo == null ? null : posInfo.getExtendInfo();
        if (ext == null) {
            return result;
        }
        int startCol = startCol(posInfo);
        List<String> cols = ext.getCols();
        for (int i = 0; i < cols.size(); i++) {
            String c = cols.get(i);
            if (ext.getFloatDimNums().contains(c) || ENTITY.equals(c)) {
                // The key is the sheet column; for cols Entity, Account, Amt with float dimension
                // Account and start column 1, the result maps 1 to Entity and 2 to Account.
                result.put(startCol + i, c);
            }
        }
        return result;
    }

    /** The sheet column where the area's data starts. */
    private static int startCol(PositionInfo p) {
        // Falls back to the part of the area range before the colon; only the column is used, the
        // row is ignored.
        String start = p.getStartPosition() != null ? p.getStartPosition() : p.getAreaRange().split(":")[0];
        return ExcelUtils.pos2Point(start).x;
    }

    private static boolean inRange(String range, int row, int col) {
        if (range == null || range.isEmpty()) {
            return false;
        }
        RangeModel r = new RangeModel(range);
        // Both ends are inclusive; RangeModel's Y is the row and X the column.
        return row >= r.getY_start() && row <= r.getY_end() && col >= r.getX_start() && col <= r.getX_end();
    }
}
