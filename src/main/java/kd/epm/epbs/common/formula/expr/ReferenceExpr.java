/*
 * Holds one cell's position and writes it through ExcelUtils.xy2Pos. It is a Functional node, so
 * it is written as its UUID instead when encoded, or when nested with a UUID already set.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.util.ExcelUtils;

/**
 * A single cell; row and column are 1-based.
 */
public class ReferenceExpr extends Expression implements Functional {

    private final int row;
    private final int col;

    public ReferenceExpr(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        // xy2Pos takes the column, then the row, which is the reverse of the constructor's row,
        // col order.
        sb.append(ExcelUtils.xy2Pos(col, row));
    }
}
