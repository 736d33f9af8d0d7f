/*
 * Turns a field-selection node into a pass-through MAP step with func EMPTY and an empty express,
 * so only its row meta carries the selected fields, built from the fields IntegratedModeUtils
 * resolves for the node. Parent and longnumber come from the upstream node found through the
 * edges, and are left unset when there is none.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;

public class NodeConvertFieldSelect extends NodeConvertBase {
    public NodeConvertFieldSelect(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    public NodeConvertBase convert() {
        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);
        List<TableField> fields = IntegratedModeUtils.getFields(node, totalNodes, totalEdges);

        setType(TransferTypeEnum.MAP);
        setNumber(node.getAliasNumber());
        setFunc(MapFuncTypeEnum.EMPTY.name());
        if (parent != null) {
            setParent(new HashSet<String>(Collections.singletonList(parent.getAliasNumber())));
            // Example: parent number "src" and node number "sel" give "src,sel". Plain numbers are
            // used here, while the parent set holds alias numbers.
            setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        setExpress(new JSONObject());
        setRowMeta(convert2RowMeta(fields));
        return this;
    }
}
