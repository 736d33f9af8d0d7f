// Stand-in for the host's pending join of two datasets: key pairs, then the fields to keep from each side.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** The joined rows: leftFields then rightFields, each "name" or "name as alias"; a missing side gives nulls. */
    DataSet select(String[] leftFields, String[] rightFields);
}
