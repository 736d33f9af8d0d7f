/*
 * A single-method predicate on a string value.
 */
package kd.epm.epbs.business.olap;

/**
 * A filter on one column's member text, applied while a cube result is read.
 */
@FunctionalInterface
public interface ISqlLazyFilter {

    boolean filter(String value);
}
