/*
 * Each constant gives a pool name and thread count; ThreadPoolService.getInstance builds one fixed
 * pool per constant on first use, named by getPoolName and sized by getSize.
 */
package kd.epm.epbs.common.thread.define;

/**
 * The module's named thread pools and their sizes.
 */
public enum EpbsThreadPoolDefEnum {

    EPBS_COMMON("epbs-common", 8),
    EPBS_ERALOGR("epbs-eralogr", 4),
    EPBS_MDDQUERY_POOLS("epbs-mddquery", 8),
    EPBS_RULE_EXECUTE_POOLS("epbs-rule-execute", 8),
    EPBS_TRACE_LOG_POOLS("epbs-trace-log", 2);

    private final String poolName;
    private final int size;

    EpbsThreadPoolDefEnum(String poolName, int size) {
        this.poolName = poolName;
        this.size = size;
    }

    public String getPoolName() {
        return poolName;
    }

    public int getSize() {
        return size;
    }
}
