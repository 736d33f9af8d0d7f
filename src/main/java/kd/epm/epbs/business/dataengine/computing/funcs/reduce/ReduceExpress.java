/*
 * Settings bean for reduce steps that adds the group-by fields to FuncExpress.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.reduce;

import kd.epm.epbs.business.dataengine.computing.FuncExpress;

/**
 * A reduce express: the group-by fields and the params to aggregate.
 */
public class ReduceExpress extends FuncExpress {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to an empty array so callers can loop without a null check, though the setter
     * accepts null.
     */
    private String[] groupBy = new String[0];

    public String[] getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String[] groupBy) {
        this.groupBy = groupBy;
    }
}
