/*
 * Collects QFilter conditions into one filter, starting from the constructor's condition or from
 * the first and/or call, and hands it out as a single filter or as an array for query calls.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/** Builds one filter from conditions joined by "and" or "or", in the order given. */
public class QFBuilder {

    private QFilter filter;

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        this.filter = new QFilter(property, cp, value);
    }

    public QFBuilder and(String property, String cp, Object value) {
        QFilter f = new QFilter(property, cp, value);
        // The first condition becomes the filter itself, so and or or on an empty builder joins it
        // to nothing.
        filter = filter == null ? f : filter.and(f);
        return this;
    }

    public QFBuilder or(String property, String cp, Object value) {
        QFilter f = new QFilter(property, cp, value);
        filter = filter == null ? f : filter.or(f);
        return this;
    }

    /** The filter, or null when no condition was added. */
    public QFilter toFilter() {
        return filter;
    }

    public QFilter[] toArray() {
        List<QFilter> list = new ArrayList<>(1);
        if (filter != null) {
            list.add(filter);
        }
        // The array has zero or one element and never a null entry.
        return list.toArray(new QFilter[0]);
    }

    /** The filters made from the items joined by "or"; null for no items. */
    public static <T> QFilter iterator2AllOr(Collection<T> items, Function<T, QFilter> toFilter) {
        QFilter result = null;
        for (T item : items) {
            QFilter f = toFilter.apply(item);
            // An empty collection leaves result null; otherwise each item's filter is joined onto
            // the running result, left to right.
            result = result == null ? f : result.or(f);
        }
        return result;
    }
}
