// Stand-in for the host's MapFunction type, named by AbsDataSet's signatures only; no caller uses its members.
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {

    private static final long serialVersionUID = 1L;
}
