/*
 * Base of the formula tree, with write as the single path every node is written through. write
 * runs the format hooks, then either writes the node's UUID or calls the subclass's writeSelf,
 * which recurses into children with nested true. outputEncodeExpr sets UUIDs by calling the
 * encoder on each Functional node it reaches. output then reuses those UUIDs for nested Functional
 * nodes, so the encoding pass must run first for that substitution to happen.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;

/**
 * A node of a parsed Excel formula. A Functional node that carries a UUID is written as that UUID
 * when it appears inside another node's text, so the text reads the node's computed value.
 */
public abstract class Expression {

    /**
     * Hooks that do nothing and operators written unchanged; outputEncodeExpr and toString use it.
     */
    private static final ICustomerFormat PLAIN = new ICustomerFormat() {
        @Override
        public void beforeOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public void afterOutput(Expression ex, StringBuffer sb) {
        }

        @Override
        public String formatOP(String op) {
            return op;
        }
    };

    /**
     * Null until set, either by setUUID or by write when an encoder is given.
     */
    private String uuid;

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Writes the expression; each Functional node is replaced by the code the encoder gives for it,
     * and that code becomes the node's UUID.
     */
    public void outputEncodeExpr(StringBuffer sb, Function<Expression, String> encoder) {
        write(sb, PLAIN, encoder, false);
    }

    public void output(StringBuffer sb, ICustomerFormat format) {
        // With no encoder and nested false, a Functional root is always written in full even if it
        // has a UUID. Only its nested Functional descendants are shortened to their UUIDs.
        write(sb, format, null, false);
    }

    void write(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder, boolean nested) {
        format.beforeOutput(this, sb);
        // An encoder always wins and overwrites any earlier UUID, so a node encoded twice keeps
        // the encoder's latest answer.
        if (this instanceof Functional && encoder != null) {
            setUUID(encoder.apply(this));
            sb.append(getUUID());
        } else if (this instanceof Functional && nested && getUUID() != null) {
            sb.append(getUUID());
        } else {
            writeSelf(sb, format, encoder);
        }
        format.afterOutput(this, sb);
    }

    /**
     * Writes this node's own text; child nodes are written through write(.., nested = true).
     */
    protected abstract void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder);

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Calls writeSelf directly, so this node skips the hooks and its own UUID. Its children
        // still go through write and show their UUIDs if set.
        writeSelf(sb, PLAIN, null);
        return sb.toString();
    }
}
