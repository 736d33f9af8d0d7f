// Stand-in for the host's OLAP compute command: assignments evaluated over the cells of a filtered scope.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComputingCommandInfo extends CommandInfo {

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<IExpressionItem> expressionItems = new ArrayList<>();
    private final Map<String, Integer> fixedMeasures = new LinkedHashMap<>();
    private String mainMeaName;
    private String mainDimName;
    private boolean fullComputeMode = true;

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<>() : new ArrayList<>(filter);
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
    }

    public List<IExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    public void setMainDimName(String mainDimName) {
        this.mainDimName = mainDimName;
    }

    /** Every cell the command gives a value also sets this measure to the code. */
    public void addFixedMeasure(String measure, int code) {
        fixedMeasures.put(measure, code);
    }

    public Map<String, Integer> getFixedMeasures() {
        return fixedMeasures;
    }

    public void setFullComputeMode(boolean fullComputeMode) {
        this.fullComputeMode = fullComputeMode;
    }

    @Override
    public String toString() {
        return "compute " + expressionItems + " where " + filter;
    }
}
