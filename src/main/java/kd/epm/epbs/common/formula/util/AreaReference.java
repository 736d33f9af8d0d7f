/*
 * Turns two opposite corners into a normalized rectangle of CellReference objects, so top-left
 * always comes before bottom-right. It is written as topLeft:bottomRight.
 */
package kd.epm.epbs.common.formula.util;

/**
 * A rectangle of cells given by two corners in any order; rows and columns are 1-based.
 */
public class AreaReference {

    private final CellReference topLeft;
    private final CellReference bottomRight;

    public AreaReference(int startRow, int startCol, int endRow, int endCol) {
        // Min and max are taken per axis, so the corners (row 2, col 3) and (row 5, col 1) give
        // top-left row 2, col 1 and bottom-right row 5, col 3.
        this.topLeft = new CellReference(Math.min(startRow, endRow), Math.min(startCol, endCol));
        this.bottomRight = new CellReference(Math.max(startRow, endRow), Math.max(startCol, endCol));
    }

    /**
     * Returns {top-left, bottom-right}.
     */
    public CellReference[] getCells() {
        // A new two-element array is built on each call, so changing it does not change this area.
        return new CellReference[]{topLeft, bottomRight};
    }

    @Override
    public String toString() {
        return topLeft + ":" + bottomRight;
    }
}
