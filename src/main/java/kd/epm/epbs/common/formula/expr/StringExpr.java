/*
 * Holds a text literal and writes it quoted. It overrides write, so it never takes the UUID
 * branch.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A text literal. toString gives the text itself; within an expression it is written quoted.
 */
public class StringExpr extends Expression {

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    void write(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder, boolean nested) {
        format.beforeOutput(this, sb);
        // Each double quote inside is doubled, so the value a"b is written as "a""b". The hooks
        // still run around it.
        sb.append('"').append(value.replace("\"", "\"\"")).append('"');
        format.afterOutput(this, sb);
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        sb.append(value);
    }
}
