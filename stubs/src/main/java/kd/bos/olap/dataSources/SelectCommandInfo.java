// Stand-in for the host's OLAP query: dimensions on the rows, measures, member filters and flags; with an offset it
// reads one page (top rows) of a paging session, the server's session id given for the pages after the first.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean excludeNull;
    private boolean excludeNullOrDefault;
    private boolean excludeDynamicCalcResult;
    private boolean includeDynamicMemberWhenNullFilter;
    private DynamicCalcVersion dynamicCalcVersion = DynamicCalcVersion.V1;
    private int top;
    private Long offset;
    private String sessionId;
    private PaginationCleanupPolicy sessionCleanupPolicy;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void addFilter(String dimension, String... members) {
        filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
    }

    /** Drops rows whose measures are all null. */
    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    /** Drops rows whose measures are all null, zero or empty text. */
    public boolean isExcludeNullOrDefault() {
        return excludeNullOrDefault;
    }

    public void setExcludeNullOrDefault(boolean excludeNullOrDefault) {
        this.excludeNullOrDefault = excludeNullOrDefault;
    }

    /** Leaves out cells at dynamic-calc members. */
    public boolean getExcludeDynamicCalcResult() {
        return excludeDynamicCalcResult;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public boolean getIncludeDynamicMemberWhenNullFilter() {
        return includeDynamicMemberWhenNullFilter;
    }

    public void setIncludeDynamicMemberWhenNullFilter(boolean includeDynamicMemberWhenNullFilter) {
        this.includeDynamicMemberWhenNullFilter = includeDynamicMemberWhenNullFilter;
    }

    public void setDynamicCalcVersion(DynamicCalcVersion dynamicCalcVersion) {
        this.dynamicCalcVersion = dynamicCalcVersion;
    }

    /** At most this many rows; 0 means no limit. */
    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public PaginationCleanupPolicy getSessionCleanupPolicy() {
        return sessionCleanupPolicy;
    }

    public void setSessionCleanupPolicy(PaginationCleanupPolicy sessionCleanupPolicy) {
        this.sessionCleanupPolicy = sessionCleanupPolicy;
    }

    @Override
    public String toString() {
        return "select " + measures + " by " + dimensions + " where " + filter + (top > 0 ? " top " + top : "")
                + " " + dynamicCalcVersion;
    }
}
