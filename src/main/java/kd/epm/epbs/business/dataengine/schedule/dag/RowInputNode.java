/*
 * Feeds rows supplied in code to the job as an input, paired with the node's layout.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.epm.epbs.business.dataengine.computing.inputs.RowInput;

/**
 * Rows handed to the job in the environment (FuncEnv.ROW_INPUT_KEY), laid out as the node's layout.
 */
public class RowInputNode extends InputNode {

    private static final long serialVersionUID = 1L;

    /**
     * Not read from JSON. Set it with setRows before buildAlgoInput, otherwise RowInput receives
     * null.
     */
    @JSONField(deserialize = false)
    private List<Row> rows;

    @Override
    public Input buildAlgoInput() {
        return new RowInput(rows, rowMeta);
    }

    public List<Row> getRows() {
        return rows;
    }

    @JSONField(deserialize = false)
    public void setRows(List<Row> rows) {
        this.rows = rows;
    }
}
