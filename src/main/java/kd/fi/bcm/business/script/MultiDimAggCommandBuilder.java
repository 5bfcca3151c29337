/*
 * Sums OLAP cells from source members into a target member along one or more dimensions at once,
 * and saves the totals. Callers obtain an AggAxis or a FilterBuilder, fill it and call its
 * endBuilt, which registers it with the outer builder. They then call postCommand, which queries
 * the filtered source cells once, maps each to its target cell and adds up the cells that land on
 * the same target.
 */
package kd.fi.bcm.business.script;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;

/**
 * 多维汇总命令：每个汇总轴在一个维度上把右边的成员相加写到左边的成员，各轴同时作用。
 * 例如轴1 Entity: P = A + B，轴2 Process: SRPT = Rpt，则 P/SRPT = A/Rpt + B/Rpt（在过滤范围内按其余维度逐格相加）。
 */
public class MultiDimAggCommandBuilder {

    private final String modelNum;
    private final OlapSourceEnum sourceEnum;
    /**
     * Only complete axes reach this list; see AggAxis.endBuilt.
     */
    private final List<AggAxis> axes = new ArrayList<>(2);
    private final List<DimensionFilterItem> filters = new ArrayList<>(8);

    public MultiDimAggCommandBuilder(String modelNum, OlapSourceEnum sourceEnum) {
        this.modelNum = modelNum;
        this.sourceEnum = sourceEnum;
    }

    public AggAxis builtAggAxis() {
        return new AggAxis();
    }

    public FilterBuilder builtFilter() {
        return new FilterBuilder();
    }

    /**
     * 取右边成员的数据，按轴换成左边成员后相加，再保存。
     */
    public void postCommand() {
        if (axes.isEmpty()) {
            return;
        }
        // Every dimension number of the model, with duplicates dropped and insertion order kept;
        // this order fixes the position of each member in a target key and in the saved cells.
        List<String> dims = new ArrayList<>(new LinkedHashSet<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).values()));
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNum);
        sql.addSelectField(dims.toArray(new String[0]));
        sql.addMeasures(measure);
        sql.setOnlyNumber(true);
        for (DimensionFilterItem filter : filters) {
            sql.replaceOrAddFilter(filter.getName(), filter.getValues().toArray(new String[0]));
        }
        for (AggAxis axis : axes) {
            // The right members of each axis become the filter on its main dimension, set after
            // the scope filters.
            sql.replaceOrAddFilter(axis.mainDimensionName, axis.rightItems.toArray(new String[0]));
        }
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Pair<String[], BigDecimal>> sums = new LinkedHashMap<>(16);
        for (Row row : rs.getRows() == null ? new Row[0] : rs.getRows()) {
            BigDecimal value = row.getBigDecimal(measure);
            if (value == null) {
                continue;
            }
            String[] target = new String[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                target[i] = row.getString(dims.get(i));
            }
            // The main dimension must be one of the model's dimension numbers; otherwise indexOf
            // gives -1 and the assignment throws.
            for (AggAxis axis : axes) {
                target[dims.indexOf(axis.mainDimensionName)] = axis.leftItem;
            }
            String key = String.join("|", target);
            Pair<String[], BigDecimal> sum = sums.get(key);
            // Example with axes Entity P=A+B and Process SRPT=Rpt: cells A/Rpt 10 and B/Rpt 5,
            // with all other members equal, both map to P/SRPT, so the key is met twice and the
            // sum is 15.
            sums.put(key, Pair.onePair(target, sum == null ? value : sum.p2.add(value)));
        }
        if (sums.isEmpty()) {
            // Nothing is saved when no source cell had a value.
            return;
        }
        OlapSaveBuilder save = new OlapSaveBuilder(modelNum);
        save.setSourceEnum(sourceEnum);
        save.setCrossDimensions(dims.toArray(new String[0]));
        save.setMeasures(measure);
        List<Pair<String[], Object>> values = new ArrayList<>(sums.size());
        sums.values().forEach(p -> values.add(Pair.onePair(p.p1, p.p2)));
        save.setCellSet(values);
        save.doSave();
    }

    /**
     * 一个汇总轴：主维度、左边（目标）成员与右边（来源）成员
     */
    public class AggAxis {
        private String mainDimensionName;
        private String leftItem;
        private final Set<String> rightItems = new LinkedHashSet<>(8);

        public AggAxis setMainDimensionName(String mainDimensionName) {
            this.mainDimensionName = mainDimensionName;
            return this;
        }

        public AggAxis setLeftAggExpressionItem(String leftItem) {
            this.leftItem = leftItem;
            return this;
        }

        /**
         * Null adds nothing, and a repeated member counts once because the set keeps each member a
         * single time; for example A, A, B sums only A and B.
         */
        public AggAxis setRightAggExpressionItemsByDefaultAddOprt(String... items) {
            if (items != null) {
                rightItems.addAll(Arrays.asList(items));
            }
            return this;
        }

        public MultiDimAggCommandBuilder endBuilt() {
            // An axis missing its dimension, its left member or any right member is dropped
            // without error.
            if (mainDimensionName != null && leftItem != null && !rightItems.isEmpty()) {
                axes.add(this);
            }
            return MultiDimAggCommandBuilder.this;
        }
    }

    /**
     * 汇总范围
     */
    public class FilterBuilder {
        private final List<DimensionFilterItem> items = new ArrayList<>(8);

        public FilterBuilder setDimensionFilter(List<DimensionFilterItem> filter) {
            items.addAll(filter);
            return this;
        }

        public MultiDimAggCommandBuilder endBuilt() {
            // Filters take part in postCommand only once this is called.
            filters.addAll(items);
            return MultiDimAggCommandBuilder.this;
        }
    }
}
