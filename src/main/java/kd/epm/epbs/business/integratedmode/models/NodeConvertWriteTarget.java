/*
 * Turns a write-target node into a MAP step with the CONFIG_RULE_TARGET function, which fills each
 * target field with a constant or with a column of the input row. convert ties the step to the one
 * predecessor found through the edges. It builds the row meta from the target fields through the
 * overridden convert2RowMeta. Express gets a params list holding one FuncParamEntity per target
 * field, in field order.
 */
package kd.epm.epbs.business.integratedmode.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.FuncParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.WriteTargetField;
import kd.epm.epbs.common.integratedmode.WriteTargetNodeConfig;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class NodeConvertWriteTarget extends NodeConvertBase {


    private static final long serialVersionUID = -812834115807259478L;

    public NodeConvertWriteTarget(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes,
        List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {
        // 前序节点
        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);
        // With no predecessor, parent and longnumber are left unset. Parent holds the
        // predecessor's alias number, while longnumber joins the plain numbers; for example,
        // numbers P1 and W1 give P1,W1.
        if (parent != null) {
            this.setParent(new HashSet<>(Collections.singletonList(parent.getAliasNumber())));
            this.setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        WriteTargetNodeConfig target = node.getWriteTarget();
        List<WriteTargetField> targetFields = target.getTargetFields();
        // Each target field is cast up to TableField so the list fits the convert2RowMeta
        // signature. The override then checks the concrete type again.
        List<TableField> fields = targetFields.stream().map(TableField.class::cast).collect(Collectors.toList());
        RowMetaEntity[] rowMeta = convert2RowMeta(fields);
        this.setRowMeta(rowMeta);
        this.setType(TransferTypeEnum.MAP);
        this.setNumber(node.getAliasNumber());
        this.setFunc(MapFuncTypeEnum.CONFIG_RULE_TARGET.name());
        Map<String,Object> express = new HashMap<>();
        this.setExpress(express);
        List<FuncParamEntity> params = new ArrayList<>();
        // Keyed by target field number. Only the String part p2 of each pair is read here; the
        // Long part is not used.
        Map<String, Pair<Long, String>> executeParam = target.getExecuteParam();
        targetFields.forEach(x -> {
            // 固定列填写值放在和默认值同一优先级，先值后默认值后映射值
            if (Objects.nonNull(executeParam) && executeParam.containsKey(x.getNumber()) && StringUtils.isNotEmpty(executeParam.get(x.getNumber()).p2)) {
                FuncParamEntity funcParamEntity = new FuncParamEntity(IntegratedModeUtils.getParamType(x.getDataType()), executeParam.get(x.getNumber()).p2, FuncParamRefEnum.CONST.name());
                funcParamEntity.setField(x.getNumber());
                params.add(funcParamEntity);
            } else if (StringUtils.isEmpty(x.getSourceFieldNumber())) {
                // 若属性值为空，则默认赋值为默认值
                FuncParamEntity funcParamEntity = new FuncParamEntity(IntegratedModeUtils.getParamType(x.getDataType()), x.getDefaultValue(), FuncParamRefEnum.CONST.name());
                funcParamEntity.setField(x.getNumber());
                params.add(funcParamEntity);
            } else {
                // A mapped field refers to the input column named source table, underscore, source
                // field. For example, table T1 and field f2 give the ROWX reference T1_f2.
                FuncParamEntity funcParamEntity = new FuncParamEntity(IntegratedModeUtils.getParamType(x.getDataType()), x.getSourceFieldFromTable() + "_" + x.getSourceFieldNumber(), FuncParamRefEnum.ROWX.name());
                funcParamEntity.setField(x.getNumber());
                params.add(funcParamEntity);
            }
        });
        express.put("params", params);
        return this;
    }


    @Override
    public RowMetaEntity[] convert2RowMeta(List<TableField> fields) {
        List<RowMetaEntity> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {
            if (x instanceof WriteTargetField) {
                RowMetaEntity meta = new RowMetaEntity();
                WriteTargetField writeTargetField = (WriteTargetField) x;
                meta.setName(writeTargetField.getNumber());
                meta.setAlias(writeTargetField.getNumber());
                meta.setType(IntegratedModeUtils.getParamType(x.getDataType()));
                rowMeta.add(meta);
            }
        });
        return rowMeta.toArray(new RowMetaEntity[0]);
    }
}
