// Stand-in for the host's dataset row iterator: remembers whether a row has been taken from it.
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public class InnerRowIterator implements Iterator<Row> {

    private final Iterator<? extends Row> rows;

    private boolean itered;

    public InnerRowIterator(Iterator<? extends Row> rows) {
        this.rows = rows;
    }

    public boolean hasItered() {
        return itered;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        itered = true;
        return rows.next();
    }
}
