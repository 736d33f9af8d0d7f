// Stand-in for the host's OLAP paging session policy: drop the session after every page, or once a page comes back empty.
package kd.bos.olap.dataSources;

public enum PaginationCleanupPolicy {
    ALWAYS_CLEANUP,
    CLEANUP_IF_EMPTY
}
