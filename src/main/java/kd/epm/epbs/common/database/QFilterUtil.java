/*
 * Works on QFilter trees, where each filter has a property, an operator, a value and nests joined
 * by AND or OR, and every helper recurses through getNests(true). onlyInAnd and
 * hasEmptyInWithAndOnly inspect the shape of a filter list. convertDateStringFilters and
 * toDbQFilters rebuild filters with date values or table column names. toString renders one filter
 * as SQL text while collecting its values as ? parameters. The shared column rule, the f-prefixed
 * name first and then the lower-case name, links toDbQFilters and toString.
 */
package kd.epm.epbs.common.database;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.util.D;

/**
 * QFilter helpers of the data services: SQL text with ? parameters, column mapping and shape checks.
 */
public final class QFilterUtil {

    private QFilterUtil() {
    }

    /**
     * LIKE conditions on cube dimensions stay as they are: the engine gets no member list for them,
     * and the memory filter (which onlyInAnd keeps on for them) applies them to the rows read.
     */
    public static void mddLikeQFilters(List<QFilter> filters, AbstractBizModelBean bizModel, boolean trim) {
        // nothing to rewrite: see above
    }

    /**
     * True when every filter, nested ones included, is "=" or "in" and all links are AND. The
     * properties met are added to props.
     */
    public static boolean onlyInAnd(List<QFilter> filters, AbstractBizModelBean bizModel, Set<String> props) {
        if (null == filters) {
            return true;
        }
        for (QFilter f : filters) {
            if (!onlyInAnd(f, props)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A filter's property is added before its nests are checked, so on a false result props may
     * already hold the properties seen so far. Example: a = 1 AND b > 2 adds a, then fails on b's
     * operator.
     */
    private static boolean onlyInAnd(QFilter f, Set<String> props) {
        if (!"=".equals(f.getCP()) && !"in".equals(f.getCP())) {
            return false;
        }
        props.add(f.getProperty());
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (!nest.isAnd() || !onlyInAnd(nest.getFilter(), props)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the filters are joined by AND only and one of them is an IN with no value, so no
     * row can match.
     */
    public static boolean hasEmptyInWithAndOnly(List<QFilter> filters) {
        // The list itself is read as an AND of its filters, so one filter with an unreachable
        // empty IN is enough.
        if (null == filters) {
            return false;
        }
        for (QFilter f : filters) {
            if (hasEmptyIn(f)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty IN counts only when its own nests are all AND. Any OR nest lets rows through the
     * other branch, so the filter gives false before its nests are searched. Example: x in () AND
     * y = 1 gives true, while x in () OR y = 1 gives false.
     */
    private static boolean hasEmptyIn(QFilter f) {
        if ("in".equals(f.getCP()) && QFilter.items(f.getValue()).isEmpty()) {
            return f.getNests(true).stream().allMatch(QFilter.QFilterNest::isAnd);
        }
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (!nest.isAnd()) {
                return false;
            }
        }
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (hasEmptyIn(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies of the filters in which string values on date fields of the model become dates.
     */
    public static List<QFilter> convertDateStringFilters(List<QFilter> filters, AbstractBizModelBean bizModel) {
        List<QFilter> result = new ArrayList<>(null == filters ? 0 : filters.size());
        if (null != filters) {
            for (QFilter f : filters) {
                result.add(convertDate(f, bizModel));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static QFilter convertDate(QFilter f, AbstractBizModelBean bizModel) {
        Object value = f.getValue();
        IBaseBizModelDim dim = null == bizModel || null == f.getProperty() ? null
                : bizModel.getBizModelDim(f.getProperty());
        // Only dimensions whose database date type is DATETIME are converted. A lone string, or
        // each string item of a collection or array, is converted, other items are kept, and a
        // multi-valued value becomes a List.
        if (null != dim && null != dim.getDataType()
                && dim.getDataType().getDbFieldDateTypeEnum() == DbFieldDateTypeEnum.DATETIME) {
            if (value instanceof String) {
                value = toDate((String) value);
            } else if (value instanceof Collection || (null != value && value.getClass().isArray())) {
                List<Object> items = new ArrayList<>();
                for (Object o : QFilter.items(value)) {
                    items.add(o instanceof String ? toDate((String) o) : o);
                }
                value = items;
            }
        }
        // A new filter is built with its nests rebuilt in the same order and with the same links,
        // so the filters passed in are left unchanged.
        QFilter copy = new QFilter(f.getProperty(), f.getCP(), value);
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (nest.isAnd()) {
                copy.and(convertDate(nest.getFilter(), bizModel));
            } else {
                copy.or(convertDate(nest.getFilter(), bizModel));
            }
        }
        return copy;
    }

    private static Object toDate(String s) {
        // The strings "ALL" and "NULL", in any case, pass through unchanged, and a null from
        // D.toDate keeps the original string.
        if ("ALL".equalsIgnoreCase(s) || "NULL".equalsIgnoreCase(s)) {
            return s;
        }
        Date d = D.toDate(s);
        return null == d ? s : d;
    }

    /**
     * Adds the property of every filter, nested ones included.
     */
    public static void getAllProperties(List<QFilter> filters, Set<String> properties) {
        if (null == filters) {
            return;
        }
        for (QFilter f : filters) {
            if (null != f.getProperty()) {
                properties.add(f.getProperty());
            }
            List<QFilter> nested = new ArrayList<>();
            for (QFilter.QFilterNest nest : f.getNests(true)) {
                nested.add(nest.getFilter());
            }
            getAllProperties(nested, properties);
        }
    }

    /**
     * Whether the names hold the name, ignoring case.
     */
    public static boolean contains(Collection<String> names, String name) {
        if (null == names || null == name) {
            return false;
        }
        for (String n : names) {
            if (name.equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the properties of the filters, in place, to the table's columns: the "f"-prefixed
     * column when the table has it, else the lower-case name. Unknown names are kept.
     */
    public static List<QFilter> toDbQFilters(List<QFilter> filters, List<String> cols, Map<String, DataType> typeMapping) {
        if (null == filters) {
            return null;
        }
        // Each filter is rebuilt by toDbQFilter and written back into the same slot, so the
        // returned list is the one passed in.
        for (int i = 0; i < filters.size(); i++) {
            QFilter mapped = toDbQFilter(filters.get(i), cols);
            try {
                filters.set(i, mapped);
            } catch (UnsupportedOperationException e) {
                // a fixed list keeps its filters; toString maps the names again through the types
                return filters;
            }
        }
        return filters;
    }

    private static QFilter toDbQFilter(QFilter f, List<String> cols) {
        QFilter copy = new QFilter(column(f.getProperty(), cols), f.getCP(), f.getValue());
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            if (nest.isAnd()) {
                copy.and(toDbQFilter(nest.getFilter(), cols));
            } else {
                copy.or(toDbQFilter(nest.getFilter(), cols));
            }
        }
        return copy;
    }

    /**
     * The f-prefixed column wins when both forms exist, and names found neither way are kept as
     * written. Example: with columns fid and name, "ID" gives "fid", "Name" gives "name" and
     * "other" stays "other". The returned name is the lower-case form, not the stored spelling.
     */
    private static String column(String property, Collection<String> cols) {
        if (null == property || null == cols) {
            return property;
        }
        String low = property.trim().toLowerCase(Locale.ROOT);
        if (contains(cols, "f" + low)) {
            return "f" + low;
        }
        return contains(cols, low) ? low : property;
    }

    /**
     * The filter as SQL with ? placeholders; its values are appended to params in placeholder
     * order. Nested links are wrapped in parentheses like QFilter.toString. With a type map
     * (lower-case column to type), names are mapped to its columns and values converted to the
     * column's type.
     */
    public static String toString(boolean withParams, QFilter f, List<Object> params, Map<String, DataType> typeMapping) {
        // The filter's own condition comes first, then each nest wraps everything built so far, so
        // links apply left to right and params follow the ? marks. Example: a = 1 with nests AND b
        // = 2 then OR c = 3 gives "((a = ? AND b = ?) OR c = ?)" with params 1, 2, 3.
        String s = selfSql(f, params, typeMapping);
        for (QFilter.QFilterNest nest : f.getNests(true)) {
            s = "(" + s + (nest.isAnd() ? " AND " : " OR ") + toString(withParams, nest.getFilter(), params, typeMapping) + ")";
        }
        return s;
    }

    private static String selfSql(QFilter f, List<Object> params, Map<String, DataType> typeMapping) {
        String col = f.getProperty();
        DataType type = null;
        // Without a type map, the property is used unchanged. With one, the property is mapped
        // against the map's keys and its type is looked up under the lower-case column, so keys
        // are expected to be lower-case.
        if (null != typeMapping && null != col) {
            col = column(col, typeMapping.keySet());
            type = typeMapping.get(col.toLowerCase(Locale.ROOT));
        }
        String cp = f.getCP();
        Object value = f.getValue();
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> items = QFilter.items(value);
                if (items.isEmpty()) {
                    // An empty list cannot be written as IN (), so it becomes a constant
                    // condition: no row matches an empty IN, and every row passes an empty NOT IN.
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < items.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(convert(items.get(i), type));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                // LIKE patterns are bound as given, with no type conversion, so any wildcards must
                // already be in the value.
                params.add(value);
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "ilike":
                // ilike lower-cases both the column and the value, which makes the match
                // case-insensitive.
                params.add(null == value ? null : value.toString().toLowerCase(Locale.ROOT));
                return "LOWER(" + col + ") LIKE ?";
            case "ftlike":
                // ftlike wraps the value in % on both sides, so it matches the value anywhere in
                // the column.
                params.add("%" + value + "%");
                return col + " LIKE ?";
            case "=":
                // In SQL, "= NULL" matches no row, so a null value is written as IS NULL, and for
                // != or <> as IS NOT NULL. Both not-equal forms are emitted as <>.
                if (null == value) {
                    return col + " IS NULL";
                }
                break;
            case "!=":
            case "<>":
                if (null == value) {
                    return col + " IS NOT NULL";
                }
                cp = "<>";
                break;
            default:
                break;
        }
        // Other operators, such as > or <=, are written as given between the column and one ?
        // mark.
        params.add(convert(value, type));
        return col + " " + cp + " ?";
    }

    private static Object convert(Object value, DataType type) {
        if (!(value instanceof String) || null == type) {
            return value;
        }
        // Only strings with a known type reach this point, and the text is trimmed first. Text
        // that does not parse as the number type is bound as the original string. Example:
        // LongType turns " 42 " into 42L and leaves "abc" as "abc".
        String s = ((String) value).trim();
        try {
            if (DataType.IntegerType.equals(type)) {
                return Integer.valueOf(s);
            } else if (DataType.LongType.equals(type)) {
                return Long.valueOf(s);
            } else if (DataType.BigDecimalType.equals(type)) {
                return new BigDecimal(s);
            } else if (DataType.DoubleType.equals(type)) {
                return Double.valueOf(s);
            } else if (DataType.DateType.equals(type) || DataType.TimestampType.equals(type)) {
                Date d = D.toDate(s);
                return null == d ? value : d;
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }
}
