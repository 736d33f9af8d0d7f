/*
 * Holds a group node's settings: the fields rows are grouped by and the summary fields computed
 * per group. Both lists start empty, and the setters turn null into a new empty list, so the
 * getters never return null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A group node: the fields grouped by and the fields summarized.
 */
public class GroupNodeConfig {
    private List<TableField> groupByFields = new ArrayList<>(0);
    private List<GroupBySummaryField> summaryFields = new ArrayList<>(0);

    public List<TableField> getGroupByFields() {
        return groupByFields;
    }

    public void setGroupByFields(List<TableField> groupByFields) {
        this.groupByFields = groupByFields == null ? new ArrayList<>(0) : groupByFields;
    }

    public List<GroupBySummaryField> getSummaryFields() {
        return summaryFields;
    }

    public void setSummaryFields(List<GroupBySummaryField> summaryFields) {
        this.summaryFields = summaryFields == null ? new ArrayList<>(0) : summaryFields;
    }
}
