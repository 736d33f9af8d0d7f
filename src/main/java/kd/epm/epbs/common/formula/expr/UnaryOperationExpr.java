/*
 * Writes a sign operator before its operand, taking the operator text from formatOP and passing
 * the encoder on to the operand.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A sign before an operand: - or +.
 */
public class UnaryOperationExpr extends Expression {

    private final String op;
    private final Expression operand;

    public UnaryOperationExpr(String op, Expression operand) {
        this.op = op;
        this.operand = operand;
    }

    public Expression getOperand() {
        return operand;
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        sb.append(format.formatOP(op));
        // Wrapping ignores precedence: every binary or unary operand is parenthesized, so a minus
        // before a*b gives -(a*b). Literals, references and calls are never wrapped.
        boolean wrap = operand instanceof BinaryOperationExpr || operand instanceof UnaryOperationExpr;
        if (wrap) {
            sb.append('(');
        }
        operand.write(sb, format, encoder, true);
        if (wrap) {
            sb.append(')');
        }
    }
}
