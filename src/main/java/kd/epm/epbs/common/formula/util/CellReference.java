/*
 * Holds one cell's row and column and writes them through ExcelUtils.xy2Pos, column first.
 */
package kd.epm.epbs.common.formula.util;

import kd.epm.epbs.common.util.ExcelUtils;

/**
 * One cell; row and column are 1-based.
 */
public class CellReference {

    private final int row;
    private final short col;

    public CellReference(int row, int col) {
        this.row = row;
        // The column is narrowed to short, so only values from -32768 to 32767 keep their value.
        this.col = (short) col;
    }

    public int getRow() {
        return row;
    }

    public short getCol() {
        return col;
    }

    @Override
    public String toString() {
        return ExcelUtils.xy2Pos(col, row);
    }
}
