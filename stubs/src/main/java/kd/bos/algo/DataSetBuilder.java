// Stand-in for the host's dataset builder: collects rows of one layout into a dataset.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Row row);

    DataSetBuilder append(Object[] values);

    DataSet build();
}
