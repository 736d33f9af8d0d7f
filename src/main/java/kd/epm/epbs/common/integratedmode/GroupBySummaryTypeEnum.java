/*
 * Gives each group summary its lowercase code.
 */
package kd.epm.epbs.common.integratedmode;

/**
 * Summary of a group node. The code is appended to the summarized column's number and is the reduce
 * operation the data engine runs (Average is built from the Sum and Count columns).
 */
public enum GroupBySummaryTypeEnum {
    /**
     * Each code is the constant's name in lower case, except Average, whose code is avg.
     */
    Sum("sum"), Count("count"), Max("max"), Min("min"), Average("avg");

    private final String code;

    GroupBySummaryTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
