/*
 * Abstract base of the input nodes. The number identifies the node, buildRowMeta sets the layout
 * from JSON, and each subclass turns its settings and that layout into a job input in
 * buildAlgoInput.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * An input node of a job tree: its number, its row layout and the job input it builds.
 */
public abstract class InputNode implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String number;

    /**
     * Excluded from fastjson deserialization, so the layout is set only through buildRowMeta.
     */
    @JSONField(deserialize = false)
    protected RowMeta rowMeta;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The layout from the node's "rowMeta" array ({name, alias, type}). */
    public RowMeta buildRowMeta(JSONObject obj) {
        // Unlike the output node, a missing array is not checked here and goes to toRowMeta as
        // null.
        rowMeta = ScheduleUtils.toRowMeta(obj.getJSONArray("rowMeta"));
        return rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public abstract Input buildAlgoInput();
}
