/*
 * Stores the literal's text and writes it back unchanged; nothing parses it, so its exact format
 * is kept.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A whole-number literal, kept as written.
 */
public class IntExpr extends Expression {

    private final String text;

    public IntExpr(String text) {
        this.text = text;
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        sb.append(text);
    }
}
