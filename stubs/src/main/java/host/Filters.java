// Host stand-in: evaluates a QFilter in memory against one row, read through a property resolver.
package host;

import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean test(QFilter[] filters, Function<String, Object> row) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, Function<String, Object> row) {
        boolean result = testSelf(f, row);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            result = n.isAnd() ? result && test(n.getFilter(), row) : result || test(n.getFilter(), row);
        }
        return result;
    }

    private static Object operand(String property, Function<String, Object> row) {
        String p = property.trim();
        if (Values.isNumeric(p)) {
            return new java.math.BigDecimal(p);
        }
        if (p.length() > 1 && p.startsWith("'") && p.endsWith("'")) {
            return p.substring(1, p.length() - 1).replace("''", "'");
        }
        return row.apply(p);
    }

    private static boolean testSelf(QFilter f, Function<String, Object> row) {
        Object a = operand(f.getProperty(), row);
        Object v = f.getValue();
        String cp = f.getCP();
        boolean blank = a == null || "".equals(a);
        switch (cp) {
            case "is null":
                return blank;
            case "is not null":
                return !blank;
            case "=":
                return v == null ? blank : a != null && Values.same(a, v);
            case "!=":
            case "<>":
                return v == null ? !blank : a != null && !Values.same(a, v);
            case ">":
                return a != null && v != null && Values.compare(a, v) > 0;
            case ">=":
                return a != null && v != null && Values.compare(a, v) >= 0;
            case "<":
                return a != null && v != null && Values.compare(a, v) < 0;
            case "<=":
                return a != null && v != null && Values.compare(a, v) <= 0;
            case "in":
                return a != null && contains(v, a);
            case "not in":
                return a != null && !contains(v, a);
            case "like":
                return a != null && like(a, v, false);
            case "not like":
                return a != null && !like(a, v, false);
            case "ilike":
                return a != null && like(a, v, true);
            case "ftlike":
                return a != null && v != null && a.toString().toLowerCase().contains(v.toString().toLowerCase());
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean contains(Object list, Object a) {
        for (Object o : QFilter.items(list)) {
            if (o != null && Values.same(a, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object a, Object pattern, boolean ignoreCase) {
        StringBuilder re = new StringBuilder();
        for (char c : String.valueOf(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0))
                .matcher(a.toString()).matches();
    }
}
