/*
 * Holds one equality condition of a join as two immutable TabFields. Left and right keep the order
 * they were given in.
 */
package kd.epm.epbs.business.relation.storage.join;

/**
 * A join condition: the left field equals the right field.
 */
public class JoinFieldPair {

    private final TabField leftColumn;
    private final TabField rightColumn;

    public JoinFieldPair(TabField leftColumn, TabField rightColumn) {
        this.leftColumn = leftColumn;
        this.rightColumn = rightColumn;
    }

    public TabField getLeftColumn() {
        return leftColumn;
    }

    public TabField getRightColumn() {
        return rightColumn;
    }
}
