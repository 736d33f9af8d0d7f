/*
 * Base for turning one flow-designer node into a transfer step of the data engine. It keeps the
 * node together with every node and edge of the flow, so subclasses can find the upstream node and
 * the node's fields. Subclasses override convert() to fill type, number, func, parent, longnumber,
 * express and row meta on this same object, and then return it. fromParent builds a step straight
 * from given values, without a source node.
 */
package kd.epm.epbs.business.integratedmode.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;

public class NodeConvertBase extends TransferEntityV2 {


    protected FlowNodeSerialize node;
    protected List<FlowNodeSerialize> totalNodes;
    protected List<FlowEdge> totalEdges;


    public NodeConvertBase(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        this.node = node;
        this.totalNodes = totalNodes;
        this.totalEdges = totalEdges;
    }

    /**
     * The base version sets nothing and returns this unchanged.
     */
    public NodeConvertBase convert() {

        return this;
    }

    /**
     * Each field becomes one column in input order: name is the field number and alias is
     * fromTable_number, e.g. table "t1" and field "amount" give "t1_amount".
     */
    public RowMetaEntity[] convert2RowMeta(List<TableField> fields) {
        List<RowMetaEntity> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {

            RowMetaEntity meta = new RowMetaEntity();
            meta.setName(x.getNumber());
            meta.setAlias(x.getFromTable() + "_" + x.getNumber());
            meta.setType(IntegratedModeUtils.getParamType(x.getDataType()));

            rowMeta.add(meta);
        });

        return rowMeta.toArray(new RowMetaEntity[0]);
    }

    public static NodeConvertBase fromParent(TransferTypeEnum type, String number, String longnumber, String func,
                                             Set<String> parent, RowMetaEntity[] rowMeta, Map<String, Object> express) {
        // No source node is given; the empty lists keep the flow fields non-null.
        NodeConvertBase node = new NodeConvertBase(null, new ArrayList<>(0), new ArrayList<>(0));
        node.setType(type);
        node.setNumber(number);
        node.setLongnumber(longnumber);
        node.setFunc(func);
        node.setParent(parent);
        node.setRowMeta(rowMeta);
        node.setExpress(express);
        return node;
    }

}
