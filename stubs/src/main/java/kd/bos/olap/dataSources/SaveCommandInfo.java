// Stand-in for the host's OLAP save command: the layout of written rows (measures, then dimensions).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SaveCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();
    private final Map<String, Integer> fixedMeasures = new LinkedHashMap<>();
    private boolean increment;
    private boolean disallowDynamicData;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public void addDimensions(String... names) {
        dimensions.addAll(Arrays.asList(names));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public void setMeasures(String... names) {
        this.measures = new ArrayList<>(Arrays.asList(names));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /** Every cell written with a value also sets this measure to the code. */
    public void addFixedMeasure(String measure, int code) {
        fixedMeasures.put(measure, code);
    }

    public Map<String, Integer> getFixedMeasures() {
        return fixedMeasures;
    }

    /** Numbers are added to the stored values instead of replacing them. */
    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    /** Rejects members the dimension does not have instead of creating them. */
    public boolean isDisallowDynamicData() {
        return disallowDynamicData;
    }

    public void setDisallowDynamicData(boolean disallowDynamicData) {
        this.disallowDynamicData = disallowDynamicData;
    }

    @Override
    public String toString() {
        return "save " + measures + " by " + dimensions + (increment ? " increment" : "");
    }
}
