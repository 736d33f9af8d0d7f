/*
 * Abstract base of a job tree read from JSON. Subclasses implement buildFromJson and buildTransfer
 * and use the protected helpers here. The helpers read the title, turn "transfers" into nodes
 * keyed by number, link parents and children, pass row layouts down, and create the output nodes.
 * Transfer nodes live in transferMap in insertion order, and outputs are appended to a list that
 * is never replaced. Calls must follow data order: extendsRowMeta reads the parent's output
 * layout, so the parent's own input layout must be set first, and both linking helpers need the
 * child already in the map.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;

/**
 * A job as a tree of input, transfer and output nodes, built from the job JSON
 * {"input":{"sources":[...]},"transfers":[...],"outputs":[...]}.
 */
public abstract class DAGTree implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These output classes are named by string and created by reflection in newOutputNode, so
     * renaming or moving one fails only at run time, with a KDBizException.
     */
    private static final String CONFIG_RULE_TARGET_NODE =
            "kd.epm.epbs.business.dataengine.schedule.dag.ConfigRuleTargetDataSetOutputNode";
    private static final String DATA_MODEL_DB_NODE =
            "kd.epm.epbs.business.dataengine.schedule.dag.DataModelDbOutputNode";
    private static final String RULE_DATASET_NODE =
            "kd.epm.epbs.business.dataengine.schedule.dag.RuleDataSetOutputNode";

    private final String name;
    private String title;
    private boolean nullJob;
    /**
     * Starts as an empty array rather than null, and setEnvs keeps it that way by turning null
     * into an empty array.
     */
    private FuncEnv[] envs = new FuncEnv[0];
    /**
     * Insertion-ordered, so iteration follows the order of the "transfers" array.
     */
    protected Map<String, TransferNode> transferMap = new LinkedHashMap<>();
    private List<InputNode> inputs = new ArrayList<>();
    private final List<DataSetOutputNode> outputs = new ArrayList<>();

    protected DAGTree(String name) {
        this.name = name;
        // The title stays equal to the name until buildConfig finds a "name" key.
        this.title = name;
    }

    public abstract void buildFromJson(String json, FuncEnv[] envs);

    public abstract Map<String, TransferNode> buildTransfer(JSONObject jsonObject, RowMeta inMeta);

    /** The optional job "name" shown as the title. */
    protected void buildConfig(JSONObject jsonObject) {
        if (jsonObject.containsKey("name")) {
            title = jsonObject.getString("name");
        }
    }

    /** One node per "transfers" entry, by number, in array order. */
    protected Map<String, TransferNode> toTransferMap(JSONArray transArray) {
        // Twice the entry count as capacity keeps the map under the default load factor. A later
        // entry whose number is already present replaces the earlier node but keeps the first
        // position in the order.
        Map<String, TransferNode> map = new LinkedHashMap<>(transArray.size() * 2);
        for (int i = 0; i < transArray.size(); i++) {
            TransferNode node = TransferNode.fromJson(transArray.getJSONObject(i));
            map.put(node.getNumber(), node);
        }
        return map;
    }

    /** Records that number reads parent, and, for a transfer parent, that parent is read by number. */
    protected void setRelationship(String number, Map<String, TransferNode> map, String parent) {
        // Throws NullPointerException when number is not in the map. A parent missing from the
        // map, such as an input number, is recorded only on the child side, and the sets ignore a
        // repeated link.
        map.get(number).getParents().add(parent);
        TransferNode p = map.get(parent);
        if (p != null) {
            p.getChildren().add(number);
        }
    }

    /** The node's input layout: the input's layout, or (null for a transfer parent) the parent's output layout. */
    protected void extendsRowMeta(String number, Map<String, TransferNode> map, String parent, RowMeta meta) {
        // Example: with meta null and parent "t1" in the map, the child's input layout becomes
        // t1's getOutRowMeta. With meta null and an unknown parent it becomes null. A non-null
        // meta always wins.
        TransferNode p = map.get(parent);
        map.get(number).setInRowMeta(meta != null ? meta : p == null ? null : p.getOutRowMeta());
    }

    /** One node per "outputs" entry {number, parent, type, params, rowMeta}. */
    protected void buildOutput(JSONObject jsonObject, Map<String, TransferNode> transferMap) {
        // A job without an "outputs" array gets no output nodes. The list is appended to, so a
        // second call adds the outputs again.
        JSONArray array = jsonObject.getJSONArray("outputs");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // The type is resolved before the node is created because it selects the node class.
            OutputTypeEnum type = OutputTypeEnum.getBy(obj.getString("type"));
            DataSetOutputNode node = newOutputNode(type);
            node.setNumber(obj.getString("number"));
            node.setParent(obj.getString("parent"));
            node.setType(type);
            JSONObject params = obj.getJSONObject("params");
            // A missing params object becomes an empty one, so subclasses can read keys without a
            // null check.
            node.setParams(params == null ? new JSONObject() : params);
            node.buildRowMeta(obj);
            outputs.add(node);
        }
    }

    /**
     * The node class of an output type. The model-writing outputs live with the model services, so they are
     * looked up by name.
     */
    private static DataSetOutputNode newOutputNode(OutputTypeEnum type) {
        // DB and DATA_MODEL share one class, and every type not listed gets the base node. A null
        // type makes the switch throw NullPointerException.
        String cls;
        switch (type) {
            case CONFIG_RULE_TARGET_DATASET:
                cls = CONFIG_RULE_TARGET_NODE;
                break;
            case DB:
            case DATA_MODEL:
                cls = DATA_MODEL_DB_NODE;
                break;
            case RULE_DATASET:
                cls = RULE_DATASET_NODE;
                break;
            default:
                return new DataSetOutputNode();
        }
        try {
            // Needs an accessible no-argument constructor. Any reflective failure becomes a
            // KDBizException that names the type.
            return (DataSetOutputNode) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Output type " + type + " is not available: " + e);
        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNullJob() {
        return nullJob;
    }

    public void setNullJob(boolean nullJob) {
        this.nullJob = nullJob;
    }

    public FuncEnv[] getEnvs() {
        return envs;
    }

    public void setEnvs(FuncEnv[] envs) {
        this.envs = envs == null ? new FuncEnv[0] : envs;
    }

    public Map<String, TransferNode> getTransferMap() {
        return transferMap;
    }

    public List<InputNode> getInputs() {
        return inputs;
    }

    public void setInputs(List<InputNode> inputs) {
        this.inputs = inputs;
    }

    public List<DataSetOutputNode> getOutputs() {
        return outputs;
    }
}
