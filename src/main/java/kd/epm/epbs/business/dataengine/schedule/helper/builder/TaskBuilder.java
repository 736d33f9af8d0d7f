/*
 * Collects input, transfer and output node entities into three ordered lists, and remembers the
 * number of the node added last. Nodes are wired by adding parent numbers. The no-argument link()
 * chains only the newest transfer, so call it right after each addTransfer. link(from, to)
 * attaches an explicit parent by number, and link(from) targets the node added last. submit
 * serializes the lists to JSON and passes them to a job wrapper chosen by the job type. The
 * wrapper plants that JSON into a fresh DAGForest and then submits the forest's top with the
 * callback and environments.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;
import kd.epm.epbs.business.dataengine.enums.schedule.JobTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.JobWrapper;
import kd.epm.epbs.business.dataengine.schedule.JobWrapperFactory;
import kd.epm.epbs.business.dataengine.schedule.dag.DAGForest;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OutputEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;

public class TaskBuilder {

    /**
     * Node type codes accepted by nodeBuilderFactory; any other value makes it throw
     * IllegalArgumentException.
     */
    public static final int INPUT = 1;
    public static final int TRANSFER = 2;
    public static final int OUTPUT = 3;

    private final JobTypeEnum type;
    private final LinkedList<InputSourceEntity> inputs;
    private final LinkedList<TransferEntityV2> transfers;
    private final LinkedList<OutputEntity> outputs;
    /**
     * Number of the most recently added node of any kind; it is null until the first add, and
     * link(String) uses it as its target.
     */
    private String currentNodeNumber;


    public TaskBuilder(JobTypeEnum type){
        this.type = type;
        inputs = new LinkedList<>();
        transfers = new LinkedList<>();
        outputs = new LinkedList<>();
    }

    public static TaskBuilder build(JobTypeEnum type){
        return new TaskBuilder(type);
    }

    public TaskBuilder addInput(InputSourceEntity inputEntity) {
        this.inputs.add(inputEntity);
        currentNodeNumber = inputEntity.getNumber();
        return this;
    }

    public TaskBuilder addTransfer(TransferEntityV2 transferEntity) {
        this.transfers.add(transferEntity);
        currentNodeNumber = transferEntity.getNumber();
        return this;
    }

    public TaskBuilder addOutput(OutputEntity outputEntity) {
        outputs.add(outputEntity);
        currentNodeNumber = outputEntity.getNumber();
        return this;
    }

    /**
     * 单输入源自动连接，默认源是最后节点，只有一个
     */
    public TaskBuilder link() {
        // With no transfers there is nothing to chain, so an input-only or output-only task is
        // left unlinked.
        if(transfers.isEmpty()){
            return this;
        }
        // The first transfer takes the last input as its parent, and LinkedList.getLast throws
        // NoSuchElementException if no input was added yet. Later transfers take the one before
        // them: with transfers [t1, t2], t2 gains parent t1.
        if(transfers.size() == 1){
            transfers.getLast().getParent().add(inputs.getLast().getNumber());
        }else {
            transfers.getLast().getParent().add(transfers.get(transfers.size()-2).getNumber());
        }
        return this;
    }

    /**
     * 多入参时，手动连接
     */
    public TaskBuilder link(String from,String to) {
        //1.遍历中间转换节点
        boolean linked = false;
        // Only the first transfer whose number equals to gets the parent, and its parent list
        // grows rather than being replaced.
        for (TransferEntityV2 transfer : transfers) {
            if(transfer.getNumber().equals(to)){
                transfer.getParent().add(from);
                linked = true;
                break;
            }
        }
        if(linked){
            return this;
        }

        // Outputs are checked only when no transfer matched. Every output with that number gets
        // setParent, replacing any earlier parent. If nothing matches, the call changes nothing
        // and raises no error.
        for (OutputEntity output : outputs) {
            if(output.getNumber().equals(to)){
                output.setParent(from);
            }
        }
        return this;
    }


    /**
     * 当前节点前加一个源
     */
    public TaskBuilder link(String from) {
        return link(from,getCurrentNodeNumber());
    }


    public String getCurrentNodeNumber() {
        return currentNodeNumber;
    }

    /**
     * The cast to T is unchecked, so asking for the wrong builder type fails with
     * ClassCastException at the caller's assignment, not here.
     */
    public <T extends INodeBuilder<?,?>> T nodeBuilderFactory(int nodeType){
        switch (nodeType){
            case TRANSFER:
                return (T) new TransferEntityBuilder();
            case OUTPUT:
                return (T) new OutputEntityBuilder();
            case INPUT:
                return (T) new InputEntityBuilder();
        }
        throw new IllegalArgumentException("Unknown nodeType: " + nodeType);
    }


    public String toJson(){
        Map<String,Object> map = new HashMap<>();

        // Inputs are nested as input -> sources, while transfers and outputs sit at the top level
        // of the JSON.
        Map<String,LinkedList<InputSourceEntity>> sources = new HashMap<>(2);
        sources.put("sources",inputs);

        map.put("input",sources);
        map.put("transfers",transfers);
        map.put("outputs",outputs);
        return JSON.toJSONString(map);
    }


    /**
     * Each call re-serializes the current lists and builds a new DAGForest, so nodes or links
     * added after one submit are included in the next.
     */
    public void submit(OutputCallback callback, FuncEnv... envs){
        JobWrapper wrapper = JobWrapperFactory.factory(type);
        DAGForest dagForest = new DAGForest();
        wrapper.treePlanting(dagForest,this.toJson(),envs);
        wrapper.submit(dagForest.getTop(),callback,envs);
    }

}
