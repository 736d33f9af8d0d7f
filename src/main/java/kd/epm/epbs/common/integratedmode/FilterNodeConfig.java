/*
 * Holds the filter conditions of one filter node. The list starts empty and null is replaced by a
 * new empty list, so getFilters never returns null.
 */
package kd.epm.epbs.common.integratedmode;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter node: the rows it keeps.
 */
public class FilterNodeConfig {
    private List<SolutionFilterProps> filters = new ArrayList<>(0);

    public List<SolutionFilterProps> getFilters() {
        return filters;
    }

    public void setFilters(List<SolutionFilterProps> filters) {
        // Any other list is kept by reference, not copied.
        this.filters = filters == null ? new ArrayList<>(0) : filters;
    }
}
