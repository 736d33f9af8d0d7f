// Host stand-in: value conversions and comparisons shared by the entity store, filters and SQL.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Values {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private Values() {
    }

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat(DATE_FORMATS[0]).format(d);
    }

    static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Compares two non-null values: as numbers, dates or booleans when either side is one, else as text. */
    public static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            Date da = toDate(a);
            Date db = toDate(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if ((a instanceof Number || b instanceof Number) && isNumeric(a) && isNumeric(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }
}
