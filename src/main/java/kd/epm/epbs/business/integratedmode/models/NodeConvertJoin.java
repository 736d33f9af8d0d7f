/*
 * Turns a join node of the flow graph into a JOIN transfer step. It finds the two input nodes
 * named by the join config and works out the step numbers to join. It then packs those numbers and
 * the field pairs into an express object. The output columns come from
 * IntegratedModeUtils.getFields over the whole graph, keep only the checked ones, and go through
 * the inherited convert2RowMeta.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.JoinNodeConfig;
import kd.epm.epbs.common.integratedmode.TableField;

public class NodeConvertJoin extends NodeConvertBase {

    public NodeConvertJoin(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }


    @Override
    public NodeConvertJoin convert() {
        JoinNodeConfig joinConfig = node.getJoin();
        this.setType(TransferTypeEnum.JOIN);
        this.setNumber(node.getAliasNumber());
        // The function name is the join type's code in upper case.
        this.setFunc(joinConfig.getJoinType().getCode().toUpperCase());
        this.setLongnumber("");
        // Parent stays an empty set, and the longnumber stays empty. The two inputs are named only
        // through express.numbers, built below.
        this.setParent(new HashSet<>(0));
        JSONObject express = new JSONObject();
        JSONObject expressNumber = new JSONObject();
        // Inputs are looked up by id among all nodes. If no node matches, the join node itself
        // stands in for that side, so its own alias number is used.
        Optional<FlowNodeSerialize> first = totalNodes.stream().filter(x -> x.getId().equals(node.getJoin().getJoinNodeId().getNode1())).findFirst();
        FlowNodeSerialize left = first.orElse(node);
        Optional<FlowNodeSerialize> first2 = totalNodes.stream().filter(x -> x.getId().equals(node.getJoin().getJoinNodeId().getNode2())).findFirst();
        FlowNodeSerialize right = first2.orElse(node);
        String leftNumber = left.getAliasNumber();
        String rightNumber = right.getAliasNumber();
        // A table input is named by its flattened step, not its own alias. Example: alias T1 gives
        // T1_FLATMAP. If its memo has isExt true and isMddx absent or not true, it becomes
        // T1_FLATMAP_R2C. With isMddx true it stays T1_FLATMAP, and with no memo at all it also
        // stays T1_FLATMAP.
        if (left.getType() == FlowNodeTypeEnum.Table) {
            leftNumber = leftNumber + "_FLATMAP";
            if (left.getMemo() != null) {
                Boolean isExt = left.getMemo().containsKey("isExt") && Boolean.TRUE.equals(left.getMemo().get("isExt"));
                Boolean notMddx = !left.getMemo().containsKey("isMddx") || !Boolean.TRUE.equals(left.getMemo().get("isMddx"));
                if (isExt && notMddx) {
                    leftNumber = leftNumber + "_R2C";
                }
            }
        }
        // Same naming rule as the left side, applied to the right input.
        if (right.getType() == FlowNodeTypeEnum.Table) {
            rightNumber = rightNumber + "_FLATMAP";
            if (right.getMemo() != null) {
                Boolean isExt = right.getMemo().containsKey("isExt") && Boolean.TRUE.equals(right.getMemo().get("isExt"));
                Boolean notMddx = !right.getMemo().containsKey("isMddx") || !Boolean.TRUE.equals(right.getMemo().get("isMddx"));
                if (isExt && notMddx) {
                    rightNumber = rightNumber + "_R2C";
                }
            }
        }
        expressNumber.put("left", leftNumber);
        expressNumber.put("right", rightNumber);
        express.put("numbers", expressNumber);
        List<JSONObject> expressOn = new ArrayList<>(0);
        // Each configured field pair becomes one ON condition, with field1 on the left step and
        // field2 on the right, kept in config order.
        joinConfig.getJoinFields().forEach(x -> {
            JSONObject on = new JSONObject();
            on.put("left", x.getField1());
            on.put("right", x.getField2());
            expressOn.add(on);
        });
        express.put("on", expressOn);
        express.put("params", new ArrayList(0));
        express.put("selectType", JoinSelectTypeEnum.PLUS.name());
        this.setExpress(express);
        List<TableField> fields = IntegratedModeUtils.getFields(node, totalNodes, totalEdges);
        // Unchecked fields are dropped before the row meta is built.
        this.setRowMeta(convert2RowMeta(fields.stream().filter(TableField::getChecked).collect(Collectors.toList())));
        return this;
    }
}
