/*
 * Stand-in for the OLAP server's save command (kd.bos.olap): the measures, the cross dimensions of the cell set and the fixed dimensions every cell gets.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo extends CommandInfo {

    private final List<String> measures = new ArrayList<>();
    private final List<String> dimensions = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private final Map<String, Object> constMeasures = new LinkedHashMap<>();

    public void setMeasures(String... measures) {
        this.measures.clear();
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setDimensions(String... dimensions) {
        setDimensions(Arrays.asList(dimensions));
    }

    public void setDimensions(List<String> dimensions) {
        List<String> copy = new ArrayList<>(dimensions);
        this.dimensions.clear();
        this.dimensions.addAll(copy);
    }

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    /** {dimension, member}. */
    public void addfixedDimension(String[] dimension) {
        fixedDimensions.add(new FixedDimension(dimension[0], dimension[1]));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /**
     * A measure written with the same value on every cell that the save gives a value, such as
     * the source of the data.
     */
    public void addConstMeasure(String measure, Object value) {
        constMeasures.put(measure, value);
    }

    public Map<String, Object> getConstMeasures() {
        return constMeasures;
    }

    @Override
    public String toString() {
        return "save measures=" + measures + " dimensions=" + dimensions + " fixed=" + fixedDimensions
                + (constMeasures.isEmpty() ? "" : " const=" + constMeasures);
    }
}
