// Stand-in for the host's user-written job input: an iterator of value arrays of its row layout.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    Iterator<Object[]> createIterator();

    void close();

    RowMeta getRowMeta();
}
