/*
 * Turns a group-by node into a REDUCE step with func DYAGGR. The node first goes through
 * divConvertTransfer, and the summary fields of the resulting node drive both the row meta and the
 * express params, while the group keys come from the original node. Each summary field yields one
 * output column and one param per listed summary type, except Average, which is skipped;
 * NodeConvertGroupDiv later divides the Sum and Count columns. Count outputs are typed long and
 * all other outputs BigDecimal.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.GroupBySummaryField;
import kd.epm.epbs.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class NodeConvertGroup extends NodeConvertBase {
    public NodeConvertGroup(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    @Override
    public NodeConvertBase convert() {
        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);

        setType(TransferTypeEnum.REDUCE);
        setNumber(node.getAliasNumber());
        setFunc(ReduceFuncTypeEnum.DYAGGR.name());
        if (parent != null) {
            setParent(new HashSet<String>(Collections.singletonList(parent.getAliasNumber())));
            setLongnumber(parent.getNumber() + "," + node.getNumber());
        }

        FlowNodeSerialize newNode = IntegratedModeUtils.divConvertTransfer(node);
        // This is the private getFields below, not the shared IntegratedModeUtils version.
        List<TableField> fields = getFields(newNode);
        setRowMeta(convert2RowMeta(fields));

        // Group keys use the fromTable_number form, e.g. "t1_org", which matches the column
        // aliases made by convert2RowMeta.
        List<String> groupFields = node.getGroup().getGroupByFields().stream()
                .map(x -> x.getFromTable() + "_" + x.getNumber()).collect(Collectors.toList());
        List<JSONObject> params = new ArrayList<>(0);

        for (GroupBySummaryField field : newNode.getGroup().getSummaryFields()) {
            // A summary field with no summary types adds no params.
            if (CollectionUtils.isEmpty(field.getSummaryType())) {
                continue;
            }
            for (GroupBySummaryTypeEnum type : field.getSummaryType()) {
                if (type == GroupBySummaryTypeEnum.Average) {
                    continue;
                }

                JSONObject param = new JSONObject();
                String dataType = field.getDataType();
                // The output type depends only on the summary type; the field's own data type is
                // read but then replaced.
                if (type == GroupBySummaryTypeEnum.Count) {
                    dataType = DataType.LongType.getName().toLowerCase();
                } else {
                    dataType = DataType.BigDecimalType.getName().toLowerCase();
                }

                String paramType = IntegratedModeUtils.getParamTypeString(dataType);

                // The output name is the source column alias followed by the type code, which
                // matches the row-meta alias that getFields builds from the suffixed number.
                param.put("field", field.getFromTable() + "_" + field.getNumber() + type.getCode());
                param.put("value", field.getFromTable() + "_" + field.getNumber());
                param.put("type", paramType);
                param.put("ref", FuncParamRefEnum.ROWX.name());
                param.put("opt", type.getCode());
                params.add(param);
            }
        }
        JSONObject express = new JSONObject();
        express.put("groupby", groupFields);
        express.put("params", params);
        setExpress(express);

        return this;
    }

    /**
     * Builds the output columns: all group-by fields first, then, for each summary field and each
     * non-Average type, a copy whose number is suffixed with the type code, whose name becomes
     * "name(code)" and whose type is long for Count and BigDecimal otherwise.
     */
    private List<TableField> getFields(FlowNodeSerialize node) {
        List<GroupBySummaryField> summaryFields = node.getGroup().getSummaryFields();
        List<TableField> result = new ArrayList<>(0);
        result.addAll(node.getGroup().getGroupByFields());

        for (GroupBySummaryField summaryField : summaryFields) {
            // Null summary fields and fields with no summary types add no columns.
            if (summaryField == null || CollectionUtils.isEmpty(summaryField.getSummaryType())) {
                continue;
            }

            for (GroupBySummaryTypeEnum type : summaryField.getSummaryType()) {
                // The JSON round trip gives each summary type its own TableField copy, so renaming
                // one copy leaves the summary field and the other copies as they were.
                TableField field = JSONUtils.parse(JSONUtils.toString(summaryField), TableField.class);
                // 平均的直接丢弃
                if (type == GroupBySummaryTypeEnum.Average || field == null) {
                    continue;
                }

                field.setNumber(field.getNumber() + type.getCode());
                field.setName(field.getName() + "(" + type.getCode() + ")");
                if (type == GroupBySummaryTypeEnum.Count) {
                    field.setDataType(DataType.LongType.getName().toLowerCase());
                } else  {
                    field.setDataType(DataType.BigDecimalType.getName().toLowerCase());
                }

                result.add(field);
            }
        }

        return result;
    }




}
