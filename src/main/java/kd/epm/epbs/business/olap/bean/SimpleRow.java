/*
 * Gives a `Row` with no member dictionary; `MDResultSetReader` allocates one for each row it
 * returns.
 */
package kd.epm.epbs.business.olap.bean;

/**
 * A row of its own, not reused for the next read.
 */
public class SimpleRow extends Row {

    private static final long serialVersionUID = 1L;

    public SimpleRow(MDResultSetMetaData metaData) {
        super(metaData);
    }
}
