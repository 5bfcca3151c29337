/*
 * Stand-in for the OLAP server's select command (kd.bos.olap): the dimensions a result is broken down by, the measures, and the member filters.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {

    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private int top;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;
    private boolean excludeNullOrDefault;
    private boolean excludeNull;

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void setDimensions(List<String> dims) {
        List<String> copy = new ArrayList<>(dims);
        dimensions.clear();
        dimensions.addAll(copy);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void addMeasures(String[] measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public void setMeasures(List<String> measures) {
        List<String> copy = new ArrayList<>(measures);
        this.measures.clear();
        this.measures.addAll(copy);
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, Arrays.asList(members)));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    /** Dynamically calculated members then hold only their own stored cells. */
    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    /** A selected dimension without a filter then also lists its calculated members. */
    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    /** A selected dimension without a filter then leaves out its default member. */
    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    /** Rows without a value are then left out; otherwise every filtered combination is a row. */
    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    @Override
    public String toString() {
        return "select " + measures + " by " + dimensions + " where " + filter + (top > 0 ? " top " + top : "");
    }
}
