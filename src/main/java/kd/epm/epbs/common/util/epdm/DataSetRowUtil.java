/*
 * Converts values and builds PersistedArrayRow rows for the data engine, and evaluates QFilter
 * trees in memory against one row of values. filter hands each QFilter to test, which checks the
 * filter's own condition in testSelf and folds in its nested filters. testSelf resolves the
 * property to a row value or a literal through operand and compares through in, like and compare,
 * so one ordering rule governs equality, in-lists and range checks. toNormalDate is also what
 * OlapDateUtils tries first.
 */
package kd.epm.epbs.common.util.epdm;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.database.RowMetaPlus;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.OlapDateUtils;

/**
 * Row helpers of the data engine and the model data services: value conversion, rows, and QFilters evaluated in
 * memory against a row.
 */
public final class DataSetRowUtil {

    /**
     * Accepts forms such as "12", "-3.", ".5" and "1e10", but not "", "." or "1,000".
     */
    private static final Pattern NUMERIC = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private DataSetRowUtil() {
    }

    /** The value converted to the type; null stays null, and a null type keeps the value. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        return type.convertValue(value);
    }

    public static PersistedArrayRow createRow(RowMeta rowMeta, Object[] values) {
        return new PersistedArrayRow(rowMeta, values);
    }

    /** A row of the map's entries, typed by their values (null as text). */
    public static PersistedArrayRow createRow(Map<String, Object> row) {
        Field[] fields = new Field[row.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            // Fields and values are both taken in the map's iteration order, so the n-th value
            // lands in the n-th field.
            fields[i++] = new Field(e.getKey(), typeOf(e.getValue()));
        }
        return new PersistedArrayRow(new RowMeta(fields), row.values().toArray());
    }

    /** A row in the model's field layout (one layout per model), values taken by field number. */
    public static PersistedArrayRow createRow(Map<String, Object> row, BizModelBean bizModel) {
        // The layout is built on the first call for a model object and reused afterwards, so it
        // reflects the model's field map as it stood then.
        RowMeta meta = MODEL_METAS.computeIfAbsent(bizModel,
                k -> {
                    List<Field> fields = new ArrayList<>();
                    for (BizModelFieldBean field : bizModel.getBizModelFieldMap().values()) {
                        fields.add(new Field(field.getNumber(), DataType.AnyType));
                    }
                    return new RowMeta(fields.toArray(new Field[0]));
                });
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            // A field missing from the map gets null, and keys that are not fields are ignored.
            values[i] = row.get(meta.getFieldName(i));
        }
        return new PersistedArrayRow(meta, values);
    }

    /**
     * Weak keys let a layout go once its model object is no longer referenced elsewhere; the
     * synchronized wrapper makes computeIfAbsent atomic across threads.
     */
    private static final Map<BizModelBean, RowMeta> MODEL_METAS = Collections.synchronizedMap(new WeakHashMap<>());

    private static DataType typeOf(Object v) {
        if (v instanceof Integer) {
            return DataType.IntegerType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Number) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    /** The index in target of the field named as field i of source, -1 when target lacks it. */
    public static int convertIndex(int i, RowMeta source, RowMeta target) {
        return target.getFieldIndex(source.getFieldName(i), false);
    }

    /** A cube date member ("yyyy-MM-dd'T'HH-mm-ss", or its date part) read back as a date; null for other text. */
    public static Date toNormalDate(String s) {
        if (s == null) {
            return null;
        }
        String[] patterns = {OlapDateUtils.OLAP_DATE_FORMAT, "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // over.
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s.trim(), pos);
            // The whole trimmed text must be consumed, so text trailing a valid date fails; the
            // full pattern is tried before the date-only one.
            if (d != null && pos.getIndex() == s.trim().length()) {
                return d;
            }
        }
        return null;
    }

    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    public static boolean isNumeric(String s) {
        return s != null && NUMERIC.matcher(s.trim()).matches();
    }

    /**
     * Whether the row (values laid out by meta) meets every filter, with their and/or links. A property that is
     * no field of meta is read as a literal (a number or 'text'). emptyFilter (an empty in-list under AND) matches
     * no row.
     */
    public static boolean filter(Object[] values, List<QFilter> filters, RowMeta rowMeta, boolean emptyFilter) {
        if (emptyFilter) {
            // This is checked before anything else, so the filters are not evaluated at all in
            // that case.
            return false;
        }
        RowMetaPlus meta = RowMetaPlus.form(rowMeta);
        if (filters != null) {
            for (QFilter f : filters) {
                // Null entries are skipped and a null list passes every row; the list is joined by
                // AND, stopping at the first failure.
                if (f != null && !test(f, values, meta)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(QFilter f, Object[] values, RowMetaPlus meta) {
        boolean result = testSelf(f, values, meta);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            // Nests fold left to right with no precedence: self true, then OR b false, then AND c
            // false gives (true or false) and false = false. && and || skip the nested test once
            // the result is settled.
            result = n.isAnd() ? result && test(n.getFilter(), values, meta) : result || test(n.getFilter(), values, meta);
        }
        return result;
    }

    private static Object operand(String property, Object[] values, RowMetaPlus meta) {
        String p = property == null ? "" : property.trim();
        // A name that matches a field wins over the literal readings below, and an index past the
        // end of values reads as null.
        int idx = meta.getFieldIndex(p, false);
        if (idx >= 0) {
            return idx < values.length ? values[idx] : null;
        }
        if (isNumeric(p)) {
            return new BigDecimal(p);
        }
        if (p.length() > 1 && p.startsWith("'") && p.endsWith("'")) {
            // A quoted literal loses its quotes and doubled quotes collapse, e.g. 'it''s' becomes
            // it's.
            return p.substring(1, p.length() - 1).replace("''", "'");
        }
        return p;
    }

    private static boolean testSelf(QFilter f, Object[] values, RowMetaPlus meta) {
        Object left = operand(f.getProperty(), values, meta);
        Object right = f.getValue();
        // Trimmed and lowercased, so "IN" and " in " reach the same case; a missing operator means
        // equality.
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        switch (cp) {
            case "is null":
                // Only a null value counts; an empty string is not null here.
                return isEmpty(left);
            case "is not null":
                return !isEmpty(left);
            case "in":
                return in(left, right);
            case "not in":
                // Both negations need a non-null left side, so a null field never satisfies "not
                // in" or "not like".
                return left != null && !in(left, right);
            case "like":
            case "ftlike":
                return like(left, right, false);
            case "ilike":
                return like(left, right, true);
            case "not like":
                return left != null && !like(left, right, false);
            case "=":
                // Equality against a null value matches only a null field, and inequality against
                // null matches any non-null field.
                return right == null ? left == null : left != null && compare(left, right) == 0;
            case "!=":
            case "<>":
                return right == null ? left != null : left == null || compare(left, right) != 0;
            default:
                // The ordering comparisons fail whenever either side is null.
                if (left == null || right == null) {
                    return false;
                }
                int c = compare(left, right);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static boolean isEmpty(Object v) {
        return v == null;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        // A single value acts as a one-item list, so "in" with a plain value behaves as equality;
        // a null value gives a list holding only null.
        return Collections.singletonList(value);
    }

    private static boolean in(Object left, Object right) {
        if (left == null) {
            return false;
        }
        for (Object o : items(right)) {
            // Null items never match. E.g. field 5 against the items "5.0" and 6 matches, because
            // a number against numeric text compares by value.
            if (o != null && compare(left, o) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object right, boolean ignoreCase) {
        if (left == null || right == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : right.toString().toCharArray()) {
            // % becomes any run of characters, _ any one character, and every other character is
            // quoted, so regex symbols in the pattern stay literal; e.g. "ab%" matches "abc" but
            // not "xabc".
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        // DOTALL lets % span line breaks, and matches needs the whole text to fit.
        return Pattern.compile(re.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL)
                .matcher(left.toString()).matches();
    }

    /** Numbers (and numeric text against a number) by value, dates by time, the rest as text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // Both texts must be numeric, so a number against "abc" falls through to text order;
        // BigDecimal compareTo ignores scale, so 2 and "2.00" are equal.
        if ((a instanceof Number || b instanceof Number) && isNumeric(a.toString()) && isNumeric(b.toString())) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            // Boolean.valueOf reads only "true", in any case, as true, and false sorts before
            // true.
            return Boolean.valueOf(a.toString()).compareTo(Boolean.valueOf(b.toString()));
        }
        // Plain text order, so "10" sorts before "9" when neither side is a number.
        return a.toString().compareTo(b.toString());
    }
}
