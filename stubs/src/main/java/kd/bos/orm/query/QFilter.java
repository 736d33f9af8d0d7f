// Stand-in for the host's query filter: property, compare operator and value, with and/or links kept in
// order (evaluated left to right); and/or change this filter and return it; toString gives where-text
// that QFilter.of reads back.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import host.Values;
import host.WhereParser;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** Also how JSON input ({"property", "cp", "value"}) becomes a filter. */
    @JSONCreator
    public QFilter(@JSONField(name = "property") String property, @JSONField(name = "cp") String cp,
                   @JSONField(name = "value") Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String condition, Object... params) {
        return WhereParser.parse(condition, params);
    }

    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The and/or links of this filter, in order (the flag is accepted for the host's signature). */
    public List<QFilterNest> getNests(boolean withNested) {
        return nests;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.isAnd(), n.getFilter().copy()));
        }
        return c;
    }

    @Override
    public String toString() {
        String s = selfText();
        for (QFilterNest n : nests) {
            s = "(" + s + (n.isAnd() ? " AND " : " OR ") + n.getFilter().toString() + ")";
        }
        return s;
    }

    private String selfText() {
        if (value == null && ("=".equals(cp) || "is null".equals(cp))) {
            return property + " IS NULL";
        }
        if (value == null && ("!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp))) {
            return property + " IS NOT NULL";
        }
        if ("in".equals(cp) || "not in".equals(cp)) {
            StringBuilder sb = new StringBuilder();
            for (Object o : items(value)) {
                sb.append(sb.length() == 0 ? "" : ",").append(literal(o));
            }
            return property + " " + cp.toUpperCase() + " (" + (sb.length() == 0 ? "NULL" : sb) + ")";
        }
        return property + " " + cp.toUpperCase() + " " + literal(value);
    }

    /** The values of an in-list: a collection, an array or one value. */
    public static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        String s = v instanceof Date ? Values.formatDate((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** One and/or link of a filter. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
