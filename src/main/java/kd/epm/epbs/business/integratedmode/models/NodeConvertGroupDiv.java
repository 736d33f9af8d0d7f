/*
 * Builds the MAP step with func "div" that follows a group node's own step. Its parent is the
 * node's alias number, and its number is that alias plus "_DIV". Each summary field that lists
 * Average adds one divide entry, with alias fromTable_number plus "div", the Sum column as
 * dividend and the Count column as divisor. Row meta comes from the divConvertTransfer result
 * through IntegratedModeUtils.getFields.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.GroupBySummaryField;
import kd.epm.epbs.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class NodeConvertGroupDiv extends NodeConvertBase {


    public NodeConvertGroupDiv(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {
        setType(TransferTypeEnum.MAP);
        // 用函数节点编号+DIV标识
        setNumber(node.getAliasNumber() + "_DIV");
        setFunc("div");
        setParent(new HashSet<String>(Collections.singletonList(node.getAliasNumber())));
        // Example: node number "g1" gives longnumber "g1_DIV,g1".
        setLongnumber(node.getNumber() + "_DIV" + "," + node.getNumber());

        FlowNodeSerialize newNode = IntegratedModeUtils.divConvertTransfer(node);
        setRowMeta(convert2RowMeta(IntegratedModeUtils.getFields(newNode, totalNodes, totalEdges)));

        List<JSONObject> divs = new ArrayList<>(0);

        for (GroupBySummaryField field : newNode.getGroup().getSummaryFields()) {
            // Only fields that list Average produce a divide entry; all others are skipped.
            if (CollectionUtils.isEmpty(field.getSummaryType())
                    || !field.getSummaryType().contains(GroupBySummaryTypeEnum.Average)) {
                continue;
            }
            JSONObject param = new JSONObject();
            param.put("alias", field.getFromTable() + "_" + field.getNumber() + "div");
            // Dividend and divisor follow the same fromTable_number plus type-code pattern that
            // NodeConvertGroup uses to name its Sum and Count columns.
            param.put("dividend", field.getFromTable() + "_" + field.getNumber() + GroupBySummaryTypeEnum.Sum.getCode());
            param.put("divisor", field.getFromTable() + "_" + field.getNumber() + GroupBySummaryTypeEnum.Count.getCode());
            param.put("cons", "00");
            divs.add(param);
        }

        JSONObject express = new JSONObject();
        express.put("divs", divs);
        setExpress(express);

        return this;
    }


}
