/*
 * Collects the cell filter conditions of one mapping in insertion order; getCellInfo returns the
 * list itself, so changes made through it show here.
 */
package kd.fi.bcm.business.integration.di.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter conditions that one dimension mapping puts on the source data.
 */
public class DimMappingFilter {

    private final List<CellFilterInfo> cellInfo = new ArrayList<>(8);

    public void addCellInfo(CellFilterInfo info) {
        cellInfo.add(info);
    }

    public List<CellFilterInfo> getCellInfo() {
        return cellInfo;
    }

    public boolean isEmpty() {
        return cellInfo.isEmpty();
    }
}
