// Stand-in for the host's job row collector: receives the rows a function emits.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
