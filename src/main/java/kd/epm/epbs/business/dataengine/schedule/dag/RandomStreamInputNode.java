/*
 * Describes a generated input. buildAlgoInput hands the layout, batchSize and the per-field
 * candidate values to RandomStreamInput.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.Map;

import kd.bos.algo.Input;
import kd.epm.epbs.business.dataengine.computing.inputs.RandomStreamInput;

/**
 * batchSize rows of random values, picked from the candidate values of a field where given.
 */
public class RandomStreamInputNode extends InputNode {

    private static final long serialVersionUID = 1L;

    /**
     * Zero until set, and passed on without any check.
     */
    private int batchSize;
    /**
     * Keyed by field name. It is null until set and is passed as it stands.
     */
    private Map<String, Object[]> values;

    @Override
    public Input buildAlgoInput() {
        return new RandomStreamInput(rowMeta, batchSize, values);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public Map<String, Object[]> getValues() {
        return values;
    }

    public void setValues(Map<String, Object[]> values) {
        this.values = values;
    }
}
