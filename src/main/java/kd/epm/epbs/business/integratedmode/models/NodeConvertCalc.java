/*
 * Turns a calculation node into a MAP step with func "script". The parent is the node's upstream
 * node, and row meta comes from the node's resolved fields. Express holds a "scripts" list with
 * one entry per calc field, giving its alias, function name, model ids, raw script and params.
 * Params come from the script parser: variables that match a field become row references, and for
 * IF functions the parsed arguments are appended as constants or row references with their types.
 * When a calc field has no model id, the first modelId found in a table node's memo is used.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeCalcFieldParser;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.common.integratedmode.CalcField;
import kd.epm.epbs.common.integratedmode.CalcNodeConfig;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;

import org.jetbrains.annotations.Nullable;

public class NodeConvertCalc extends NodeConvertBase {

    public NodeConvertCalc(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges) {
        super(node, totalNodes, totalEdges);
    }

    public NodeConvertBase convert() {
        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);
        List<TableField> fields = IntegratedModeUtils.getFields(node, totalNodes, totalEdges);

        setType(TransferTypeEnum.MAP);
        setNumber(node.getAliasNumber());
        setFunc("script");
        // Without an upstream node, parent and longnumber are not set here.
        if (parent != null) {
            setParent(new HashSet<String>(Collections.singletonList(parent.getAliasNumber())));
            setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        // buildExpress builds the map that the inherited setExpress then stores.
        setExpress(buildExpress(fields));
        setRowMeta(convert2RowMeta(fields));
        return this;
    }

    private Map<String, Object> buildExpress(List<TableField> fields) {
        // The node must carry a calc config, because its calc fields are iterated without a null
        // check.
        CalcNodeConfig calc = node.getCalc();
        List<JSONObject> result = new ArrayList<>(0);
        // 定义已知变量集合
        Set<String> knownVars = IntegratedModeUtils.getKnownVars(fields, node);

        // 初始化解析器
        IntegratedModeCalcFieldParser parser = new IntegratedModeCalcFieldParser(knownVars);
        // Each calc field produces one script entry, kept in the order of the calc fields.
        for (CalcField calcField : calc.getCalcFields()) {
            JSONObject jsonObject = new JSONObject();
            IntegratedModeCalcFieldParser.ParseResult parseResult = parser.parse(calcField.getScript());
            String funcName = parser.extractFunctionName(calcField.getScript());
            // Example: node alias "calc1" and field "total" give alias "calc1_total".
            jsonObject.put("alias", String.join("_", Arrays.asList(node.getAliasNumber(), calcField.getNumber())));
            jsonObject.put("name", funcName);
            jsonObject.put("bizmodelid", calcField.getBizModelId());
            Object modelId = calcField.getModelId();
            // An empty model id counts as missing; if no table node supplies one either, modelid
            // is stored as null.
            if (ObjectUtils.isEmpty(modelId)) {
                // 遍历系统中的表节点知道模型id信息
                modelId = resolveModelIdFromTableNodes();
            }
            jsonObject.put("modelid", modelId);
            jsonObject.put("express", calcField.getScript());

            // 变量解析
            List<String> variables = parseResult.getVariables();
            List<JSONObject> params = new ArrayList<>(0);
            // A variable with no field of the same number adds no param; when several fields share
            // a number, the first one is used.
            for (String variable : variables) {
                JSONObject p = new JSONObject(0);
                Optional<TableField> first = fields.stream().filter(x -> x.getNumber().equals(variable)).findFirst();
                if (first.isPresent()) {
                    p.put("value", first.get().getNumber());
                    p.put("ref", FuncParamRefEnum.ROWX.name());
                    p.put("type", IntegratedModeUtils.getParamTypeString(first.get().getDataType()));
                    params.add(p);
                }
            }

            // IF参数解析
            if ("IF".equals(funcName)) {
                List<IntegratedModeCalcFieldParser.ParamValue> paramValues =
                        parser.extractIfParameters(calcField.getScript());

                for (IntegratedModeCalcFieldParser.ParamValue paramValue : paramValues) {
                    JSONObject p = new JSONObject(0);
                    Object v = getIF2EndParamValue(paramValue);
                    p.put("value", v);
                    // STRING and NUMBER arguments are constants; every other argument type is a
                    // row reference.
                    p.put("ref", Arrays.asList(IntegratedModeCalcFieldParser.ParamValueType.STRING,
                            IntegratedModeCalcFieldParser.ParamValueType.NUMBER).contains(paramValue.getType()) ? FuncParamRefEnum.CONST.name() : FuncParamRefEnum.ROWX.name());
                    // A VARIABLE argument with no matching field gets no "type" key. Non-variable
                    // arguments are typed as BigDecimal for NUMBER and as string for any other
                    // type.
                    if (paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.VARIABLE) {
                        Optional<TableField> first = fields.stream().filter(x -> x.getNumber().equals(paramValue.getValue())).findFirst();
                        if (first.isPresent()) {
                            p.put("type", IntegratedModeUtils.getParamTypeString(first.get().getDataType()));
                        }
                    } else {
                        p.put("type", (paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.NUMBER)
                                ? IntegratedModeUtils.getParamTypeString(DataType.BigDecimalType.getName())
                                : IntegratedModeUtils.getParamTypeString(DataType.StringType.getName()));
                    }

                    params.add(p);
                }
            }
            jsonObject.put("params", params);
            result.add(jsonObject);
        }

        // The script entries are stored under the single key "scripts".
        Map<String, Object> express = new HashMap<>(0);
        express.put("scripts", result);
        return express;
    }

    /**
     * 从表节点的 memo 中读取第一个非空的 modelId，没有则返回 null。
     */
    private Object resolveModelIdFromTableNodes() {
        // Nodes are scanned in flow order, and the first Table node whose memo holds a non-empty
        // modelId wins.
        for (FlowNodeSerialize fn : totalNodes) {
            if (fn.getType() == FlowNodeTypeEnum.Table && fn.getMemo() != null) {
                Object mid = fn.getMemo().get("modelId");
                if (!ObjectUtils.isEmpty(mid)) {
                    return mid;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Object getIF2EndParamValue(IntegratedModeCalcFieldParser.ParamValue paramValue) {
        String value = paramValue.getValue();
        Object v = value;
        if (paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.STRING) {
            v = value;
        } else if (paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.NUMBER) {
            try {
                v = new BigDecimal(value);
            } catch (Exception e) {
            }
        } else if (paramValue.getType() == IntegratedModeCalcFieldParser.ParamValueType.VARIABLE) {
            v = value;
        }
        return v;
    }
}
