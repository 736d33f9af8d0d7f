// Stand-in for the host's OLAP compute formula: + - * / over cell references, numbers, 'text', null,
// div(a,b[,fallback]), round(x[,n]) and abs(x). A reference is "Dim@member", "Dim.member", "Measures.m" or a
// measure name; several parts joined by "," (or in [ ]) form one cell; dimensions a reference leaves out
// come from the cell being computed. A missing value counts as 0 in + and -, and makes * and / missing.
package kd.bos.olap.server;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Calc {

    static final class Ref {
        final Map<Integer, String> coords = new HashMap<>();
        String measure;
    }

    private interface Node {
        Object eval(List<String> key, String measure);
    }

    private static final Node NULL = (key, measure) -> null;
    private static final String WORD_CHARS = "_@.$#";

    final List<Ref> refs = new ArrayList<>();
    private final Cube cube;
    private final List<String[]> tokens = new ArrayList<>();
    private int pos;
    private final Node root;

    Calc(Cube cube, String text) {
        this.cube = cube;
        tokenize(text == null ? "" : text);
        root = expr(true);
        if (pos < tokens.size()) {
            throw Cube.error("unexpected '" + tokens.get(pos)[1] + "' in " + text);
        }
    }

    boolean isNull() {
        return root == NULL;
    }

    Object eval(List<String> key, String measure) {
        return root.eval(key, measure);
    }

    // ---------------------------------------------------------------- tokens: {kind, text}

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = s.indexOf(c, i + 1);
                if (end < 0) {
                    throw Cube.error("unclosed text in " + s);
                }
                tokens.add(new String[]{"s", s.substring(i + 1, end)});
                i = end + 1;
            } else if (c == '[') {
                int end = s.indexOf(']', i);
                if (end < 0) {
                    throw Cube.error("unclosed [ in " + s);
                }
                tokens.add(new String[]{"[", s.substring(i + 1, end)});
                i = end + 1;
            } else if (Character.isLetterOrDigit(c) || WORD_CHARS.indexOf(c) >= 0) {
                int start = i;
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || WORD_CHARS.indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                String word = s.substring(start, i);
                tokens.add(new String[]{isNumber(word) ? "n" : "w", word});
            } else if ("+-*/(),".indexOf(c) >= 0) {
                tokens.add(new String[]{"o", String.valueOf(c)});
                i++;
            } else {
                throw Cube.error("unexpected '" + c + "' in " + s);
            }
        }
    }

    private static boolean isNumber(String word) {
        if (!Character.isDigit(word.charAt(0)) && word.charAt(0) != '.') {
            return false;
        }
        try {
            new BigDecimal(word);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean peek(int ahead, String kind, String text) {
        int p = pos + ahead;
        return p < tokens.size() && tokens.get(p)[0].equals(kind) && (text == null || tokens.get(p)[1].equals(text));
    }

    private void expect(String op) {
        if (!peek(0, "o", op)) {
            throw Cube.error("'" + op + "' expected");
        }
        pos++;
    }

    // ---------------------------------------------------------------- grammar

    private Node expr(boolean tuples) {
        Node left = term(tuples);
        while (peek(0, "o", "+") || peek(0, "o", "-")) {
            char op = tokens.get(pos++)[1].charAt(0);
            left = binary(op, left, term(tuples));
        }
        return left;
    }

    private Node term(boolean tuples) {
        Node left = unary(tuples);
        while (peek(0, "o", "*") || peek(0, "o", "/")) {
            char op = tokens.get(pos++)[1].charAt(0);
            left = binary(op, left, unary(tuples));
        }
        return left;
    }

    private Node unary(boolean tuples) {
        if (peek(0, "o", "-")) {
            pos++;
            Node operand = unary(tuples);
            return (key, measure) -> {
                BigDecimal v = num(operand.eval(key, measure));
                return v == null ? null : v.negate();
            };
        }
        return primary(tuples);
    }

    private Node primary(boolean tuples) {
        if (pos >= tokens.size()) {
            throw Cube.error("expression ends too early");
        }
        String[] t = tokens.get(pos++);
        switch (t[0]) {
            case "n":
                BigDecimal n = new BigDecimal(t[1]);
                return (key, measure) -> n;
            case "s":
                return (key, measure) -> t[1];
            case "[":
                return ref(t[1].split(","));
            case "o":
                if (!"(".equals(t[1])) {
                    throw Cube.error("unexpected '" + t[1] + "'");
                }
                Node inner = expr(true);
                expect(")");
                return inner;
            default:
                if (peek(0, "o", "(")) {
                    return function(t[1]);
                }
                if ("null".equalsIgnoreCase(t[1])) {
                    return NULL;
                }
                List<String> parts = new ArrayList<>();
                parts.add(t[1]);
                while (tuples && peek(0, "o", ",") && peek(1, "w", null) && !peek(2, "o", "(")) {
                    parts.add(tokens.get(pos + 1)[1]);
                    pos += 2;
                }
                return ref(parts.toArray(new String[0]));
        }
    }

    private Node ref(String[] parts) {
        Ref ref = new Ref();
        String[] measure = {null};
        for (String part : parts) {
            cube.part(part, ref.coords, measure);
        }
        ref.measure = measure[0];
        refs.add(ref);
        return (key, target) -> {
            List<String> cell = new ArrayList<>(key);
            ref.coords.forEach(cell::set);
            return cube.value(cell, ref.measure != null ? ref.measure : target);
        };
    }

    private Node function(String name) {
        expect("(");
        List<Node> args = new ArrayList<>();
        if (!peek(0, "o", ")")) {
            args.add(expr(false));
            while (peek(0, "o", ",")) {
                pos++;
                args.add(expr(false));
            }
        }
        expect(")");
        String fn = name.toLowerCase();
        if ("div".equals(fn) && (args.size() == 2 || args.size() == 3)) {
            return (key, measure) -> {
                BigDecimal a = num(args.get(0).eval(key, measure));
                BigDecimal b = num(args.get(1).eval(key, measure));
                if (b == null || b.signum() == 0) {
                    return args.size() == 3 ? args.get(2).eval(key, measure) : null;
                }
                return a == null ? null : a.divide(b, MathContext.DECIMAL128);
            };
        }
        if ("round".equals(fn) && (args.size() == 1 || args.size() == 2)) {
            return (key, measure) -> {
                BigDecimal v = num(args.get(0).eval(key, measure));
                BigDecimal digits = args.size() == 2 ? num(args.get(1).eval(key, measure)) : BigDecimal.ZERO;
                return v == null ? null : v.setScale(digits == null ? 0 : digits.intValue(), RoundingMode.HALF_UP);
            };
        }
        if ("abs".equals(fn) && args.size() == 1) {
            return (key, measure) -> {
                BigDecimal v = num(args.get(0).eval(key, measure));
                return v == null ? null : v.abs();
            };
        }
        throw Cube.error("unknown function " + name + " with " + args.size() + " arguments");
    }

    private static Node binary(char op, Node l, Node r) {
        return (key, measure) -> {
            BigDecimal a = num(l.eval(key, measure));
            BigDecimal b = num(r.eval(key, measure));
            switch (op) {
                case '+':
                case '-':
                    if (a == null && b == null) {
                        return null;
                    }
                    a = a == null ? BigDecimal.ZERO : a;
                    b = b == null ? BigDecimal.ZERO : b;
                    return op == '+' ? a.add(b) : a.subtract(b);
                case '*':
                    return a == null || b == null ? null : a.multiply(b);
                default:
                    return a == null || b == null || b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL128);
            }
        };
    }

    private static BigDecimal num(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw Cube.error("not a number: " + v);
        }
    }
}
