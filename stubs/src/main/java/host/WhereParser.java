// Host stand-in: reads where-text ("a = 1 AND (b IN ('x','y') OR c IS NULL)", with ? placeholders) into a QFilter.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class WhereParser {

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int nextParam;

    private WhereParser(String text, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                StringBuilder sb = new StringBuilder("'");
                while (j < text.length()) {
                    if (text.charAt(j) == '\'' && j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                        sb.append("''");
                        j += 2;
                    } else if (text.charAt(j) == '\'') {
                        break;
                    } else {
                        sb.append(text.charAt(j++));
                    }
                }
                tokens.add(sb.append('\'').toString());
                i = j + 1;
            } else if ("<>!=".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < text.length() && "<>=".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else if ("(),?".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "()<>!=,'?".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    public static QFilter parse(String text, Object... params) {
        WhereParser p = new WhereParser(text, params);
        QFilter f = p.orExpr();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("cannot read filter text at '" + p.tokens.get(p.pos) + "': " + text);
        }
        return f;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private QFilter orExpr() {
        QFilter f = andExpr();
        while (accept("or")) {
            f.or(andExpr());
        }
        return f;
    }

    private QFilter andExpr() {
        QFilter f = primary();
        while (accept("and")) {
            f.and(primary());
        }
        return f;
    }

    private QFilter primary() {
        if (accept("(")) {
            QFilter f = orExpr();
            accept(")");
            return f;
        }
        String prop = tokens.get(pos++);
        if (accept("is")) {
            boolean not = accept("not");
            accept("null");
            return new QFilter(prop, not ? "is not null" : "is null", null);
        }
        boolean not = accept("not");
        String op = tokens.get(pos++).toLowerCase();
        if ("in".equals(op)) {
            accept("(");
            List<Object> list = new ArrayList<>();
            while (!accept(")")) {
                if (!accept(",")) {
                    list.addAll(QFilter.items(value()));
                }
            }
            return new QFilter(prop, not ? "not in" : "in", list);
        }
        if ("<>".equals(op)) {
            op = "!=";
        }
        return new QFilter(prop, not ? "not " + op : op, value());
    }

    private Object value() {
        String t = tokens.get(pos++);
        if ("?".equals(t)) {
            return params[nextParam++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if (Values.isNumeric(t)) {
            BigDecimal d = new BigDecimal(t);
            return d.scale() <= 0 ? (Object) d.longValue() : d;
        }
        return t;
    }
}
