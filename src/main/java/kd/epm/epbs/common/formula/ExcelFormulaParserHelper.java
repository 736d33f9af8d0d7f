/*
 * Reads a formula by recursive descent, with one parser per call and pos as the shared read
 * position that every method advances. parse strips an optional "=" and starts at comparison,
 * which reads its operands at binary level 2. Each level reads its operands at the next one, down
 * to unary and primary, so lower levels bind tighter. primary picks parentheses, a string, a
 * number or a name by the next character, and name decides between a function call, a cell and an
 * area. Any unexpected character throws a KDBizException giving the position and the formula text.
 */
package kd.epm.epbs.common.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.BinaryOperationExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.formula.expr.UnaryOperationExpr;
import kd.epm.epbs.common.util.ExcelUtils;

/**
 * Parses Excel formula text (an optional leading "=") into an expression tree: numbers, "text"
 * (a doubled quote stands for one quote), cells such as B3 or $B$3, areas such as A1:B2,
 * NAME(arg,...) calls, parentheses, a leading - or +, and the operators ^ * / + - &amp; = &lt;&gt;
 * &lt; &gt; &lt;= &gt;= with Excel's precedence, left to right.
 */
public class ExcelFormulaParserHelper {

    /**
     * An optional $ goes before the letters and before the digits, with one to three letters for
     * the column and digits for the row; $B$3 gives B and 3.
     */
    private static final Pattern CELL = Pattern.compile("\\$?([A-Za-z]{1,3})\\$?([0-9]+)");

    private final String text;
    /**
     * Index of the next unread character; every reading method leaves it just past what it
     * consumed.
     */
    private int pos;

    private ExcelFormulaParserHelper(String text) {
        this.text = text;
    }

    public static Expression parse(String formula) {
        // The formula must not be null. Both ends are trimmed before a single leading = is
        // dropped, so " =1+2" reads as 1+2.
        String t = formula.trim();
        ExcelFormulaParserHelper parser = new ExcelFormulaParserHelper(t.startsWith("=") ? t.substring(1) : t);
        Expression expr = parser.comparison();
        parser.skipBlank();
        // Text left after a complete expression, such as the ")" in "1+2)", is an error rather
        // than being ignored.
        if (parser.pos < parser.text.length()) {
            throw parser.error();
        }
        return expr;
    }

    private Expression comparison() {
        // Comparisons bind loosest, so "1+2=3" compares 1+2 with 3.
        Expression left = binary(2);
        String op;
        // Two-character operators are tried first, or "<=" would be read as "<" followed by a
        // stray "=". Repeated comparisons group left to right, so a=b=c is (a=b)=c.
        while ((op = nextOp("<=", ">=", "<>", "=", "<", ">")) != null) {
            left = new BinaryOperationExpr(op, left, binary(2));
        }
        return left;
    }

    /**
     * Levels 2 to 5 are &amp;, + -, * / and ^; a level's operands are read at the next level.
     */
    private Expression binary(int level) {
        // Past level 5 the operand is a unary expression, so a sign binds tighter than ^: "-2^2"
        // is (-2)^2.
        if (level > 5) {
            return unary();
        }
        Expression left = binary(level + 1);
        String op;
        // The loop builds left-leaning trees, so 8/4/2 is (8/4)/2 and 2^3^2 is (2^3)^2.
        while ((op = nextOp(OPS[level])) != null) {
            left = new BinaryOperationExpr(op, left, binary(level + 1));
        }
        return left;
    }

    /**
     * Indexed by level. Entries 0 and 1 are unused because binary starts at 2 and comparison
     * handles its own operators.
     */
    private static final String[][] OPS = {null, null, {"&"}, {"+", "-"}, {"*", "/"}, {"^"}};

    private Expression unary() {
        // Signs may repeat, so "--3" is -(-3). nextOp skips blanks first, so "- 3" is read too.
        String op = nextOp("-", "+");
        if (op != null) {
            return new UnaryOperationExpr(op, unary());
        }
        return primary();
    }

    private Expression primary() {
        skipBlank();
        // Reaching the end where an operand is expected, as after "1+", is an error.
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            // Inside parentheses the full grammar starts again, so comparisons can be nested
            // there.
            Expression inner = comparison();
            expect(')');
            return inner;
        }
        if (c == '"') {
            return string();
        }
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        // $ starts a name so that $B$3 reads as a cell. A name holding _ can only be a function,
        // since the cell pattern has no _.
        if (Character.isLetter(c) || c == '$' || c == '_') {
            return name();
        }
        throw error();
    }

    private Expression string() {
        StringBuilder sb = new StringBuilder();
        // Steps past the opening quote.
        pos++;
        while (true) {
            // A missing closing quote is an error.
            if (pos >= text.length()) {
                throw error();
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                // A doubled quote adds one quote and reading goes on, so "a""b" gives a"b; a
                // single quote ends the string.
                if (pos < text.length() && text.charAt(pos) == '"') {
                    sb.append('"');
                    pos++;
                } else {
                    return new StringExpr(sb.toString());
                }
            } else {
                sb.append(c);
            }
        }
    }

    private Expression number() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        // A number may start or end with the point, as .5 or 1., and both become a NumberExpr.
        boolean decimal = pos < text.length() && text.charAt(pos) == '.';
        if (decimal) {
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String num = text.substring(start, pos);
        if (".".equals(num)) {
            throw error();
        }
        // Digits without a point become an IntExpr, such as 42. The digits stay as text, so no
        // range check happens here.
        return decimal ? new NumberExpr(num) : new IntExpr(num);
    }

    /**
     * A name followed by "(" is a function; otherwise it must be a cell, or an area "cell:cell".
     */
    private Expression name() {
        int start = pos;
        // Letters, digits, $ and _ are read as one name; a point, a blank or any operator ends it.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "$_".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String name = text.substring(start, pos);
        skipBlank();
        // Blanks may separate a function name from its parenthesis, so "SUM (1)" is still a call.
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            List<Expression> params = new ArrayList<>();
            skipBlank();
            // An empty argument list gives a call with no parameters.
            if (pos < text.length() && text.charAt(pos) == ')') {
                pos++;
                return new FunctionExpr(name, params);
            }
            do {
                // Each argument is a full expression, comparisons included. A trailing comma makes
                // the next argument fail at primary.
                params.add(comparison());
            } while (nextOp(",") != null);
            expect(')');
            return new FunctionExpr(name, params);
        }
        // Anything that is not a call must match the cell pattern, so a plain word such as TRUE
        // fails here.
        int[] cell = cell(name, start);
        if (nextOp(":") != null) {
            skipBlank();
            int endStart = pos;
            // The end cell is read without _, since the cell pattern has none.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '$')) {
                pos++;
            }
            int[] end = cell(text.substring(endStart, pos), endStart);
            // The corners are sorted, so an area reads the same either way round: B3:A1 gives rows
            // 1 to 3 and the columns from A to B.
            return new AreaExpr(Math.min(cell[0], end[0]), Math.min(cell[1], end[1]),
                    Math.max(cell[0], end[0]), Math.max(cell[1], end[1]));
        }
        return new ReferenceExpr(cell[0], cell[1]);
    }

    /**
     * Returns {row, col} of a cell name.
     */
    private int[] cell(String name, int at) {
        Matcher m = CELL.matcher(name);
        if (!m.matches()) {
            // pos goes back to the start of the name so that the error points at the bad cell, not
            // past it.
            pos = at;
            throw error();
        }
        // The row is the number as written; the column is ExcelUtils.colIndex of the letters.
        return new int[]{Integer.parseInt(m.group(2)), ExcelUtils.colIndex(m.group(1))};
    }

    private String nextOp(String... ops) {
        skipBlank();
        for (String op : ops) {
            // The first listed operator that matches at pos wins, which is why callers list longer
            // operators first.
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(char c) {
        skipBlank();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw error();
        }
        pos++;
    }

    private void skipBlank() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private KDBizException error() {
        // The position counts from 1 in the text after trimming and removing =, and that same text
        // is shown; a bad first character gives 1.
        return new KDBizException(String.format("formula syntax error at %d: %s", pos + 1, text));
    }
}
