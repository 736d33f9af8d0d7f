/*
 * Turns a flow diagram of UI nodes and edges into a JSON job description with three parts: input
 * sources, an ordered list of transfers, and outputs. convert walks the nodes in list order. A
 * table node becomes an input source plus the transfers that read it: either a cube stream with a
 * flatmap and, for some models, a reduce, or a database stream with a flatmap. Filter, join,
 * field-select, group, calc and write-target nodes each become transfers through their NodeConvert
 * classes. The node that is an edge target but never an edge source becomes the output. The
 * suffixes _FLATMAP, _FLATMAP_R2C and _DIV name derived transfers, and convertOutput and getParent
 * must rebuild the same names to point at them.
 */
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.ReduceFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.bean.MDDQueryJobConfig;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.business.integratedmode.models.NodeConvertBase;
import kd.epm.epbs.business.integratedmode.models.NodeConvertCalc;
import kd.epm.epbs.business.integratedmode.models.NodeConvertFieldSelect;
import kd.epm.epbs.business.integratedmode.models.NodeConvertFilter;
import kd.epm.epbs.business.integratedmode.models.NodeConvertFlatMap;
import kd.epm.epbs.business.integratedmode.models.NodeConvertGroup;
import kd.epm.epbs.business.integratedmode.models.NodeConvertGroupDiv;
import kd.epm.epbs.business.integratedmode.models.NodeConvertJoin;
import kd.epm.epbs.business.integratedmode.models.NodeConvertWriteTarget;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.rules.support.EmrConfigRuleFilterService;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.rules.CrossPeriodTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;
import kd.epm.epbs.common.integratedmode.TypeValuePair;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import kd.epm.epbs.common.integratedmode.WriteTargetField;
import kd.epm.epbs.common.integratedmode.WriteTargetNodeConfig;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class IntegratedModeConverter {
    /**
     * Used by extractFilterParams and parseDecimal to record a filter value that could not be
     * converted; the conversion then continues instead of failing.
     */
    static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeConverter.class);
    /**
     * Conditions whose value holds several members, one per line; each line becomes one ?
     * placeholder and one parameter.
     */
    static final List<String> IN_NOT_IN = Arrays.asList("in", "not in");
    /**
     * Type names returned by getParamTypeString for which parameter values are parsed into
     * BigDecimal before binding.
     */
    static final List<String> NUMBER_TYPES = Arrays.asList("IntegerType", "LongType", "BigDecimalType", "DoubleType");

    /**
     * Loads the variables configured for the diagram's id and reduces them to the number-to-value
     * map that "variable" conditions and cross-period filters are resolved against. A non-null
     * totalPage is copied into every source's params.
     */
    public static JSONObject convert(UiData data , Integer totalPage) {
        List<IMVariableConfig> variables = IntegratedModeUtils.getVariables(data.getId());
        Map<String, Object> variableNumberValueMap = IntegratedModeUtils.getVariableNumberValueMap(variables);
        return convert(data,variableNumberValueMap, totalPage);
    }

    /**
     * Builds the result in one pass over the nodes, so transfers appear in node list order. A
     * table node over a cube can add two or three transfers, and a group node with an average adds
     * two. Exactly one output is added when the node list is not empty.
     */
    public static JSONObject convert(UiData data, Map<String, Object> variableNumberValueMap , Integer totalPage) {
        List<FlowNodeSerialize> nodes = data.getFlowNodes();
        List<FlowEdge> edges = data.getFlowEdges();

        JSONObject result = new JSONObject();
        JSONObject input = new JSONObject();
        List<JSONObject> source = new ArrayList<>(0);
        List<NodeConvertBase> transfers = new ArrayList<>(0);
        List<JSONObject> outputs = new ArrayList<>(0);

        // Fallback when no node qualifies below. For example, a single table node with no edges is
        // output straight from its own flatmap.
        FlowNodeSerialize lastNode = CollectionUtils.isEmpty(nodes) ? null : nodes.get(0);//没有找到output，取第一个节点试试
        List<String> sourceIds = edges.stream().map(FlowEdge::getSource).collect(Collectors.toList());
        List<String> targetIds = edges.stream().map(FlowEdge::getTarget).collect(Collectors.toList());
        for (FlowNodeSerialize node : nodes) {
            NodeConvertBase transfer = null;

            // A table node without a table config is skipped entirely: it adds no source and no
            // transfer, and it cannot become the last node in this loop. It can still be the
            // first-node fallback.
            if (node.getType() == FlowNodeTypeEnum.Table) {
                TableNodeConfig tableConfig = node.getTable();
                if(tableConfig==null) {
                    continue;
                }
                // Cube models add their source and transfers directly inside convertMultiDimNode,
                // so transfer stays null here. The "rule" app flag turns on member translation for
                // in and not in values. A model type that is neither cube nor data table yields
                // nothing.
                if(Objects.equals(node.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                    convertMultiDimNode(node, source, transfers, variableNumberValueMap, totalPage, "rule".equals(data.getApp()));
                }else if(Objects.equals(node.getModelType(), ResourceTypeEnum.DataTable.getNumber())) {
                    source.add(convertDbNode(node, variableNumberValueMap, totalPage));
                    transfer = new NodeConvertFlatMap(node, nodes, edges);
                }
            } else if (node.getType() == FlowNodeTypeEnum.Filter) {
                transfer = new NodeConvertFilter(node, nodes, edges, variableNumberValueMap);
            } else if (node.getType() == FlowNodeTypeEnum.Join) {
                transfer = new NodeConvertJoin(node, nodes, edges);
            } else if (node.getType() == FlowNodeTypeEnum.FieldSelect) {
                transfer = new NodeConvertFieldSelect(node, nodes,edges);
            } else if (node.getType() == FlowNodeTypeEnum.Group) {
                // A group with an average summary is emitted as the plain group transfer followed
                // by a second transfer; later references to this node use the _DIV suffix to reach
                // the second one.
                if(groupContainsDiv(node)) {
                    transfers.add(new NodeConvertGroup(node, nodes, edges).convert());
                    transfer = new NodeConvertGroupDiv(node, nodes, edges);
                }else {
                    transfer = new NodeConvertGroup(node, nodes, edges);
                }
            } else if (node.getType() == FlowNodeTypeEnum.Calc) {
                transfer = new NodeConvertCalc(node, nodes, edges);
            } else if (node.getType() == FlowNodeTypeEnum.WriteTarget) {
                transfer = new NodeConvertWriteTarget(node, nodes,edges);
            }

            // The last node receives edges but sends none. If several nodes qualify, the one
            // latest in list order wins.
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {//最后一个节点
                lastNode = node;
            }

            if (transfer != null) {
                transfers.add(transfer.convert());
            }
        }

        //最后一个节点输出节点DATASET
        if (lastNode != null) {
            // In SAVE mode the config-rule output type makes convertOutput copy the write target's
            // model, clear and execute settings into params. The rule id is added afterwards to
            // params in either mode.
            if(lastNode.getType() == FlowNodeTypeEnum.WriteTarget) {
                JSONObject jsonObject;
                if (data.getMode()==UiDataModeEnum.SAVE) {
                    jsonObject = convertOutput(lastNode, nodes,edges, OutputTypeEnum.CONFIG_RULE_TARGET_DATASET.name());
                } else {
                    jsonObject = convertOutput(lastNode, nodes,edges, OutputTypeEnum.DATASET.name());
                }
                if (Objects.nonNull(data.getRuleId())) {
                    jsonObject.getJSONObject("params").put("ruleId", data.getRuleId());
                }
                outputs.add(jsonObject);
            }else {
                outputs.add(convertOutput(lastNode, nodes,edges, OutputTypeEnum.DATASET.name()));
            }
        }

        input.put("sources", source);
        result.put("input", input);
        result.put("transfers", transfers);
        result.put("outputs", outputs);
        return result;
    }

    /**
     * Resolves the node's fields through the graph and keeps only the checked ones, with renames
     * applied. It then sets the output's parent to the number of the transfer that actually
     * produces this node's rows.
     */
    private static JSONObject convertOutput(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<FlowEdge> edges, String outputType) {
        FlowNodeSerialize newNode = IntegratedModeUtils.divConvertTransfer(node);
        List<TableField> fields = IntegratedModeUtils.getFields(newNode, nodes, edges);

        List<JSONObject> jsonObjects = convertRowMetaOutput(fields.stream().filter(TableField::getChecked).collect(Collectors.toList()), node.getFieldRenames());

        String parent = node.getAliasNumber();
        // A table's data comes from its flatmap transfer. Cubes of an extended, non-mddx model
        // come from the reduce transfer that convertMultiDimNode names _FLATMAP_R2C. If the model
        // lookup fails for any reason, the exception is swallowed and _FLATMAP is kept.
        if(node.getType()==FlowNodeTypeEnum.Table) {
            parent = node.getAliasNumber()+"_FLATMAP";
            //判断如果是多维数据集则加上r2cnumber
            if(Objects.equals(node.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                try {
                    Map<String, Object> memo = node.getMemo();
                    // A missing memo gives id 0, as does a memo without the key through the "0"
                    // default.
                    long modelId = (memo==null)? 0 : IDUtils.toLong(memo.getOrDefault("modelId", "0").toString());
                    long bizModelId = (memo==null)? 0 : IDUtils.toLong(memo.getOrDefault("bizModelId", "0").toString());
                    AbstractBizModelBean bizModel = ModelCacheHelper.get(modelId).getBizModelById(bizModelId);
                    if(bizModel.isExtMultiModel() && !bizModel.isMddx()) {
                        parent = node.getAliasNumber()+"_FLATMAP_R2C";
                    }
                }catch (Exception e) {
                    //ignore
                }
            }
        }else if(node.getType()==FlowNodeTypeEnum.Group && groupContainsDiv(node)) {
            // Points at the second transfer that convert emits for a group containing an average.
            parent = node.getAliasNumber()+"_DIV";
        }

        JSONObject output = new JSONObject();
        output.put("number",node.getAliasNumber() + "_output");
        output.put("parent", parent);
        output.put("type", outputType);
        output.put("rowMeta", jsonObjects);
        JSONObject value = new JSONObject();
        // For a write target the row meta always comes from the configured target fields,
        // replacing the checked-field row meta built above. Model and clear settings are filled
        // only for the config-rule output type; otherwise params stays an empty object.
        if(node.getType()==FlowNodeTypeEnum.WriteTarget) {
            WriteTargetNodeConfig writeTarget = node.getWriteTarget();
            if(OutputTypeEnum.CONFIG_RULE_TARGET_DATASET.name().equals(outputType)){
                value.put("modelId",writeTarget.getModelId());
                value.put("targetBizModelId",writeTarget.getTargetBizModelId());
                value.put("targetWrittenMode",writeTarget.getTargetWrittenMode());
                value.put("clearScope",writeTarget.getClearScopeJson());
                value.put("clearBeforeWrite",writeTarget.isClearBeforeWrite());
                value.put("executeParam",writeTarget.getExecuteParam());
            }
            List<WriteTargetField> targetFields = writeTarget.getTargetFields();
            List<TableField> tableFields = targetFields.stream().map(TableField.class::cast).collect(Collectors.toList());
            output.put("rowMeta",new NodeConvertWriteTarget(node,nodes,edges).convert2RowMeta(tableFields));
        }
        output.put("params", value);
        return output;
    }

    /**
     * Builds a cube read for one table node. It adds a stream input source to source, then a
     * flatmap transfer over it. For an extended, non-mddx model it also adds a reduce transfer
     * grouped by the dimensions. Filters are split by whether their field is a dimension or a
     * measure of the business model.
     */
    private static void convertMultiDimNode(FlowNodeSerialize node, List<JSONObject> source, List<NodeConvertBase> transfer, Map<String, Object> variableNumberValueMap, Integer totalPage, boolean isEmrRule) {
        MDDQueryJobConfig mdd = new MDDQueryJobConfig();

        //select type
        TableNodeConfig tableConfig = node.getTable();
        //from
        Map<String, Object> memo = node.getMemo();//memo:{"modelId":"...","bizModelId":"..."}
        // Reads the ids from the memo; a missing memo or key gives 0, which is then passed to the
        // model cache as is.
        long modelId = (memo==null)? 0 : IDUtils.toLong(memo.getOrDefault("modelId", "0").toString());
        long bizModelId = (memo==null)? 0 : IDUtils.toLong(memo.getOrDefault("bizModelId", "0").toString());
        AbstractBizModelBean bizModel = ModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        //分成维度和指标
        Map<String,String> allDims = new HashMap<>(8);
        List<Tuple<String,Boolean>> allMeasures = new ArrayList<>(8);
        Map<String, IBaseBizModelDim> bizModelDimMap = bizModel.getBizModelDimMap();
        // Metrics are kept as name plus an is-decimal flag. Every other field is a dimension
        // mapped to its database type number, which olapFieldsToRowMeta later turns back into a
        // DataType.
        for (Map.Entry<String, IBaseBizModelDim> entry : bizModelDimMap.entrySet()) {
            IBaseBizModelDim fieldBean = entry.getValue();
            // 指标
            if (fieldBean.isMetric()) {
                allMeasures.add(new Tuple<>(entry.getKey(),fieldBean.getDataType().isDecimal()));
                continue;
            }
            allDims.put(entry.getKey(), fieldBean.getDataType().getDbFieldDateTypeEnum().getNumber() );
        }
        //根据分成的维度和指标对filters过滤
        List<SolutionFilterProps> allFilters = tableConfig.getFilters();
        // Filters whose field is neither a dimension nor a measure are dropped here.
        // convertInterPeriodFilters then reads the full list again for the cross-period fields.
        List<SolutionFilterProps> dimFilters = allFilters.stream().filter(x -> allDims.containsKey(x.getFieldNumber())).collect(Collectors.toList());
        List<String> measures = allMeasures.stream().map(x->x.item1).collect(Collectors.toList());

        List<SolutionFilterProps> measureFilters = allFilters.stream().filter(x -> measures.contains(x.getFieldNumber())).collect(Collectors.toList());

        Map<String, String> mFilters = convertMultiDimMeasuresFilters(measureFilters);
        Map<String, List<String>> filters = convertMultiDimFilters(dimFilters, variableNumberValueMap, isEmrRule, bizModelId, bizModelDimMap);

        // Must run after the dimension filters are built, because cross-period years and periods
        // are appended to any member lists already present for those dimensions.
        convertInterPeriodFilters(variableNumberValueMap, allFilters, filters);

        // No grouping and batches of 1000 rows; dimensions go in as a set, so their order is not
        // kept.
        MDDQueryParam config = new MDDQueryParam();
        config.setDims(new HashSet<>(allDims.keySet()));
        config.setMeasures(measures);
        config.setGroup(new ArrayList<>(0));
        config.setFilters(filters);
        config.setMeasureFilter(mFilters);
        config.setBatchSize(1000);
        config.setModelId(modelId);

        Map<String,Object> params = new HashMap<>(8);
        params.put("modelId", modelId);
        params.put("bizModelId", bizModelId);
        params.put("cubeCatalog",bizModel.getCube());
        if (totalPage!=null) {
            params.put("totalPage", totalPage);
        }
        MddStreamInputSourceEntity inputEntity = mdd.buildInputSource(params );
        inputEntity.setNumber(node.getAliasNumber());

        params.put("cfg", config);

        // Non-mddx extended models stream one row per measure, so a string "Metric" column is
        // added to carry the measure's name unless a dimension of that name already exists. It is
        // removed again before the reduce step.
        if(bizModel.isExtMultiModel() && !bizModel.isMddx()) {
            if(!QFilterUtil.contains(allDims.keySet(),"Metric")) {
                allDims.put("Metric",DataType.StringType.getName());
            }
        }

        source.add(JSONUtils.parse(JSONUtils.toString(inputEntity),JSONObject.class));

        // Non-mddx models deliver every measure value in a single column typed as string (flag
        // false); mddx models deliver each measure as its own column with its own decimal flag.
        List<Tuple<String, Boolean>> metric = Collections.singletonList(new Tuple<>(DimConstant.MEASURE_KEY, false));

        if(bizModel.isMddx()) {
            metric = allMeasures;
        }
        RowMetaEntity[] streamRowMetas = olapFieldsToRowMeta(allDims, metric);
        for(RowMetaEntity r:streamRowMetas) {
            // Aliases are prefixed with the node alias, e.g. alias "T1" and field "Entity" give
            // "T1_Entity", so the same field read by two tables stays distinct.
            r.setAlias(node.getAliasNumber()+"_"+r.getName());
        }
        TransferEntityV2 mddStreamFlatmap = mdd.buildTransfer(TransferTypeEnum.FLATMAP, MapFuncTypeEnum.MDD_STREAM.name(), null,inputEntity.getNumber() , streamRowMetas );
        mddStreamFlatmap.setExpress(new HashMap<>(1));
        mddStreamFlatmap.setNumber(node.getAliasNumber()+"_FLATMAP");
        transfer.add(NodeConvertBase.fromParent(mddStreamFlatmap.getType(),mddStreamFlatmap.getNumber(),mddStreamFlatmap.getLongnumber(),mddStreamFlatmap.getFunc(),mddStreamFlatmap.getParent(),mddStreamFlatmap.getRowMeta(),mddStreamFlatmap.getExpress()));

        // Adds a reduce over the flatmap, grouped by every dimension except "Metric". Its row meta
        // has one column per measure, each typed BigDecimal or string by its decimal flag.
        if(bizModel.isExtMultiModel() && !bizModel.isMddx()) {
            allDims.remove("Metric");
            String[] groupByR2C = allDims.keySet().toArray(new String[0]);
            RowMetaEntity[] rowMetas = olapFieldsToRowMeta(allDims, allMeasures);
            for(RowMetaEntity r:rowMetas) {
                r.setAlias(node.getAliasNumber()+"_"+r.getName());
            }
            TransferEntityV2 mddR2C = mdd.buildTransfer(TransferTypeEnum.REDUCE, ReduceFuncTypeEnum.R2C.name(), null,mddStreamFlatmap.getNumber() , rowMetas );
            Map<String, Object> r2cExpress = new HashMap<>(4);
            r2cExpress.put("groupby", groupByR2C);
            mddR2C.setExpress(r2cExpress);
            mddR2C.setNumber(node.getAliasNumber()+"_FLATMAP_R2C");
            transfer.add(NodeConvertBase.fromParent(mddR2C.getType(),mddR2C.getNumber(),mddR2C.getLongnumber(),mddR2C.getFunc(),mddR2C.getParent(),mddR2C.getRowMeta(),mddR2C.getExpress()));
        }
    }

    /**
     * Handles filters on the cross-period virtual fields. The variable map must hold a
     * VirtualInterPeriod under the field's number, or a KDBizException stops the conversion. The
     * filter's value picks prior period, same period last year or year-to-date. The matching year
     * and period member lists are then appended under the year and period dimension numbers, so
     * they merge with any members already there.
     */
    private static void convertInterPeriodFilters(Map<String, Object> variableNumberValueMap, List<SolutionFilterProps> allFilters, Map<String, List<String>> filters) {
        // 处理跨期取数的zb成员的where子句
        List<SolutionFilterProps> interPeriodFilters = allFilters.stream()
                .filter(e -> VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(e.getFieldNumber()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(interPeriodFilters)) {
            for (SolutionFilterProps filter : interPeriodFilters) {
                VirtualInterPeriod interPeriod = (VirtualInterPeriod) variableNumberValueMap.get(filter.getFieldNumber());
                if (interPeriod == null) {
                    throw new KDBizException(ResManager.loadKDString("没有找到字段为“%s”的跨期参数，请检查数据。", "IntegratedModeConverter_1", "epm-epbs-business", new Object[]{filter.getFieldNumber()}));
                }
                CrossPeriodTypeEnum periodTypeEnum = CrossPeriodTypeEnum.getByValue(String.valueOf(filter.getValue()));
                // These lists are created even when the type matches no case below, leaving an
                // empty member list for the dimension.
                List<String> yearFilters = filters.computeIfAbsent(interPeriod.getYearNum(), k -> new ArrayList<>(16));
                List<String> periodFilters = filters.computeIfAbsent(interPeriod.getPeriodNum(), k -> new ArrayList<>(16));
                switch (periodTypeEnum) {
                    case PRIOR_PERIOD:
                        yearFilters.addAll(interPeriod.getPriorYears());
                        periodFilters.addAll(interPeriod.getPriorPeriods());
                        break;
                    case SAME_PERIOD_LAST_YEAR:
                        yearFilters.addAll(interPeriod.getLastYears());
                        periodFilters.addAll(interPeriod.getLastPeriods());
                        break;
                    case YTD:
                        yearFilters.addAll(interPeriod.getYtdYears());
                        periodFilters.addAll(interPeriod.getYtdPeriods());
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 根据维度和指标的数据类型转换为rowmeta
     *
     * @param dim2DataType 维度与数据类型的映射
     * @param metrics 指标及是否为数值型
     * @return rowmeta 数组
     */
    public static RowMetaEntity[] olapFieldsToRowMeta(Map<String, String> dim2DataType, List<Tuple<String, Boolean>> metrics) {
        // The array is sized for every entry, and blank names are skipped, so the result is cut to
        // the filled length. For example, three dimensions of which one is blank plus two metrics
        // fill 4 of 5 slots, and 4 entries are returned. Dimensions come first in the map's key
        // order, then metrics in list order.
        int size = dim2DataType.size() + metrics.size();

        RowMetaEntity[] fields = new RowMetaEntity[size];
        int i = 0;
        String[] dims = dim2DataType.keySet().toArray(new String[0]);
        for (String dim : dims) {
            if (StringUtils.isEmpty(dim)) {
                continue;
            }
            String name = dim.trim();
            DataType dataType = IntegratedModeUtils.convertStringToDataType(dim2DataType.get(dim));
            fields[i++] = new RowMetaEntity(name, dataType);
        }
        for (Tuple<String, Boolean> metric : metrics) {
            if (StringUtils.isEmpty(metric.item1)) {
                continue;
            }
            String name = metric.item1.trim();
            // Metrics flagged non-decimal become string columns, which is how a single mixed-value
            // measure column is typed.
            if (!metric.item2) {
                fields[i++] = new RowMetaEntity(name, DataType.StringType);
            } else {
                fields[i++] = new RowMetaEntity(name, DataType.BigDecimalType);
            }
        }
        return Arrays.copyOf(fields, i);
    }

    /**
     * 转换数据库表
     */
    private static JSONObject convertDbNode(FlowNodeSerialize node, Map<String, Object> variableValueMap , Integer totalPage) {
        // Reads a data table as a database stream. Only checked fields are selected, and
        // cross-period virtual fields are left out because they are not table columns.
        TableNodeConfig tableConfig = node.getTable();
        String selects = tableConfig.getTableFields().stream().filter(TableField::getChecked).
                filter(e -> !VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(e.getNumber()))
                .map(TableField::getNumber).collect(Collectors.joining(","));

        // The condition's ? placeholders and the parameter list are matched by position. A change
        // to how one of the two helpers treats a condition needs the same change in the other.
        String condition = convertFiltersToSql(tableConfig.getFilters(), variableValueMap);
        List<TypeValuePair> filterParams =  extractFilterParams(tableConfig.getFilters(), variableValueMap);

        JSONObject item = new JSONObject();
        item.put("number", node.getAliasNumber());
        item.put("type", InputTypeEnum.DB_STREAM.name());
        JSONObject params = new JSONObject();
        params.put("algoKey", node.getNumber());
        params.put("route", "epm.dw");
        if(kd.epm.epbs.common.util.StringUtils.isNotEmpty(node.getNumber())) {
            // Only the part before the first "@" names the table; for example "t_sales@x" gives
            // "t_sales". The full number stays the algo key.
            params.put("table", node.getNumber().split("@",2)[0]);
        }
        params.put("selects", selects);
        params.put("batchSize", 1000);
        // An empty condition becomes "1 = 1", so the stream always gets a where clause.
        params.put("condition", condition.isEmpty() ? "1 = 1" : condition);
        params.put("params", filterParams);
        if (totalPage!=null) {
            params.put("totalPage", totalPage);
        }
        item.put("params", params);
        return item;
    }

    /**
     * Converts dimension filters into member lists per dimension for the cube query. Lists for the
     * same field accumulate, so two filters on one field add up to the union of their members. A
     * missing variable key, or a variable value that is neither a list nor a string, adds nothing.
     */
    private static Map<String, List<String>> convertMultiDimFilters(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap, boolean isEmrRule, long bizModelId, Map<String, IBaseBizModelDim> bizModelDimMap) {
        Map<String, List<String>> result = new HashMap<>(0);
        if (filters == null || filters.isEmpty()) {
            return result;
        }
        Map<String, List<String>> dimFilters = new HashMap<>();
        for (SolutionFilterProps filter : filters) {

            // Null checks have no member form for a cube read and are ignored.
            if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                continue;
            }

            if("variable".equals(filter.getCondition())) {
                if (variableValueMap.containsKey(filter.getValue() + "")) {
                    if (variableValueMap.get(filter.getValue() + "") instanceof List) {
                        List<String> dimensionVariables = (List<String>) variableValueMap.get(filter.getValue() + "");
                        dimFilters.computeIfAbsent(filter.getFieldNumber(), k -> new ArrayList<>()).addAll(dimensionVariables);
                    } else if (variableValueMap.get(filter.getValue() + "") instanceof String) {
                        dimFilters.computeIfAbsent(filter.getFieldNumber(), k -> new ArrayList<>()).add((String) variableValueMap.get(filter.getValue() + ""));
                    }
                }
                continue;
            }else if("in".equals(filter.getCondition())) {
                Object v = filter.getValue();
                // Rule configurations store in values in a form that transferF8 converts, with the
                // model id, before the text is split on newlines.
                if (isEmrRule) {
                    v = EmrConfigRuleFilterService.transferF8(v, bizModelId);
                }
                String value = Objects.isNull(v) ? "" : v.toString();
                dimFilters.computeIfAbsent(filter.getFieldNumber(), k -> new ArrayList<>()).addAll(Arrays.asList(value.split("\n")));
                continue;
            }else if(Arrays.asList("not in", "<>", "!=").contains(filter.getCondition())) {
                // the map only lists members to read: read the field's other leaf members
                Object v = filter.getValue();
                if (isEmrRule && "not in".equals(filter.getCondition())) {
                    v = EmrConfigRuleFilterService.transferF8(v, bizModelId);
                }
                String value = Objects.isNull(v) ? "" : v.toString();
                // "not in" excludes every line of the value; "<>" and "!=" exclude the whole value
                // as one member number.
                List<String> excluded = "not in".equals(filter.getCondition()) ? Arrays.asList(value.split("\n")) : Collections.singletonList(value);
                // The field is a known dimension, because dimension filters were chosen by the
                // dimension map's keys.
                dimFilters.computeIfAbsent(filter.getFieldNumber(), k -> new ArrayList<>()).addAll(leafMembersExcept(bizModelDimMap.get(filter.getFieldNumber()), excluded));
                continue;
            }
            // Any other condition is treated as a single member; the operator itself is ignored.
            // For example, "=" with value "E01" gives the member list ["E01"], and a null value
            // gives [""].
            dimFilters.computeIfAbsent(filter.getFieldNumber(), k -> new ArrayList<>()).add(filter.getValue() == null ? "" : filter.getValue().toString());
        }

        result.putAll(dimFilters);
        return  result;
    }

    /** The numbers of the field's leaf members less the excluded ones: a cube read not filtered on the field returns the leaves' rows, parents being aggregates. */
    private static List<String> leafMembersExcept(IBaseBizModelDim field, List<String> excluded) {
        // The field must be an IBizModelDim for this cast. Member order is kept, and exclusion
        // matches numbers exactly.
        return ((IBizModelDim) field).getMembers().stream().filter(MemberBean::isLeaf).map(MemberBean::getNumber)
                .filter(number -> !excluded.contains(number)).collect(Collectors.toList());
    }

    /**
     * Each measure filter becomes the condition text followed by its value, e.g. ">" and 100 give
     * ">100". A later filter on the same measure replaces the earlier one.
     */
    private static Map<String, String> convertMultiDimMeasuresFilters(List<SolutionFilterProps> filters) {
        Map<String, String> result = new HashMap<>(0);
        if (filters == null || filters.isEmpty()) {
            return result;
        }

        for (SolutionFilterProps filter : filters) {

            result.put(filter.getFieldNumber(), filter.getCondition() + (filter.getValue() == null ? "" : filter.getValue().toString()));
        }

        return  result;
    }

    /**
     * Renders the filters as one SQL condition. Each filter adds an optional left brace, its
     * predicate, an optional right brace and, unless it is last, its logic word. For example, "("
     * amount > 100 "or", then region in "N\nS" ")", gives "( amount > ? or region in(?,?) )".
     */
    public static String convertFiltersToSql(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        if (filters == null || filters.isEmpty()) {
            return "";
        }

        StringBuilder sql = new StringBuilder();
        String currentBraces = "";
        for (SolutionFilterProps filter : filters) {
            if (filter.getBracesLeft() != null && !filter.getBracesLeft().isEmpty()) {
                currentBraces = filter.getBracesLeft();
                sql.append(" ").append(currentBraces);
            }

            if(IN_NOT_IN.contains(filter.getCondition())) {
                String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
                // One ? per line of the value. A null or empty value still yields one placeholder,
                // because splitting "" gives one empty element; extractFilterParams likewise adds
                // one parameter for it.
                String[] split = value.split("\\n");
                String param = Arrays.stream(split).map(s -> "?").collect(Collectors.joining(","));
                sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition()).append("(").append(param).append(")");
            }else if("variable".equals(filter.getCondition())) {
                if(VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(filter.getFieldNumber())) {
                    VirtualInterPeriod interPeriod = (VirtualInterPeriod) variableValueMap.get(filter.getFieldNumber());
                    sql.append(" ");
                    // The cross-period clause is the string form of the QFilter built by the
                    // VirtualInterPeriod found under the field's number.
                    sql.append(interPeriod.getQFilter(filter.getFieldNumber(), filter.getValue()).toString());
                }else {
                    // Year and period variables always compare with "= ?".
                    if (Arrays.asList("v_year", "v_period").contains(filter.getValue() + "") && variableValueMap.containsKey(filter.getValue() + "")) {
                        sql.append(" ").append(filter.getFieldNumber()).append(" ").append("=").append(" ?");
                    } else {
                        if (variableValueMap.containsKey(filter.getValue() + "")) {
                            if (variableValueMap.get(filter.getValue() + "") instanceof List) {
                                List<String> dimensionVariables = (List<String>) variableValueMap.get(filter.getValue() + "");
                                String param = dimensionVariables.stream().map(s -> "?").collect(Collectors.joining(","));
                                sql.append(" ").append(filter.getFieldNumber()).append(" ").append("in").append("(").append(param).append(")");
                            } else if (variableValueMap.get(filter.getValue() + "") instanceof String) {
                                sql.append(" ").append(filter.getFieldNumber()).append(" ").append("=").append(" ?");
                            }
                        } else {
                            // An unknown variable still yields a true predicate, so the
                            // surrounding braces and logic words stay valid; no parameter is added
                            // for it.
                            sql.append(" 1 = 1");
                        }
                    }
                }
            }else if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition());
            }else if(Arrays.asList("starts with", "ends with").contains(filter.getCondition())){
                // Only the operator becomes "like"; the % wildcards are added to the parameter by
                // extractFilterParams.
                sql.append(" ").append(filter.getFieldNumber()).append(" like ?");
            }else {
                // The condition text is used as the operator, e.g. ">=" gives "field >= ?".
                sql.append(" ").append(filter.getFieldNumber()).append(" ").append(filter.getCondition()).append(" ?");
            }
            if (filter.getBracesRight() != null && !filter.getBracesRight().isEmpty()) {
                sql.append(" ").append(filter.getBracesRight());
                currentBraces = "";
            }

            // The last filter's logic word is dropped, judged by the position indexOf returns.
            if (filter.getLogic() != null && filters.indexOf(filter) != filters.size() - 1) {
                sql.append(" ").append(filter.getLogic());
            }
        }
        return sql.toString().trim();
    }

    /**
     * Builds the bound values for the condition from convertFiltersToSql, in filter order, typed
     * from each filter's data type. If a filter throws, the error is logged and that filter's
     * remaining values are skipped, while later filters are still processed.
     */
    public static List<TypeValuePair> extractFilterParams(List<SolutionFilterProps> filters, Map<String, Object> variableValueMap) {
        if (filters == null || filters.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<TypeValuePair> result = new ArrayList<>(0);
        for (SolutionFilterProps filter : filters) {

            if (Arrays.asList("is null", "is not null").contains(filter.getCondition())) {
                continue;
            }
            String type = IntegratedModeUtils.getParamTypeString(filter.getDataType());
            Object obj = filter.getValue();
            try {
                // One parameter per line, parsed when the type is numeric; for example "10\n20"
                // with IntegerType gives 10 and 20 as BigDecimal.
                if(IN_NOT_IN.contains(filter.getCondition())) {
                    String value = Objects.isNull(filter.getValue()) ? "" : filter.getValue().toString();
                    String[] split = value.split("\\n");
                    for(String s : split) {
                        Object r = s;
                        if(NUMBER_TYPES.contains(type)) {
                            r = parseDecimal(s);
                        }
                        result.add(new TypeValuePair(type, r ));
                    }
                }else if ("variable".equals(filter.getCondition())) {
                    // List variables give one parameter per member, string variables one. A
                    // missing key gives none, matching the "1 = 1" placeholder-free text.
                    if (variableValueMap.containsKey(filter.getValue() + "")) {
                        if (variableValueMap.get(filter.getValue() + "") instanceof List) {
                            List<String> dimensionVariables = (List<String>) variableValueMap.get(filter.getValue() + "");
                            for(String s : dimensionVariables) {
                                TypeValuePair pair = new TypeValuePair(type, s);
                                result.add(pair);
                            }
                        } else if (variableValueMap.get(filter.getValue() + "") instanceof String) {
                            TypeValuePair pair = new TypeValuePair(type, variableValueMap.get(filter.getValue() + "") + "");
                            result.add(pair);
                        }
                    }
                }else{
                    if(Arrays.asList("like", "not like").contains(filter.getCondition())) {
                        // For example, "abc" becomes "%abc%" here, "%abc" for ends with and "abc%"
                        // for starts with.
                        TypeValuePair pair = new TypeValuePair(type, "%" + obj + "%");
                        result.add(pair);
                    } else if("ends with".equals(filter.getCondition())) {
                        TypeValuePair pair = new TypeValuePair(type, "%" + obj);
                        result.add(pair);
                    } else if("starts with".equals(filter.getCondition())) {
                        TypeValuePair pair = new TypeValuePair(type, obj + "%");
                        result.add(pair);
                    }else {
                        Object r = obj;
                        if(NUMBER_TYPES.contains(type)) {
                            // A numeric value that does not parse becomes zero through
                            // parseDecimal, with the error logged.
                            r = parseDecimal(obj);
                        }
                        TypeValuePair pair = new TypeValuePair(type, r);
                        result.add(pair);
                    }
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return result;
    }

    public static Boolean isNumber(String paramType) {
        return NUMBER_TYPES.contains(paramType);
    }

    /**
     * 获取连线的上一个节点
     */
    public static FlowNodeSerialize getParent(List<FlowEdge> edges, List<FlowNodeSerialize> nodes, FlowNodeSerialize node) {
        Optional<FlowEdge> first = edges.stream().filter(x -> x.getTarget().equals(node.getId())).findFirst();
        if (first.isPresent()) {
            Optional<FlowNodeSerialize> parent = nodes.stream().filter(x -> x.getId().equals(first.get().getSource())).findFirst();
            FlowNodeSerialize flowNodeSerialize = JSONUtils.parse(JSONUtils.toString(parent.orElse(node)), FlowNodeSerialize.class);
            if(flowNodeSerialize==null) {
                return node;
            }
            if (flowNodeSerialize.getType() == FlowNodeTypeEnum.Table) {//如果父节点是表，则加_FLATMAP
                flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber()+"_FLATMAP");
                // Unlike convertOutput, which asks the model cache, the _R2C choice here relies on
                // the memo's isExt and isMddx flags. A memo without isExt keeps plain _FLATMAP.
                if(flowNodeSerialize.getMemo()!=null && flowNodeSerialize.getMemo().containsKey("isExt")) {
                    boolean isExt = Boolean.parseBoolean(flowNodeSerialize.getMemo().getOrDefault("isExt","false").toString());
                    boolean notMddx =!Boolean.parseBoolean(flowNodeSerialize.getMemo().getOrDefault("isMddx","false").toString());
                    if(isExt && notMddx) {
                        flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber()+"_R2C");
                    }
                }

            }else if(flowNodeSerialize.getType()==FlowNodeTypeEnum.Group && groupContainsDiv(flowNodeSerialize)) {
                flowNodeSerialize.setAliasNumber(flowNodeSerialize.getAliasNumber()+"_DIV");
            }

            return flowNodeSerialize;
        }
        return node;
    }

    private static boolean groupContainsDiv(FlowNodeSerialize node){
    	// True when any summary field's summary types include Average; the node must carry a group
    	// config.
    	return node.getGroup().getSummaryFields().stream().anyMatch(x -> x.getSummaryType().contains(GroupBySummaryTypeEnum.Average));
    }

    /**
     * One row meta entry per field: the field number as name, a table-prefixed alias and the
     * parameter type string.
     */
    public static List<JSONObject> convertRowMeta(List<TableField> fields) {
        List<JSONObject> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {
            JSONObject meta = new JSONObject();
            meta.put("name", x.getNumber());
            meta.put("alias", x.getFromTable() + "_" + x.getNumber());//不能用原本字段，防止撞字段名
            meta.put("type", IntegratedModeUtils.getParamTypeString(x.getDataType()));
            rowMeta.add(meta);
        });

        return rowMeta;
    }

    /**
     * Looks the rename up under the table and field joined by "_"; for example table "t1" and
     * field "amt" give the key "t1_amt". A null map or missing key returns defaultValue.
     */
    public static String getRenameMapOutputNumber(TableField tf, String defaultValue, Map<String,String> fieldRenameMap) {
        String key = String.join("_", tf.getFromTable(), tf.getNumber());
        if (fieldRenameMap != null && fieldRenameMap.containsKey(key)) {
            return fieldRenameMap.get(key);
        } else {
            return defaultValue;
        }
    }

    public static List<JSONObject> convertRowMetaOutput(List<TableField> fields, Map<String, String> fieldRenameMap) {
        List<JSONObject> rowMeta = new ArrayList<>(0);
        fields.forEach(x -> {
            JSONObject meta = new JSONObject();

            // Only the output name changes; the alias stays table-prefixed so the column is still
            // found in the upstream rows.
            String name = getRenameMapOutputNumber(x, IntegratedModeUtils.getFieldUniqueName(x), fieldRenameMap);
            meta.put("name",name);
            meta.put("alias", x.getFromTable() + "_" + x.getNumber());//不能用原本字段，防止撞字段名
            meta.put("type", IntegratedModeUtils.getParamTypeString(x.getDataType()));
            rowMeta.add(meta);
        });

        return rowMeta;
    }

    /**
     * Applies the same last-node rule as convert, but without skipping table nodes that lack a
     * config, so the two can disagree when such a node qualifies.
     */
    public static FlowNodeSerialize getLastNode(UiData data) {
        FlowNodeSerialize lastNode = CollectionUtils.isEmpty(data.getFlowNodes()) ? null : data.getFlowNodes().get(0);//没有找到output，取第一个节点试试
        List<String> sourceIds = data.getFlowEdges().stream().map(FlowEdge::getSource).collect(Collectors.toList());
        List<String> targetIds = data.getFlowEdges().stream().map(FlowEdge::getTarget).collect(Collectors.toList());
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {//最后一个节点
                lastNode = node;
            }
        }

        return lastNode;
    }

    /**
     * 转成BigDecimal
     * @param v
     * @return
     */
    public static BigDecimal parseDecimal(Object v) {
        try {
            return new BigDecimal(v.toString());
        }catch (Exception e) {
            logger.error(e);
            return BigDecimal.ZERO;
        }
    }
}
