/*
 * Stand-in for the OLAP server's computing command (kd.bos.olap): expressions "v('Dim@member,...')=..." run over the cells of the main measure within the filters; "null" clears the target cells.
 */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private String mainMeaName;
    private final List<AbstractLambdaExpressionItem> expressionItems = new ArrayList<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public List<AbstractLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    @Override
    public String toString() {
        return "compute " + mainMeaName + " " + expressionItems + " where " + filter;
    }
}
