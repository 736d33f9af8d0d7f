/*
 * Joins two operands with an infix operator and writes them with only the parentheses the
 * precedence table calls for. precedence gives each operator a level, and writeOperand compares a
 * child's level with this node's to decide on wrapping. It then writes the child through write
 * with nested true, so a Functional child that has a UUID appears as that UUID.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * left op right. Operands that bind more loosely than op are written in parentheses.
 */
public class BinaryOperationExpr extends Expression {

    private final String op;
    private final Expression left;
    private final Expression right;

    public BinaryOperationExpr(String op, Expression left, Expression right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    /**
     * Excel's binding strength: comparisons, then &amp;, then + -, then * /, then ^.
     */
    static int precedence(String op) {
        // Any operator not listed, comparisons included, falls to level 1, the loosest.
        switch (op) {
            case "^":
                return 5;
            case "*":
            case "/":
                return 4;
            case "+":
            case "-":
                return 3;
            case "&":
                return 2;
            default:
                return 1;
        }
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        writeOperand(sb, format, encoder, left, false);
        sb.append(format.formatOP(op));
        writeOperand(sb, format, encoder, right, true);
    }

    private void writeOperand(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder,
                              Expression operand, boolean isRight) {
        // A lower level always wraps, so (a+b)*c keeps its parentheses. An equal level wraps only
        // on the right, so a-b-c stays flat while a-(b-c) keeps them. Only BinaryOperationExpr
        // operands are checked; unary and other nodes are never wrapped here.
        boolean wrap = operand instanceof BinaryOperationExpr
                && (precedence(((BinaryOperationExpr) operand).op) < precedence(op)
                || isRight && precedence(((BinaryOperationExpr) operand).op) == precedence(op));
        if (wrap) {
            sb.append('(');
        }
        operand.write(sb, format, encoder, true);
        if (wrap) {
            sb.append(')');
        }
    }
}
