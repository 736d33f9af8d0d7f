/*
 * Builds an extra FLATMAP step with func DB_STREAM that follows the node's own step: its parent is
 * the node's alias number, and its number is that alias plus "_FLATMAP", e.g. "t1" gives
 * "t1_FLATMAP". Row meta comes from the node's resolved fields; express is empty and longnumber is
 * not set.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;

public class NodeConvertFlatMap extends NodeConvertBase {
    public NodeConvertFlatMap(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    public NodeConvertBase convert() {
        List<TableField> fields = IntegratedModeUtils.getFields(node, totalNodes, totalEdges);
        setFunc(MapFuncTypeEnum.DB_STREAM.name());
        setNumber(node.getAliasNumber() + "_FLATMAP");
        setType(TransferTypeEnum.FLATMAP);
        // The parent is the node's own step, not an upstream node, so this step only links up if a
        // step numbered with the node's alias exists.
        setParent(new HashSet<String>(Collections.singletonList(node.getAliasNumber())));
        setExpress(new JSONObject());
        setRowMeta(convert2RowMeta(fields));
        return this;
    }
}
