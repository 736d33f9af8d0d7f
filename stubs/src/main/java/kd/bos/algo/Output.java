// Stand-in for the host's job output: where a job's rows go.
package kd.bos.algo;

import java.io.Serializable;

public interface Output extends Serializable {

    RowMeta getRowMeta();
}
