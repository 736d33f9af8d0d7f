/*
 * Builds chains of field conditions and turns them into a QFilter. The and and or calls append
 * linked filters to this one in call order, and toQFilter walks that list recursively. A join
 * filter holds only its expression text. Its toString returns that text and never builds a
 * QFilter.
 */
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A filter on business-model fields: field, condition and value, with and/or links folded left to
 * right ((a or b) and c). and/or change this filter and return it, so a caller may keep or drop
 * the result. A join filter carries the join condition between two models instead.
 */
public class EPDMFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String field;
    private final String condition;
    private final Object value;
    /**
     * Each entry is {Boolean.TRUE for and or Boolean.FALSE for or, linked EPDMFilter}, kept in the
     * order the calls were made.
     */
    private final List<Object[]> links = new ArrayList<>();
    private String joinExpress;

    public EPDMFilter(String field, String condition, Object value) {
        this.field = field;
        this.condition = condition;
        this.value = value;
    }

    /** A join filter: the condition text, e.g. "DM01.col4=DM02.col4". */
    public static EPDMFilter join(String joinExpress) {
        // The field, condition and value of a join filter are all null, which is why toString
        // prints joinExpress for it and does not go through toQFilter.
        EPDMFilter filter = new EPDMFilter(null, null, null);
        filter.joinExpress = joinExpress;
        return filter;
    }

    public EPDMFilter and(EPDMFilter filter) {
        // A null argument is ignored and this filter is returned unchanged, so optional conditions
        // can be chained without checks.
        if (filter != null) {
            links.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public EPDMFilter or(EPDMFilter filter) {
        if (filter != null) {
            links.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public String getField() {
        return field;
    }

    public String getCondition() {
        return condition;
    }

    public Object getValue() {
        return value;
    }

    public String getJoinExpress() {
        return joinExpress;
    }

    /**
     * The same filter as a QFilter over the field names as written (isDbField is accepted for the
     * callers' signature; no caller asks for column names).
     */
    public QFilter toQFilter(boolean isDbField) {
        QFilter result = new QFilter(field, condition, value);
        for (Object[] link : links) {
            // The linked filter is converted together with its own links before it is attached. So
            // a.and(b.or(c)) attaches the combined b-or-c filter to a.
            QFilter other = ((EPDMFilter) link[1]).toQFilter(isDbField);
            // The flag is unboxed here, which is why every entry must hold a Boolean in its first
            // slot.
            if ((Boolean) link[0]) {
                result.and(other);
            } else {
                result.or(other);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return joinExpress != null ? joinExpress : toQFilter(false).toString();
    }
}
