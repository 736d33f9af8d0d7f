/*
 * Holds the two corner cells of a cell range and writes them as start:end through
 * ExcelUtils.xy2Pos. It is a Functional node, so Expression.write writes its UUID instead of this
 * text when an encoder is given, or when the node is nested and already has a UUID.
 */
package kd.epm.epbs.common.formula.expr;

import java.util.function.Function;

import kd.epm.epbs.common.formula.ICustomerFormat;
import kd.epm.epbs.common.util.ExcelUtils;

/**
 * A rectangle of cells, corners included; rows and columns are 1-based.
 */
public class AreaExpr extends Expression implements Functional {

    private final int start_row;
    private final int start_col;
    private final int end_row;
    private final int end_col;

    public AreaExpr(int startRow, int startCol, int endRow, int endCol) {
        this.start_row = startRow;
        this.start_col = startCol;
        this.end_row = endRow;
        this.end_col = endCol;
    }

    public int getStart_row() {
        return start_row;
    }

    public int getStart_col() {
        return start_col;
    }

    public int getEnd_row() {
        return end_row;
    }

    public int getEnd_col() {
        return end_col;
    }

    @Override
    protected void writeSelf(StringBuffer sb, ICustomerFormat format, Function<Expression, String> encoder) {
        // xy2Pos takes the column first, then the row. The corners are written in the order given,
        // with no swapping, unlike AreaReference.
        sb.append(ExcelUtils.xy2Pos(start_col, start_row)).append(':').append(ExcelUtils.xy2Pos(end_col, end_row));
    }
}
