/*
 * A row-level predicate that can be combined, with and(), into a chain evaluated row by row.
 */
package kd.epm.epbs.business.olap;

import kd.epm.epbs.business.olap.bean.Row;

/**
 * A filter on whole result rows, applied while a cube result is read.
 */
@FunctionalInterface
public interface IRowLazyFilter {

    boolean isMatched(boolean isMddx, Row row);

    default IRowLazyFilter and(IRowLazyFilter other) {
        // Evaluation short-circuits: other is not called when this filter rejects the row.
        return (isMddx, row) -> isMatched(isMddx, row) && other.isMatched(isMddx, row);
    }
}
