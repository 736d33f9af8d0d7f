// Stand-in for the host's count of a paging session's rows: one row, one column, the count (capped at the upper limit when set).
package kd.bos.olap.dataSources;

public class StandardDistinctSelectCommandInfo extends SelectCommandInfo {

    private boolean includeDistinctCount;
    private long countUpperLimit;

    public void setIncludeDistinctCount(boolean includeDistinctCount) {
        this.includeDistinctCount = includeDistinctCount;
    }

    public long getCountUpperLimit() {
        return countUpperLimit;
    }

    public void setCountUpperLimit(long countUpperLimit) {
        this.countUpperLimit = countUpperLimit;
    }
}
