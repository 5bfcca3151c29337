/*
 * Holds the page-level property and the row and column calculation lines used while one region
 * adjustment formula is computed. Lines are registered whole or with compute-if-absent, keyed by
 * string. searchCalcLine hands the page, row and column objects together to a three-argument
 * consumer.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.bcm.business.adjust.formula.model.ICalcLine;
import kd.fi.bcm.business.invest.api.validator.NotNull;
import kd.fi.bcm.business.invest.model.Consumer3;

/* 描述：专门用于存储区域调整单需要使用的行公式和列公式，该对象会存在一个调整公式计算过程中 */
public class AreaCalcLinePool<P, R extends ICalcLine, C extends ICalcLine> {
    private P pageProp;
    private Map<String, C> colProps = new HashMap<>(16);
    private Map<String, R> rowProps = new HashMap<>(16);

    public void setPageProp(@NotNull P pageProp) {
        this.pageProp = pageProp;
    }

    public void setColProps(@NotNull Map<String, C> colProps) {
        // Replaces the map reference, so later computeColPropIfAbsent calls write into the
        // caller's map.
        this.colProps = colProps;
    }

    public void computeColPropIfAbsent(String colKey, Function<String, C> mappingFunction){
        colProps.computeIfAbsent(colKey, mappingFunction);
    }

    public void setRowProps(@NotNull Map<String, R> rowProps) {
        this.rowProps = rowProps;
    }

    public void computeRowPropIfAbsent(String rowKey, Function<String, R> mappingFunction){
        rowProps.computeIfAbsent(rowKey, mappingFunction);
    }

    public void searchCalcLine(String rowKey, String colKey, Consumer3<P, R, C> consumer3) {
        // An unknown row or column key passes null to the consumer. pageProp is null if it was
        // never set.
        consumer3.accept(this.pageProp, this.rowProps.get(rowKey), this.colProps.get(colKey));
    }
}
