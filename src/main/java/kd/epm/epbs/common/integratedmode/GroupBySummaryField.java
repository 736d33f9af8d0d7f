/*
 * A TableField that also lists the summaries to compute for it; that list is never null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A summarized field of a group node with the summaries asked for it.
 */
public class GroupBySummaryField extends TableField {
    private List<GroupBySummaryTypeEnum> summaryType = new ArrayList<>(0);

    public List<GroupBySummaryTypeEnum> getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(List<GroupBySummaryTypeEnum> summaryType) {
        // Null becomes an empty list and any other list is copied, so later changes to the
        // caller's list do not reach this field.
        this.summaryType = summaryType == null ? new ArrayList<>(0) : new ArrayList<>(summaryType);
    }
}
