/*
 * Base output node. DAGTree.buildOutput fills it through the setters and buildRowMeta, and the job
 * then asks it for an output through buildAlgoOutput. Subclasses override buildAlgoOutput and read
 * the protected fields directly.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * An output node of a job tree: the node it writes from (parent), its type, params and layout. This class builds
 * the DATASET and MEM outputs, whose rows the job's callback reads back; subclasses build the other types.
 */
public class DataSetOutputNode implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String number;
    protected String parent;
    protected OutputTypeEnum type;
    /**
     * Never null after DAGTree.buildOutput, which puts an empty object in place of missing params.
     */
    protected Map<String, Object> params;
    protected RowMeta rowMeta;

    /** The layout of the "rowMeta" array; none (or an empty one) keeps the rows' own layout. */
    public RowMeta buildRowMeta(JSONObject jsonObject) {
        JSONArray array = jsonObject.getJSONArray("rowMeta");
        // An absent layout is stored as null rather than as an empty layout. DataModelDbOutputNode
        // rejects that null, while this class passes it on.
        rowMeta = array == null || array.isEmpty() ? null : ScheduleUtils.toRowMeta(array);
        return rowMeta;
    }

    public Output buildAlgoOutput() {
        // rowMeta is passed as it stands, null included.
        return new DataSetOutput(rowMeta);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public OutputTypeEnum getType() {
        return type;
    }

    public void setType(OutputTypeEnum type) {
        this.type = type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
