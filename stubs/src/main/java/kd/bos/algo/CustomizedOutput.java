// Stand-in for the host's user-written job output: opened, written one value array per row, closed.
package kd.bos.algo;

public interface CustomizedOutput extends Output {

    void open();

    void write(Object[] values);

    void close();
}
