/*
 * Turns job JSON into a DAG tree and runs a planted tree as one algo job session. submit first
 * makes a dataset for every input node, then walks back from each output through its parent chain,
 * building each transfer once on demand and keeping it by node number, so a node feeding several
 * outputs becomes one step. A set of the nodes on the current path catches a node that reads
 * itself. The envs given at planting reach every function built unless submit gets others; the
 * callback receives the session and the outputs only after commit, or at once for a null job.
 */
package kd.epm.epbs.business.dataengine.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.ConditionFilterFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.EmptyRowFilterFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.filter.FilterExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.flatmap.DBStreamFlatMapFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.join.JoinFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.map.EmptyMapFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.map.MapFunctionFactory;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.AbsReduceFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.AggregateReduceFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.R2CReduceFunction;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.ReduceExpress;
import kd.epm.epbs.business.dataengine.computing.funcs.reduce.SumReduceFunction;
import kd.epm.epbs.business.dataengine.enums.computing.FilterFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.DataSetOutputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.InputNode;
import kd.epm.epbs.business.dataengine.schedule.dag.JoinDAGTree;
import kd.epm.epbs.business.dataengine.schedule.dag.TransferNode;

/**
 * Plants job JSON as a tree and runs it as a job: each input becomes a dataset, each transfer a step on the
 * dataset of the node it reads (a join on its two numbered nodes), each output takes its parent's rows; after the
 * commit the callback gets the session and the outputs by output number.
 */
public class JobWrapper {

    /**
     * Loaded by name only when a flat map asks for MDD_STREAM, so if the class cannot be loaded,
     * only such jobs fail, with a KDBizException from flatMap.
     */
    private static final String MDD_STREAM_FLATMAP =
            "kd.epm.epbs.business.dataengine.computing.funcs.flatmap.MDDStreamFlatMapFunction";

    /**
     * Kept only for getType; planting and running never read it.
     */
    private final JobTypeEnum type;

    public JobWrapper(JobTypeEnum type) {
        this.type = type;
    }

    public JobTypeEnum getType() {
        return type;
    }

    /** Builds a tree from the JSON with the environment (inputs resolve their parameters from it) and plants it. */
    public void treePlanting(DAGForest forest, String json, FuncEnv... envs) {
        // A null varargs array becomes an empty one, so the tree and the functions built from it
        // never get a null array.
        FuncEnv[] e = envs == null ? new FuncEnv[0] : envs;
        DAGTree tree = new JoinDAGTree();
        // buildFromJson receives the envs as an argument because inputs resolve their parameters
        // while the tree is built; setEnvs then keeps them for doSubmit.
        tree.buildFromJson(json, e);
        tree.setEnvs(e);
        forest.plant(tree);
    }

    /** Runs the tree with the environment it was planted with. */
    public void doSubmit(DAGTree tree, OutputCallback callback) {
        // Passes the planted envs explicitly; submit would also fall back to them if given null.
        submit(tree, callback, tree.getEnvs());
    }

    /** Runs the tree; the functions see envs, or the planting environment when envs is null. */
    public void submit(DAGTree tree, OutputCallback callback, FuncEnv... envs) {
        // Only a null array falls back to the planted envs; an explicitly empty array runs the
        // functions with no variables.
        FuncEnv[] e = envs == null ? tree.getEnvs() : envs;
        // The session is named after the tree; submit commits but never closes it, so closing is
        // left to the callback, and with no callback it stays open.
        JobSession session = new JobSession(tree.getName());
        // LinkedHashMap keeps the outputs in the order the tree lists them, so the callback sees
        // them in that order.
        Map<String, Output> outputs = new LinkedHashMap<>();
        // A null job builds and commits nothing, but the callback still runs, with an open session
        // and an empty output map.
        if (!tree.isNullJob()) {
            Map<String, DataSetX> sets = new HashMap<>();
            // Every input becomes a dataset up front, keyed by its node number, which transfers
            // and outputs name as their parent.
            for (InputNode in : tree.getInputs()) {
                Input input = in.buildAlgoInput();
                sets.put(in.getNumber(), session.fromInput(input));
            }
            // Numbers of the transfers being built on the current recursion path, used to detect a
            // node that reads itself.
            Set<String> running = new HashSet<>();
            for (DataSetOutputNode out : tree.getOutputs()) {
                // Transfers are built lazily from each output's parent; a transfer feeding two
                // outputs is built once and its dataset reused from sets.
                DataSetX ds = dataSet(tree, out.getParent(), sets, running, e);
                Output output = out.buildAlgoOutput();
                RowMeta meta = output.getRowMeta();
                // A declared layout whose field names differ from the dataset's (in count, order
                // or spelling, case ignored) gets an EmptyMapFunction in between; e.g. dataset
                // fields (a, b) feeding an output declared (b, a) are mapped, while (A, B) against
                // (a, b) pass unchanged.
                if (meta != null && !sameLayout(meta, ds.getRowMeta())) {
                    ds = ds.map(new EmptyMapFunction(ds.getRowMeta(), new FuncExpress(), meta, tree.getName()));
                }
                ds.output(output);
                outputs.put(out.getNumber(), output);
            }
            // commit comes after every output is wired, so the callback reads results of the
            // complete job.
            session.commit();
        }
        if (callback != null) {
            callback.access(session, outputs);
        }
    }

    /**
     * Compares field count, then names position by position ignoring case; types and aliases are
     * not compared.
     */
    private static boolean sameLayout(RowMeta a, RowMeta b) {
        if (a.getFieldCount() != b.getFieldCount()) {
            return false;
        }
        for (int i = 0; i < a.getFieldCount(); i++) {
            if (!a.getFieldName(i).equalsIgnoreCase(b.getFieldName(i))) {
                return false;
            }
        }
        return true;
    }

    /** The dataset of an input or transfer number, building transfers on first use. */
    private DataSetX dataSet(DAGTree tree, String number, Map<String, DataSetX> sets, Set<String> running,
                             FuncEnv[] envs) {
        // Inputs and transfers built earlier return here at once, which also ends the recursion at
        // the input datasets.
        DataSetX ds = sets.get(number);
        if (ds != null) {
            return ds;
        }
        TransferNode t = tree.getTransferMap().get(number);
        // A number that names neither an input nor a transfer cannot be resolved, so the job fails
        // with the tree's title in the message.
        if (t == null) {
            throw new KDBizException("Job " + tree.getTitle() + ": no input or transfer node " + number + ".");
        }
        // add returns false when the number is already on the path, so a cycle such as A reading B
        // reading A fails here instead of recursing until the stack overflows.
        if (!running.add(number)) {
            throw new KDBizException("Job " + tree.getTitle() + ": node " + number + " reads itself.");
        }
        String jobName = tree.getName();
        if (t.getType() == TransferTypeEnum.JOIN) {
            // A join reads the nodes named in express.numbers (e.g. left rows, right stored); both
            // are built first so the join factory finds them in sets.
            JSONObject numbers = t.getExpress() == null ? null : t.getExpress().getJSONObject("numbers");
            if (numbers != null) {
                for (Object n : numbers.values()) {
                    dataSet(tree, String.valueOf(n), sets, running, envs);
                }
            }
            // The factory gets a fresh empty set rather than running, so it does not see the
            // current path.
            ds = JoinFunctionFactory.factory(t, jobName, sets, new HashSet<>(), envs);
        } else {
            // A non-join reads its first parent; with several parents only the one the set's
            // iterator yields first is used, and with none the node's input number.
            String parent = t.getParents().isEmpty() ? t.getInputNumber() : t.getParents().iterator().next();
            if (parent == null) {
                throw new KDBizException("Job " + tree.getTitle() + ": transfer " + number + " has no parent.");
            }
            DataSetX in = dataSet(tree, parent, sets, running, envs);
            ds = step(t, in, jobName, envs);
        }
        // Stored before the node leaves the path, so later readers reuse this dataset; removing it
        // from running lets a second reader on another branch reach it without a cycle error.
        sets.put(number, ds);
        running.remove(number);
        return ds;
    }

    /**
     * Builds one non-join transfer on the dataset of its parent.
     */
    private DataSetX step(TransferNode t, DataSetX in, String jobName, FuncEnv[] envs) {
        RowMeta inMeta = in.getRowMeta();
        // An empty declared layout means the step keeps its input layout; e.g. a reduce node with
        // no rowMeta produces the input's fields.
        RowMeta outMeta = t.getRowMeta().getFieldCount() > 0 ? t.getRowMeta() : inMeta;
        switch (t.getType()) {
            case MAP:
                // MAP does not get outMeta from here; MapFunctionFactory receives the node itself
                // with the input layout.
                return in.map(MapFunctionFactory.factory(t, jobName, envs, inMeta));
            case FLATMAP:
                return in.flatMap(flatMap(t, inMeta, outMeta, jobName, envs));
            case FILTER:
                return in.filter(filter(t, inMeta, jobName, envs));
            case REDUCE:
            // COGROUP is built the same way as REDUCE, grouping and reducing its single input.
            case COGROUP:
                ReduceExpress express = reduceExpress(t.getExpress(), envs);
                // getGroupBy holds whatever reduceExpress set, and stays unset when the JSON has
                // no groupby array.
                return in.groupBy(express.getGroupBy()).reduceGroup(reduce(t, express, inMeta, outMeta, jobName));
            // The group-combine kinds end here; JOIN never reaches step, as dataSet handles it.
            default:
                throw new KDBizException("Transfer type " + t.getType() + " of " + t.getNumber() + " is not supported.");
        }
    }

    private static FlatMapFunction flatMap(TransferNode t, RowMeta inMeta, RowMeta outMeta, String jobName,
                                           FuncEnv[] envs) {
        // The express is resolved against envs before the class is chosen, so either flat map gets
        // the same parameters.
        FuncExpress express = FunctionFactory.buildFuncExpress(t.getExpress(), envs);
        if (MapFuncTypeEnum.getBy(t.getFunc()) == MapFuncTypeEnum.MDD_STREAM) {
            try {
                // Looked up by class name and by its constructor of input layout, express, output
                // layout and job name; a missing class or constructor becomes a KDBizException.
                return (FlatMapFunction) Class.forName(MDD_STREAM_FLATMAP)
                        .getConstructor(RowMeta.class, FuncExpress.class, RowMeta.class, String.class)
                        .newInstance(inMeta, express, outMeta, jobName);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("MDD_STREAM flat map is not available: " + e);
            }
        }
        // Every func other than MDD_STREAM, including DB_STREAM, null or an unknown name, builds
        // the DB stream flat map.
        return new DBStreamFlatMapFunction(inMeta, express, outMeta, jobName);
    }

    private static FilterFunction filter(TransferNode t, RowMeta inMeta, String jobName, FuncEnv[] envs) {
        FilterExpress express = new FilterExpress();
        express.setEnvs(envs);
        // An EMPTY filter needs no condition, so it is returned before the node's JSON is read.
        if (FilterFuncTypeEnum.getBy(t.getFunc()) == FilterFuncTypeEnum.EMPTY) {
            return new EmptyRowFilterFunction(inMeta, express, jobName);
        }
        // A node without express still gets a condition filter, with a null condition and no
        // parameters.
        JSONObject json = t.getExpress() == null ? new JSONObject() : t.getExpress();
        express.setCondition(json.getString("condition"));
        JSONArray params = json.getJSONArray("params");
        List<Object> values = new ArrayList<>();
        Map<String, FuncEnv> envMap = new HashMap<>();
        // Envs are keyed by their key; a later env with the same key replaces an earlier one.
        for (FuncEnv env : envs) {
            envMap.put(env.getKey(), env);
        }
        // Parameters are resolved in their JSON order and handed to the express as one array.
        for (int i = 0; params != null && i < params.size(); i++) {
            values.add(ScheduleUtils.getParamValue(params.getJSONObject(i), envMap));
        }
        express.setConditionParams(values.toArray());
        return new ConditionFilterFunction(inMeta, express, jobName);
    }

    /**
     * Reads the reduce parameters through FunctionFactory.buildParams and the grouping columns
     * from groupby, a JSON array of column names such as ["org","period"].
     */
    private static ReduceExpress reduceExpress(JSONObject json, FuncEnv[] envs) {
        ReduceExpress express = new ReduceExpress();
        express.setEnvs(envs);
        if (json != null) {
            FunctionFactory.buildParams(json, express);
            JSONArray groupBy = json.getJSONArray("groupby");
            if (groupBy != null) {
                express.setGroupBy(groupBy.toArray(new String[0]));
            }
        }
        return express;
    }

    private static AbsReduceFunction reduce(TransferNode t, ReduceExpress express, RowMeta inMeta, RowMeta outMeta,
                                            String jobName) {
        // All three reduce kinds have branches, and getBy turns a null or unknown func into SUM,
        // so the default branch is not reached by the current constants.
        switch (ReduceFuncTypeEnum.getBy(t.getFunc())) {
            case DYAGGR:
                return new AggregateReduceFunction(inMeta, express, outMeta, jobName);
            case SUM:
                return new SumReduceFunction(inMeta, express, outMeta, jobName);
            case R2C:
                return new R2CReduceFunction(inMeta, express, outMeta, jobName);
            default:
                throw new KDBizException("Reduce " + t.getFunc() + " of " + t.getNumber() + " is not supported.");
        }
    }
}
