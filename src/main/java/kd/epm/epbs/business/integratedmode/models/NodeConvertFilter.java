/*
 * Turns a filter node into a FILTER step with func "normal". The node's filter rules are converted
 * twice, once into a condition string and once into a list of typed parameters, both from the same
 * filter list and the variable values given at construction; express holds them under "condition"
 * and "params". No row meta is set. Parent and longnumber follow the upstream node, as in the
 * other converters.
 */
package kd.epm.epbs.business.integratedmode.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.common.integratedmode.FilterNodeConfig;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.TypeValuePair;

public class NodeConvertFilter extends NodeConvertBase {
    /**
     * Values for variables used in the filters, passed unchanged to both converter calls.
     */
    private Map<String, Object> variableValueMap;

    public NodeConvertFilter(FlowNodeSerialize node, List<FlowNodeSerialize> totalNodes, List<FlowEdge> totalEdges,
                             Map<String, Object> variableValueMap) {
        super(node, totalNodes, totalEdges);
        this.variableValueMap = variableValueMap;
    }

    @Override
    public NodeConvertBase convert() {
        // The node must carry a filter config, because its filters are read without a null check.
        FilterNodeConfig filterConfig = node.getFilter();
        String condition = IntegratedModeConverter.convertFiltersToSql(filterConfig.getFilters(), variableValueMap);
        List<TypeValuePair> filterParams = IntegratedModeConverter.extractFilterParams(filterConfig.getFilters(), variableValueMap);

        FlowNodeSerialize parent = IntegratedModeConverter.getParent(totalEdges, totalNodes, node);
        JSONObject express = new JSONObject();

        setType(TransferTypeEnum.FILTER);
        setNumber(node.getAliasNumber());
        setFunc("normal");
        if (parent != null) {
            setParent(new HashSet<String>(Collections.singletonList(parent.getAliasNumber())));
            setLongnumber(parent.getNumber() + "," + node.getNumber());
        }
        express.put("condition", condition);
        express.put("params", filterParams);
        setExpress(express);
        return this;
    }
}
