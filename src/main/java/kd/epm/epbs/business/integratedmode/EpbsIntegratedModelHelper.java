/*
 * Backs an editing form where a data model is built as a flow of table nodes joined by edges. It
 * lists the model resources as a tree, loads a table's fields, and runs preview queries over a
 * single model, a single table or a joined flow. It also turns the flow into an output job
 * description and resolves the variables used in node filters. It opens basic-info,
 * calculated-field, storage-scheme and member F7 forms and handles their callbacks. Each result
 * goes back through SendToVue, and the form's custom parameter "datamodel" is the data model id
 * most entry points read. Subclasses supply the abstract steps: tree init, row-permission
 * filtering, record loading, deploy, delete and basic-info edit.
 */
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.dataengine.DataEngineTaskHelper;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.enums.schedule.OutputTypeEnum;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.model.memberf7.NewMemberF7Utils;
import kd.epm.epbs.business.mservice.BizCubeRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.epdm.EpdmUndmTaskActEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.epdm.StorageTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.CalcField;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.EpdmPluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNode;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.FuncEnvExt;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;
import kd.epm.epbs.common.integratedmode.TreeNode;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.epbs.f7.member.MemberRange;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;
import kd.sdk.kingscript.util.Tuple;

public abstract class EpbsIntegratedModelHelper {
    /**
     * Each helper instance holds its own logger. Failed queries, conversions and checks log here
     * rather than throwing to the caller.
     */
    protected final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(EpbsIntegratedModelHelper.class);
    /**
     * Public and static but not final, so any code can reassign it; it names the integrated-mode
     * form entity.
     */
    public static String ENTITY_ID = "epdm_integrated_mode";
    public static String APP_ID = "epdm";
    /**
     * Filter condition value marking a filter whose value is a variable number rather than a
     * literal. getUsedVariables collects only filters with this condition.
     */
    static String VARIABLE = "variable";


    /**
     * Subclasses fill the tree control with the data model resources. getTree calls it with a null
     * category before reading the cached root, so the control must be populated by the time it
     * returns.
     */
    public abstract void  initDataModelTree(TreeView treeView, String modelCategory);
    /**
     * Flattens the cached tree control into a list that starts with the root and then holds
     * descendants in depth-first pre-order. The control key "treeviewap" must exist on the form.
     */
    public List<TreeNode> getTree(IFormView view) {
        TreeView treeView = view.getControl("treeviewap");
        initDataModelTree(treeView, null);
        kd.bos.entity.tree.TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(treeView);
        List<TreeNode> treeNodes = new ArrayList<>(1);
        TreeNode root = new TreeNode(treeNode.getId(), treeNode.getText(), treeNode.getLongNumber(), treeNode.getParentid(), treeNode.getType());
        treeNodes.add(root);
        getTree(treeNode, treeNodes);
        return treeNodes;
    }

    /**
     * Recursive walk that copies each child into the flat list. Leaves and nodes with no children
     * end the recursion.
     */
    private void getTree(kd.bos.entity.tree.TreeNode treeNode, List<TreeNode> treeNodes) {
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            return;
        }
        for (int i = 0; i < treeNode.getChildren().size(); i++) {
            kd.bos.entity.tree.TreeNode child = (kd.bos.entity.tree.TreeNode) treeNode.getChildren().get(i);
            TreeNode childNode = new TreeNode(child.getId(), child.getText(), child.getLongNumber(), child.getParentid(), child.getType());
            // Data views, data combinations and data entities are left out of the list, but the
            // walk still descends into them. Their children therefore appear with a parent id that
            // is not in the list.
            if (ResourceTypeEnum.DataView.getNumber().equals(childNode.getType())
                    || ResourceTypeEnum.DataComb.getNumber().equals(childNode.getType())
                    || ResourceTypeEnum.DataEntity.getNumber().equals(childNode.getType())) {
            } else {
                treeNodes.add(childNode);
            }
            getTree(child, treeNodes);
        }
    }

    /**
     * Builds the flat tree and sends it as an EVENT_TREE_INIT event.
     */
    public void treeInit(IFormView view) {
        List<TreeNode> tree = getTree(view);
        PluginCallbackEvent<List<TreeNode>> callbackEvent = new PluginCallbackEvent(IntegratedModeConstants.RequestType.EVENT_TREE_INIT.name(), tree);
        SendToVue(view, callbackEvent);
    }

    /**
     * Every event this class builds leaves through this method. It is public and not final, so a
     * subclass can override it to deliver the payload.
     */
    public <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data) {

    }

    /**
     * Runs when the form opens. It reads the stored flow for the "datamodel" id, publishes its
     * model and domain ids into the custom parameters, shows the code and name label, and aligns
     * the stored table fields with the current model fields. It then sends the flow as DATA_INIT.
     */
    public void initialize(IFormView view) {
        // The cast assumes the parameter was put in as a Long. A missing or null id ends the
        // method before anything is shown.
        Long dataModelId = (Long) view.getFormShowParameter().getCustomParams().get("datamodel");
        if (IDUtils.isNull(dataModelId)) {
            return;
        }

        UiData data = IntegratedModeUtils.getUiData(dataModelId);
        Long modelId = IDUtils.toLong(data.getModelId());
        Long domainId = IDUtils.toLong(data.getDomainId());
        // Later calls on the same view read "modelId" and "domainId" from the custom parameters,
        // so they are put in only when non-null.
        if (IDUtils.isNotNull(modelId)) {
            view.getFormShowParameter().getCustomParams().put("modelId", modelId);
        }
        if (IDUtils.isNotNull(domainId)) {
            view.getFormShowParameter().getCustomParams().put("domainId", domainId);
        }
        // The "clear_data" control is visible only when the flow has no model id, i.e. it is not
        // bound to a model.
        view.setVisible(IDUtils.isNull(modelId), "clear_data");
        ThreeTuple<String, String, Long> basicInfo = getBasicInfo(dataModelId);
        setLabel(view, basicInfo.item1, basicInfo.item2);
        List<String> removedFields = new ArrayList<>(0);
        List<String> addedFields = new ArrayList<>(0);
        // Edits the stored flow in place before it is sent, so the client receives the synced
        // field lists. The two lists collect "node[number]name" labels for the notices below.
        syncFieldsWithModel(data, removedFields, addedFields);
        if (!removedFields.isEmpty()) {
            // Each notice lists the affected fields joined by "、" and stays for 6000 ms.
            view.showTipNotification(String.format(ResManager.loadKDString("以下字段在模型中已不存在，已自动移除：%s", "EpbsIntegratedModelHelper_1", "epm-epbs-business", new Object[0]), String.join("、", removedFields)), 6000);
        }
        if (!addedFields.isEmpty()) {
            view.showTipNotification(String.format(ResManager.loadKDString("模型新增了以下字段，已自动添加（未勾选）：%s", "EpbsIntegratedModelHelper_2", "epm-epbs-business", new Object[0]), String.join("、", addedFields)), 6000);
        }
        SendToVue(view, new PluginCallbackEvent(IntegratedModeConstants.ResponseType.DATA_INIT.name(), data));
    }

    /**
     * Answers a client request for one tree node's fields. It builds a FlowNode whose config holds
     * one TableField per model field, plus model metadata in the memo for model-structure nodes.
     * The reply echoes the request's "primaryKey" so the client can match it.
     */
    public void queryTableInfo(IFormView view, JSONObject obj) {
        String data = obj.getString("data");
        TreeNode treeNode = JSONUtils.parse(data, TreeNode.class);
        if (Objects.isNull(treeNode)) {
            return;
        }
        Map<String, Object> params = new HashMap<>(1);
        // The tree node id is the data model id; a non-numeric id ends up as whatever
        // IDUtils.toLong yields.
        long modelId = IDUtils.toLong(treeNode.getId()) ;
        // A physical table node whose table is no longer present gets an empty reply first, so the
        // waiting client is released, and then an error notice.
        if (ResourceTypeEnum.DataTable.getNumber().equals(treeNode.getType()) && !IntegratedModeUtils.tableExists(treeNode.getNumber())) {
            SendToVue(view, new EpdmPluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(), new JSONObject(), obj.getString("primaryKey")));
            view.showErrorNotification(ResManager.loadKDString("模型表不支持使用，请重新选择模型表或切换连接配置重新选择。", "IntegratedModeHelper_4", "epm-epml-business", new Object[0]));
            return;
        }
        // Maps the model to its main model id, falling back to itself. That id prefixes generated
        // field ids and becomes the node id, e.g. model 55 with main 50 gives node id "50".
        Map<Long, Long> dataModelMainIdMap = DataModelHelper.getDataModelMainIdMap(Collections.singletonList(modelId));
        long fromModelId = dataModelMainIdMap.getOrDefault(modelId, modelId);

        params.put("model", modelId);
        params.put("compatible", true);
        params.put("cols", new ArrayList<>());
        // Calls the epdm MainModelService "fields" service. Any message other than "OK" ends the
        // method with no reply sent.
        EPDMDataResponse<List<Map<String, Object>>> fields = (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "fields", new Object[]{params});
        if (!"OK".equals(fields.getMessage())) {
            return;
        }
        FlowNode node = new FlowNode();
        List<TableField> tableFields = new ArrayList<>(0);
        List<String> dims = new ArrayList<>(0);
        Map<String, Tuple<String, Long>> transferMap = new HashMap<>(0);
        Map<String, Boolean> filterHideMap = new HashMap<>(0);
        // Only model-structure nodes carry dimension data. For them, dims lists dimension numbers
        // in lower case, and transferMap maps each lower-case key of the biz model's dimension map
        // to its original key and id.
        if (ResourceTypeEnum.DataStruct.getNumber().equals(treeNode.getType())){
            // A null from the mdModelExt lookup ends the method without a reply.
            JSONObject mdModel = mdModelExt.get().queryDataModelBizExt(modelId);
            if (null == mdModel) {
                return;
            }
            ModelCache modelCache = ModelCacheHelper.get(mdModel.getLong("modelId"));
            mdModel.put("showNumber", modelCache.getModel().getShowNumber());
            AbstractBizModelBean bmb = modelCache.getBizModelById(mdModel.getLong("busModelId"));
            if (null != bmb) {
                mdModel.put("busModelNumber", bmb.getNumber());
                Collection<IBaseBizModelDim> collection = bmb.getBizModelDimCollection();
                // 数据模型维度
                dims = collection.stream()
                        .filter(x -> x.getMdDimType() == MDDimTypeEnum.NORMAL
                                || x.getDimensionId() != 0L)
                        .map(x -> x.getNumber().toLowerCase())
                        .collect(Collectors.toList());
                for (Object o : bmb.getBizModelDimMap().entrySet()) {
                    Map.Entry<String, IBaseBizModelDim> entry = (Map.Entry<String, IBaseBizModelDim>) o;
                    Tuple<String, Long> tuple = new Tuple<>(entry.getKey(), entry.getValue().getId());
                    transferMap.put(entry.getKey().toLowerCase(), tuple);
                }

            }
            Map<String, Object> map = new HashMap<>(0);
            map.put("modelId", mdModel.getString("modelId"));
            map.put("bizModelId", mdModel.getString("busModelId"));
            // Only EMR-app models add cube and mode flags to the memo. Union biz models are
            // refused with an empty reply and an error notice.
            if (Objects.equals(mdModel.getString("app"), AppTypeEnum.EMR.getAppNum())) {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getLong("modelId"));
                BizModelBean bizModelById = epbsModelCache.getBizModelById(mdModel.getLong("busModelId"));
                if (bizModelById.isUnion()) {
                    SendToVue(view, new EpdmPluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(), new JSONObject(), obj.getString("primaryKey")));
                    view.showErrorNotification(ResManager.loadKDString("不能使用由组合模型创建的模型。", "IntegratedModeHelper_7", "epm-epml-business", new Object[0]));
                    return;
                }
                String cube = bizModelById.getCube();
                map.put("cube", cube);

                map.put("isExt", bizModelById.isExtMultiModel());
                map.put("isMddx", bizModelById.isMddx());
                map.put("isUnion", bizModelById.isUnion());
                // For extended multi-models that are not MDDX, each dimension's metric flag is
                // remembered. Metric fields are then marked filterHide below so the client can
                // hide them from filtering.
                if (bizModelById.isExtMultiModel() && !bizModelById.isMddx()) {
                    bizModelById.getBizModelDimCollection().forEach(x -> filterHideMap.put(x.getNumber().toLowerCase(), x.isMetric()));
                }
            }
            node.setMemo(map);
        }

        // Sorts by the numeric "dseq" value, with fields lacking it placed last. For example, dseq
        // 2, none and 1 come out as 1, 2, none. A non-numeric dseq throws NumberFormatException.
        fields.getData().sort(Comparator.comparingInt(x -> x.get("dseq") == null ? Integer.MAX_VALUE : Integer.parseInt(x.get("dseq").toString())));
        for (Map<String, Object> item : fields.getData()) {
            TableField field = new TableField();
            field.setNumber(item.get("field").toString());
            field.setName(item.get("content").toString());
            field.setDataType(item.get("datatype").toString());
            field.setRequired((Boolean) item.getOrDefault("required", false));
            field.setFromTable(treeNode.getNumber());
            // The service id is used when present. Otherwise the id is "<main model id>--<field
            // number>", e.g. "50--amount", built before any rename below.
            String id = item.getOrDefault("id", fromModelId + "--" + field.getNumber()).toString();
            field.setId(id);
            field.setDescription(item.getOrDefault("remark", "").toString());
            Map<String, Object> map = new HashMap<>(0);
            if (dims.contains(field.getNumber().toLowerCase())) {
                map.put("isDim", true);
            }
            // When the field matches a biz model dimension case-insensitively, the dimension id is
            // stored in the memo and the field number takes the dimension's own key spelling.
            if (transferMap.containsKey(field.getNumber().toLowerCase())) {
                Tuple<String, Long> tuple = transferMap.get(field.getNumber().toLowerCase());
                map.put("fieldId", tuple.getValue());
                field.setNumber(tuple.getKey());
            }
            map.put("dataLen", item.getOrDefault("datalen", 0));
            // Preset fields are those whose "label" is the string "1". They start unchecked, and
            // all others start checked.
            boolean isPreset = "1".equals(item.getOrDefault("label", "0"));
            map.put("isPreset", isPreset);
            if (item.get("srcfield") != null) {
                map.put("srcfield", String.valueOf(item.get("srcfield")));
            }
            if(!filterHideMap.isEmpty() && Boolean.TRUE.equals(filterHideMap.get(field.getNumber().toLowerCase()))){
                map.put("filterHide", true);
            }
            field.setMemo(map);
            field.setChecked(!isPreset);
            // Drops a field whose id was already added, so the first occurrence in dseq order
            // wins.
            if (tableFields.stream().noneMatch(x -> x.getId().equals(field.getId()))) {
                tableFields.add(field);
            }
        }
        node.setId(fromModelId + "");
        node.setName(treeNode.getName());
        node.setNumber(treeNode.getNumber());
        node.setAlias(treeNode.getName());
        node.setModelType(treeNode.getType());
        node.setFromModelId(fromModelId + "");
        TableNodeConfig config = new TableNodeConfig();
        config.setTableFields(tableFields);
        node.setConfig(config);
        // Hook run after the fields are set and before the reply is sent, so an override can
        // change the config or node that the client receives.
        afterSetTableFields(view, config, node);
        SendToVue(view, new EpdmPluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_QUERY_TABLE_INFO.name(), node, obj.getString("primaryKey")));
    }

    protected void afterSetTableFields(IFormView view, TableNodeConfig config, FlowNode node) {

    }

    /**
     * Subclasses merge the data model's row permission into the given where clause and return the
     * result. The table branch of query parses a non-empty return with QFilter.of.
     */
    protected abstract String DataModelPermHelperFilterRecords(Long modelId, String customWhere);

    /**
     * Runs a preview query over the flow and returns column headers plus rows as JSON. A flow made
     * only of table nodes, with the first being a model structure, queries that model; one made
     * only of table nodes, with the first being a physical table, queries that table; anything
     * else is converted to a union request. It returns null for null data or no table nodes;
     * errors come back as codes 400 or 500 in the response.
     */
    public EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> query(UiData data, QFilter filter, Integer max, Integer totalPage) {
        if (data == null) {
            return null;
        }
        BizDataModelResponse response = null;
        EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> result = null;
        try {
            // Maps a column alias to its display name. Columns whose alias is absent here are left
            // out of the header list.
            Map<String, String> numberName = new HashMap<>(0);
            List<FlowNodeSerialize> tables = data.getFlowNodes().stream().filter(x -> x.getType() == FlowNodeTypeEnum.Table)
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(tables)) {
                return null;
            }
            FlowNodeSerialize first = tables.get(0);
            List<IMVariableConfig> variables = IntegratedModeUtils.getVariables(data.getId());
            Map<String, Object> variableNumberValueMap = IntegratedModeUtils.getVariableNumberValueMap(variables);
            // Equal sizes mean every node is a table node. Only the first table node is queried,
            // even if the flow holds more.
            if (tables.size() == data.getFlowNodes().size()
                    && Objects.equals(first.getModelType(), ResourceTypeEnum.DataStruct.getNumber())) {
                if (first.getMemo() == null) {
                    return new EPDMDataResponse<>(500, ResManager.loadKDString("数据格式不正确，请删除节点后重新配置。", "IntegratedModeHelper_1", "epm-epml-business", new Object[0]));
                }
                numberName = IntegratedModeUtils.getFields(data, false);
                numberName.put(DimConstant.MEASURE_KEY, ResManager.loadKDString("度量", "EPDMETLTaskHelper_24", "epm-epml-business", new Object[0]));
                // The model ids come from the node memo written by queryTableInfo, and missing
                // values default to "0", which is rejected just below.
                Long modelId = IDUtils.toLong(first.getMemo().getOrDefault("modelId", "0").toString());
                Long bizModelId = IDUtils.toLong(first.getMemo().getOrDefault("bizModelId", "0").toString());
                if (modelId == 0) {
                    return new EPDMDataResponse<>(500, ResManager.loadKDString("节点维度体系不正确，请删除后重新配置。", "IntegratedModeHelper_3", "epm-epml-business", new Object[0]));
                }
                ModelCache modelCache = ModelCacheHelper.get(modelId);
                AppTypeEnum appType = modelCache.getModel().getAppTypeEnum();
                if (appType == AppTypeEnum.EMR && bizModelId == 0L) {
                    return new EPDMDataResponse<>(500, ResManager.loadKDString("节点维度体系不正确，请删除后重新配置。", "IntegratedModeHelper_3", "epm-epml-business", new Object[0]));
                }
                BizDataModelRequest request = null;
                // CM models query the cube by model id and BGMD models by model and biz model.
                // Every other app uses a biz data model request.
                if (appType == AppTypeEnum.CM) {
                    request = new BizCubeRequest(modelId);
                } else if (appType == AppTypeEnum.BGMD) {
                    request = new BizCubeRequest(modelId, bizModelId);
                } else {
                    request = new BizDataModelRequest(modelId, bizModelId);
                }
                request.setIgnoreId(true);
                if (max != null) {
                    request.getPager().setPageSize(max);
                }
                QFilter f = null;
                if (CollectionUtils.isNotEmpty(first.getTable().getFilters())) {
                    // Node filters may refer to variables, so the current values of the flow's
                    // variables are substituted while converting.
                    f = FilterConverterService.convertToQFilter(first.getTable().getFilters(), variableNumberValueMap);
                }
                // The caller's filter is combined with the node's own filters, and is sent alone
                // when the node has none.
                f = f == null ? filter : filter == null ? f : f.and(filter);
                if (f != null) {
                    request.setFilters(Collections.singletonList(f));
                }
                List<TableField> fields = IntegratedModeUtils.getFields(first, data.getFlowNodes(), data.getFlowEdges());
                List<BizDataModelRequest.SelectField> selectFields = fields.stream().map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber())).collect(Collectors.toList());
                request.setSelects(selectFields);
                // The row cap is fixed at 1000, separately from the page size taken from max.
                request.setTop(1000);
                response = BizModelQueryServiceHelper.query(request);
            } else if (tables.size() == data.getFlowNodes().size() && Objects.equals(first.getModelType(), ResourceTypeEnum.DataTable.getNumber())) {
                numberName = IntegratedModeUtils.getFields(data, false);
                // The table name is the part of the node number before the first "@", e.g.
                // "t_sales@x" gives "t_sales". A node without a number uses an empty name.
                String tableName = StringUtils.isNotEmpty(first.getNumber()) ? first.getNumber().split("@", 2)[0] : "";
                BizTableRequest request = new BizTableRequest(tableName);
                request.setIgnoreId(true);
                request.setModelId(IDUtils.toLong(first.getFromModelId()));
                if (max != null) {
                    request.getPager().setPageSize(max);
                }
                QFilter f = null;
                if (CollectionUtils.isNotEmpty(first.getTable().getFilters())) {
                    f = FilterConverterService.convertToQFilter(first.getTable().getFilters(), variableNumberValueMap);
                }
                // The node filter is carried as a where string so the subclass can merge the row
                // permission into it.
                String customWhere = f != null ? f.toString() : "";
                // 数据模型可能有配置行权限，需要过滤效果一致
                customWhere= DataModelPermHelperFilterRecords(IDUtils.toLong(request.getModelId()), customWhere);
                if(StringUtils.isNotEmpty(customWhere)){
                    f = QFilter.of(customWhere);
                }
                // As in the model branch, the caller's filter is combined with the node's
                // conditions, and is sent alone when there are none.
                f = f == null ? filter : filter == null ? f : f.and(filter);
                if (f != null) {
                    request.setFilters(Collections.singletonList(f));
                }
                List<TableField> fields = IntegratedModeUtils.getFields(first, data.getFlowNodes(), data.getFlowEdges());
                List<BizDataModelRequest.SelectField> selectFields = fields.stream().map(x -> new BizDataModelRequest.SelectField(x.getNumber(), x.getNumber())).collect(Collectors.toList());
                request.setSelects(selectFields);
                request.setTop(1000);
                response = BizModelQueryServiceHelper.query(request);
            } else {
                // Field names here come from the whole flow (the flag differs from the single-node
                // branches). The caller's filter is applied as a HAVING condition on the union
                // result rather than as a WHERE.
                numberName = IntegratedModeUtils.getFields(data, true);
                JSONObject jsonObjects = IntegratedModeConverter.convert(data, variableNumberValueMap, totalPage);
                BizUnionJsonRequest request = new BizUnionJsonRequest(JSONUtils.toString(jsonObjects));
                if (filter != null) {
                    request.setHaving(Collections.singletonList(filter));
                }
                if (max != null) {
                    request.getPager().setPageSize(max);
                }
                request.setIgnoreId(true);
                response = BizModelQueryServiceHelper.queryUnion(request);
            }
            // The response keeps the service's code and message. Only code 200 reads rows, and any
            // other code is logged and reported as 400 with empty columns and rows.
            result = new EPDMDataResponse<>(response.getCode(), response.getMessage());
            List<JSONObject> datas = new ArrayList<>(0);
            List<IMColumn> columns = new ArrayList<>(0);
            if (result.getCode() == 200) {
                Collection<Object[]> rows = ((BizResultDataSet) response.getData()).getRows();
                // A result without row meta gives no columns. Each row then becomes an empty JSON
                // object.
                Field[] fields = Objects.isNull(response.getData().getRowMeta()) ? new Field[0] : response.getData().getRowMeta().getFields();
                Map<String, String> finalNumberName = numberName;
                columns = Arrays.stream(fields).map(x -> {
                    IMColumn column = new IMColumn();
                    column.setCode(x.getAlias());
                    column.setName(finalNumberName.getOrDefault(x.getAlias(), ""));
                    column.setWidth(100);
                    return column;
                }).filter(x -> StringUtils.isNotEmpty(x.getName())).collect(Collectors.toList());
                for (Object[] row : rows) {
                    JSONObject rowObject = new JSONObject();
                    for (int i = 0; i < fields.length; i++) {
                        Field field = fields[i];
                        // Boolean cells are sent as "1" or "0"; all other values are passed
                        // through unchanged.
                        if (row[i] instanceof Boolean) {
                            rowObject.put(field.getAlias(), Objects.equals(true, row[i]) ? "1" : "0");
                        } else {
                            rowObject.put(field.getAlias(), row[i]);
                        }
                    }
                    datas.add(rowObject);
                }
            } else {
                logger.error(response.getMessage());
                result.setCode(400);
            }
            result.setData(new kd.bos.dataentity.Tuple<>(columns, datas));
            return result;
        } catch (KDBizException exception) {
            logger.error(exception);
            return new EPDMDataResponse<>(500, exception.toString());
        } finally {
            // The query session is closed on every exit that got a response, including error
            // returns and exceptions, so a later change must keep response assigned before any
            // early return.
            if (null != response && response.getSession() != null) {
                BizModelQueryServiceHelper.close(response.getSession());
            }
        }
    }

    /**
     * Loads the stored flow JSON for a data model from epdm_dm_cps_model by its link row id and
     * previews it with no total-page hint. It returns null when the id, the record or its content
     * is missing.
     */
    public EPDMDataResponse<kd.bos.dataentity.Tuple<List<IMColumn>, List<JSONObject>>> query(Long modelId, QFilter qFilter, Integer max) {
        if (IDUtils.isNull(modelId)) {
            return null;
        }
        QFilter filter = new QFilter("linkrowid", "=", modelId);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content", new QFilter[]{filter});
        if (result == null) {
            return null;
        }
        String content = result.getString("content");
        if (StringUtils.isEmpty(content)) {
            return null;
        }
        UiData data = JSONUtils.parse(content, UiData.class);
        return  this.query(data, qFilter, max, null);
    }

    /**
     * Opens the basic-info form in edit mode. The form key is chosen from the data model id, and
     * closing it fires the "refresh_form" callback.
     */
    public void editBasicInfoForm(AbstractFormPlugin plugin, Map<String, Object> params) {
        params.put("edit", true);
        Long dataModelId = D.l(params.get("datamodel"));
        FormOpener.showForm(plugin, IntegratedModeUtils.getEmrCMModelEntityKey(dataModelId, null, true),
                ResManager.loadKDString("编辑基本信息", "IntegratedModeHelper_6", "epm-epml-business", new Object[0]), params, "refresh_form", ShowType.Modal);
    }

    /**
     * Subclasses load the analysis record for a selected row; fullLoad asks for all properties.
     */
    public abstract DynamicObject EpdmAnalysisEnumGetLoadSingle(Object primaryKey, boolean fullLoad);

    /**
     * Returns false, after one error notice naming every selected combination model, when any
     * selected row belongs to one. An empty selection returns true.
     */
    public boolean executeComboTypeCheck(IFormView view, ListSelectedRowCollection selectedRows) {
        try {
            List<String> names = new ArrayList<>(0);
            for (ListSelectedRow row : selectedRows) {
                DynamicObject obj = EpdmAnalysisEnumGetLoadSingle(row.getPrimaryKeyValue(), true);
                Long id = obj.getLong("model_id");
                String name = obj.getString("model.name");
                if (IntegratedModeUtils.isCombo(id)) {
                    names.add(name);
                }
            }
            if (names.isEmpty()) {
                return true;
            }
            String msg = String.format(ResManager.loadKDString("组合模型%s暂不支持此功能。", "IntegratedModeHelper_5", "epm-epml-business", new Object[0]), String.join(",", names));
            view.showErrorNotification(msg);
            return false;
        } catch (Exception ex) {
            logger.error(ex);
            return true;
        }
    }

    public abstract void editBasicInfo(Long modelId, String number, Long catalogId);


    /**
     * Writes "code: … name: …" into the "labelap" label and makes it visible.
     */
    public void setLabel(IFormView view, String number, String name) {
        String label = String.format(ResManager.loadKDString("编码：%1$s 名称：%2$s", "IntegratedModeHelper_0", "epm-epml-business", new Object[0]), number, name);
        ((Label) view.getControl("labelap")).setText(label);
        view.setVisible(true, new String[]{"labelap"});
    }

    /**
     * Returns the data model's number, name and catalog id, or three nulls when the record is
     * missing. A number with "@" keeps only the part before it, with "t_" removed, e.g.
     * "t_order@abc" becomes "order".
     */
    public ThreeTuple<String, String, Long> getBasicInfo(Long dataModel) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(dataModel, EpdmDatamodelEnum.getFormId(), "number" +
                ", name, catalog, type, dev_tenant,name");
        if (res == null) {
            return new ThreeTuple<>(null, null, null);
        }
        String number = res.getString("number");
        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@")).replace("t_", "");
        }
        String name = res.getString("name");
        Long catalogId = res.getLong("catalog");
        return new ThreeTuple<>(number, name, catalogId);
    }
    /**
     * Same lookup as getBasicInfo but also reads the table name. It returns the values keyed as
     * the basic-info form expects, or an empty map for a missing record.
     */
    public Map<String, Object> getBasicInfoMap(Long dataModel) {
        DynamicObject res = BusinessDataServiceHelper.loadSingle(dataModel, EpdmDatamodelEnum.getFormId(), "number" +
                ", name, catalog, type, dev_tenant,name,table");
        if (res == null) {
            return new HashMap<>(0);
        }
        String number = res.getString("number");
        if (number.contains("@")) {
            number = number.substring(0, number.indexOf("@")).replace("t_", "");
        }
        String name = res.getString("name");
        Long catalogId = res.getLong("catalog");
        String finalNumber = number;
        // Built as an anonymous HashMap subclass, so the returned map is of that subclass type
        // rather than HashMap itself.
        return new HashMap<String, Object>() {
            {
                put("number", finalNumber);
                put("name", name);
                put("templatecatalog", catalogId);
                put("tablename", res.getString("table"));

            }
        };
    }

    /**
     * Sends the stored variable configs back under the caller's request id, wrapped in a map under
     * "default". Nothing is sent when there are none.
     */
    public void updateVariables(IFormView view, String dataModelId, String requestId) {
        List<IMVariableConfig> array = IntegratedModeUtils.getVariables(dataModelId);
        if (CollectionUtils.isEmpty(array)) {
            return;
        }
        SendToVue(view, new PluginCallbackEvent<>(requestId, MapInitHelper.ofMap("default", array)));
    }

    /**
     * Converts a flow JSON into an output job JSON whose first output writes to a data model. It
     * fills in output params, the row meta of the final node, and dimension-based column names
     * when the flow is bound to a model. Failures and empty input give code 500 with the message;
     * success gives 200 "OK" with the JSON as data.
     */
    public EPDMDataResponse<String> unionModelConvert(String json, String varcfg) {
        EPDMDataResponse<String> response = new EPDMDataResponse<>(200, "OK");
        try {
            UiData data = JSONUtils.parse(json, UiData.class);
            if (data == null) {
                response.setCode(500);
                response.setMessage("no data");
                return response;
            }
            // Only enabled variables are used for substitution. A blank or unparseable config
            // means no variables at all.
            List<IMVariableConfig> array = Strings.isNullOrEmpty(varcfg) ? new ArrayList<>(0) : JSONUtils.parseArray(varcfg, IMVariableConfig.class);
            if (array == null) {
                array = new ArrayList<>(0);
            }
            array = array.stream().filter(IMVariableConfig::isEnabled).collect(Collectors.toList());
            Map<String, Object> variableNumberValueMap = IntegratedModeUtils.getVariableNumberValueMap(array);
            JSONObject convert = IntegratedModeConverter.convert(data, variableNumberValueMap, null);
            JSONObject params = new JSONObject();
            params.put("model", data.getId());
            Long modelId = IDUtils.toLong(data.getModelId());
            Long bizModelId = IDUtils.toLong(data.getBizModelId());
            Map<String, String> transferMap = new HashMap<>(0);
            // When both model and biz model ids are set and the biz model is found, the output
            // target becomes the biz model's data model, and checked fields of the final node are
            // mapped to dimension numbers in transferMap.
            if (IDUtils.isNotNull(modelId) && IDUtils.isNotNull(bizModelId)) {
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
                if (epbsModelCache != null) {
                    BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
                    if (bizModelById != null) {
                        params.put("model", bizModelById.getDataModelId());
                        //先查数据模型，在转换为维度
                        Map<String, Long> map = new HashMap<>(0);
                        // Maps each table node's alias to its source data model id, so fields can
                        // be grouped by the model they come from.
                        for (FlowNodeSerialize node : data.getFlowNodes().stream().filter(x -> x.getType() == FlowNodeTypeEnum.Table).collect(Collectors.toList())) {
                            map.put(node.getAliasNumber(), IDUtils.toLong(node.getFromModelId()));
                        }
                        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
                        List<TableField> fieldList = IntegratedModeUtils.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
                        List<TableField> checked = fieldList.stream().filter(TableField::getChecked).collect(Collectors.toList());
                        // Groups the checked fields by source model. Fields whose table alias is
                        // unknown fall under id 0, which initDataModelFields ignores.
                        for (Map.Entry<Long, List<TableField>> entry : checked.stream().collect(Collectors.groupingBy(x -> map.getOrDefault(x.getFromTable(), 0L))).entrySet()) {
                            Long fromModelId = entry.getKey();
                            List<TableField> fields = entry.getValue();
                            initDataModelFields(modelId, fromModelId, fields, transferMap);
                        }
                    }
                }

            }
            params.put("modelType", "2");

            // The converter is expected to always return an "outputs" array; only its first output
            // gets the params, type and row meta.
            JSONArray outputs = convert.getJSONArray("outputs");
            if (!outputs.isEmpty()) {
                JSONObject output = outputs.getJSONObject(0);
                params.put("task", data.getNumber());
                output.put("params", params);
                output.put("type", OutputTypeEnum.DATA_MODEL.name());
                output.put("rowMeta", getRowMeta2DB(data.getFlowNodes(), data.getFlowEdges()));


                // Renames row meta columns whose name is a field's unique output name to the
                // mapped dimension number. Other columns keep their names.
                if (!transferMap.isEmpty()) {
                    JSONArray rowMetas = output.getJSONArray("rowMeta");
                    for (int i = 0; i < rowMetas.size(); i++) {
                        JSONObject rowMeta = rowMetas.getJSONObject(i);
                        String fieldName = rowMeta.getString("name");
                        if (transferMap.containsKey(fieldName)) {
                            rowMeta.put("name", transferMap.get(fieldName));
                        }
                    }
                }
            }
            response.setData(JSONUtils.toString(convert));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
        }

        return response;
    }

    /**
     * Finds the final node, i.e. one that is an edge target but never a source. It converts that
     * node's checked fields, with their renames, into output row meta.
     */
    private List<JSONObject> getRowMeta2DB(List<FlowNodeSerialize> nodes, List<FlowEdge> edges) {
        List<String> sourceIds = edges.stream().map(FlowEdge::getSource).collect(Collectors.toList());
        List<String> targetIds = edges.stream().map(FlowEdge::getTarget).collect(Collectors.toList());
        FlowNodeSerialize lastNode = null;
        // 查找没有作为 source 出现但作为 target 出现的节点
        for (FlowNodeSerialize node : nodes) {
            // If several nodes qualify, the one latest in the list wins. A flow with no edges has
            // no final node and gives an empty list.
            if (targetIds.contains(node.getId()) && !sourceIds.contains(node.getId())) {
                lastNode = node;
            }
        }
        if (lastNode == null) {
            return new ArrayList<>(0);
        }
        List<TableField> fields = IntegratedModeUtils.getFields(lastNode, nodes, edges);
        return IntegratedModeConverter.convertRowMetaOutput(fields.stream().filter(TableField::getChecked).collect(Collectors.toList()), lastNode.getFieldRenames());
    }

    /**
     * 初始化数据模型字段关联到维度关系
     * @param transferMap 中转map
     */
   protected void initDataModelFields(long modelId, long dataModelId,  List<TableField> fleldList,  Map<String, String> transferMap) {
       if (dataModelId == 0L) {
           return;
       }
       Pair<Long, Long> bizModelInfo = DataModelHelper.getBizModelInfo(dataModelId);
       if (bizModelInfo != null) {
           ModelCache modelCache = ModelCacheHelper.get(bizModelInfo.p1);
           if (modelId == bizModelInfo.p1) {
               AbstractBizModelBean bizModel = modelCache.getBizModelById(bizModelInfo.p2);
               if (bizModel == null) {
                   return;
               }
               Collection<IBaseBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
               // Two dimensions sharing a database column name keep the first one seen instead of
               // throwing.
               Map<String, IBaseBizModelDim> dbFieldMap = bizModelDimCollection.stream().collect(Collectors.toMap(
                       IBaseBizModelDim::getDbFieldName,
                       dim -> dim,
                       (existing, replacement) -> existing
               ));
               for (TableField field : fleldList) {
                   String outputNumber = IntegratedModeUtils.getFieldUniqueName(field);
                   IBaseBizModelDim baseDim = dbFieldMap.get(field.getNumber().toLowerCase(Locale.ENGLISH));
                   BizModelFieldBean bizModelFieldBean = baseDim instanceof BizModelFieldBean ? (BizModelFieldBean) baseDim : null;
                   // Only plain field beans are mapped; dimension beans of other kinds leave the
                   // field unmapped.
                   if (bizModelFieldBean != null) {
                       try {
                           transferMap.put(outputNumber, bizModelFieldBean.getNumber());
                       } catch (KDBizException ignore) {}
                   } else {
                       // The "fmoney" column of a multi, non-extended model has no field bean and
                       // is mapped to itself.
                       if(bizModel.isMultiAndNotExtModel() && "fmoney".equals(field.getNumber())) {
                           transferMap.put(outputNumber, "fmoney");
                       }
                   }
               }
           }
       } else {
           // Without biz model info, e.g. a plain table, the mapping keeps the field's own number.
           for (TableField field : fleldList) {
               transferMap.put(IntegratedModeUtils.getFieldUniqueName(field), field.getNumber());
           }
       }
    }


    /**
     * Resolves, for each field filtered by a variable in the stored storage-scheme flow, the value
     * the variable stands for now. The result is keyed by field number. A bad id or missing
     * content gives code 500.
     */
    public EPDMDataResponse<Map<String, FuncEnv>> getFuncEnvMicroService(String dataModelId) {
        EPDMDataResponse<Map<String, FuncEnv>> response = new  EPDMDataResponse<>(200, "OK");
        try {
            if (IDUtils.isNull(IDUtils.toLong(dataModelId))) {
                response.setCode(500);
                return response;
            }
            List<IMVariableConfig> variables = IntegratedModeUtils.getVariables(dataModelId);
            UiData uiData = null;
            EPDM_UNDM_TASK storageScheme = IntegratedModeUtils.getStorageScheme(dataModelId);
            if (StringUtils.isNotEmpty(storageScheme.getContent())) {
                uiData = JSONUtils.parse(storageScheme.getContent(), UiData.class);
            }
            if (uiData == null) {
                response.setCode(500);
                response.setMessage("no data");
                return response;
            }
            List<FuncEnvExt> usedVariables = getUsedVariables(uiData);
            Map<String, FuncEnv> result = new HashMap<>(0);
            for (FuncEnvExt props : usedVariables) {
                // A variable used in a filter but missing from the config is skipped.
                Optional<IMVariableConfig> first = variables.stream().filter(x -> Objects.equals(x.getNumber(), props.getVariableNumber())).findFirst();
                if (!first.isPresent()) {
                    continue;
                }
                IMVariableConfig config = first.get();
                // v_period is the current month plus the offset, clamped to 1..12 and written
                // "Mnn". For example, in November with offset +3, 11+3=14 becomes "M12", and in
                // January with offset -2, -1 becomes "M01"; the offset does not roll into another
                // year.
                if("v_period".equals(config.getNumber())) {
                    int monthValue = LocalDate.now().getMonthValue() + config.getValue().getOffset();
                    // 边界处理：确保月份在合法范围内
                    monthValue = Math.max(1, Math.min(12, monthValue));
                    FuncEnv env = new FuncEnv("v_period",String.format("M%02d", monthValue), DataType.StringType) ;
                    result.put(props.getFieldNumber(), env);
                    continue;
                } else if("v_year".equals(config.getNumber())) {
                    // v_year is the current year plus the offset as text, e.g. offset -1 in a year
                    // 2000 gives "1999".
                    FuncEnv env = new FuncEnv("v_year",(LocalDate.now().getYear() + config.getValue().getOffset()) + "", DataType.StringType) ;
                    result.put(props.getFieldNumber(), env);
                    continue;
                }

                // Any other variable becomes a list of its member numbers converted to the
                // configured data type. A field filtered by several variables keeps the last one
                // processed.
                List<Object> arrays = new ArrayList<>(0);
                DataType dataType = IntegratedModeUtils.convertStringToDataType(config.getValue().getDataType());
                for (String s : config.getValue().getMemberNumbers()) {
                    arrays.add(DataType.convertValue(dataType , s));
                }
                FuncEnv env = new FuncEnv(config.getNumber(), arrays, dataType);
                result.put(props.getFieldNumber(), env);
            }
            response.setData(result);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setCode(500);
            response.setMessage(e.getMessage());
        }
        return response;
    }

    /**
     * Collects, across all nodes, each filter whose condition is "variable" and whose field exists
     * among that node's fields. Each hit records the variable number, field number and source
     * table.
     */
    public List<FuncEnvExt> getUsedVariables(UiData uiData) {
        List<FuncEnvExt> usedVariables = new ArrayList<>(0);
        for (FlowNodeSerialize node : uiData.getFlowNodes()) {
            List<TableField> fields = IntegratedModeUtils.getFields(node, uiData.getFlowNodes(), uiData.getFlowEdges());
            List<SolutionFilterProps> collect = new ArrayList<>(0);
            // A node's table filters take precedence; its filter node's filters are read only when
            // it has no table config.
            if (node.getTable() != null) {
                collect.addAll(node.getTable().getFilters().stream().filter(filter -> VARIABLE.equals(filter.getCondition()))
                        .collect(Collectors.toList()));
            } else if (node.getFilter() != null) {
                collect.addAll(node.getFilter().getFilters().stream().filter(filter -> VARIABLE.equals(filter.getCondition()))
                        .collect(Collectors.toList()));
            }
            for (SolutionFilterProps x : collect) {
                Optional<TableField> field = fields.stream().filter(c -> Objects.equals(c.getNumber(), x.getFieldNumber())).findFirst();
                if (!field.isPresent()) {
                    continue;
                }
                // The variable number is the filter value as text, so a null value becomes "null"
                // and will not match any config.
                FuncEnvExt tuple = new FuncEnvExt(x.getValue() + "", field.get().getNumber(), field.get().getFromTable());
                usedVariables.add(tuple);
            }
        }
        return usedVariables;
    }

    /**
     * Starts the data engine job on the EPBS_ERALOGR pool and returns at once. Act "2" runs once
     * and anything else runs as scheduled; errors surface only inside the pool task.
     */
    public static void execute(EPDM_UNDM_TASK task, Long id) {
        EpdmUndmTaskActEnum act = "2".equals(task.getAct()) ? EpdmUndmTaskActEnum.ONCE : EpdmUndmTaskActEnum.SCHEDULE;
        StorageTypeEnum type = StorageTypeEnum.getEnum(task.getType());
        ThreadPoolService tps = ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_ERALOGR);
        tps.execute(() -> DataEngineTaskHelper.startTaskJob(id, task.getContent(), task.getVarcfg(), act, type));
    }

    /**
     * Opens the storage scheme form with the current custom parameters. A flow that is missing,
     * empty or has a single node is refused with a notice.
     */
    public void storageScheme(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        Long dataModelId = IDUtils.toLong(view.getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        UiData dataInDB = IntegratedModeUtils.getUiData(dataModelId);
        if (dataInDB == null || dataInDB.getFlowNodes().isEmpty()) {
            view.showErrorNotification( ResManager.loadKDString("模型为空，不能配置物化方案。", "IntegratedModeHelper_8", "epm-epml-business", new Object[0]));
            return;
        }
        if (dataInDB.getFlowNodes().size() == 1) {
            view.showErrorNotification(ResManager.loadKDString("单节点不能配置物化方案。", "IntegratedModeHelper_9", "epm-epml-business", new Object[0]));
            return;
        }
        FormOpener.showForm(plugin, "epdm_dm_storage_scheme", "", view.getFormShowParameter().getCustomParams(), "epdm_dm_storage_scheme");
    }

    /**
     * Applies only when the scheme runs by variable. It throws when no variable config exists,
     * when the config cannot be parsed, or when none is enabled.
     */
    public void checkVariableNotConfig(EPDM_UNDM_TASK storageScheme) {
        String nonVar = ResManager.loadKDString("模型未配置变量，无法保存。", "IntegratedModeHelper_10", "epm-epml-business", new Object[0]);
        if (storageScheme.isRunAsVar()) {
            String vars = storageScheme.getVarcfg();
            if (StringUtils.isEmpty(vars)) {
                throw new KDBizException(nonVar);
            }
            List<IMVariableConfig> varConfigs = JSONUtils.parseArray(vars, IMVariableConfig.class);
            if (varConfigs == null) {
                throw new KDBizException(nonVar);
            }
            if (varConfigs.stream().noneMatch(IMVariableConfig::isEnabled)) {
                throw new KDBizException(ResManager.loadKDString("物化类型是按变量条件，检测到变量未启用，请修改。", "IntegratedModeHelper_11", "epm-epml-business", new Object[0]));
            }
        }
    }
    /**
     * Throws a confirmation message when the scheme runs by variable, at least one variable is
     * enabled, and no node filter uses any variable. Every other case returns quietly.
     */
    public void checkVariableNotUsed(EPDM_UNDM_TASK storageScheme) {

        String notUsed = ResManager.loadKDString("变量未被使用，物化类型是按变量条件，物化执行将根据变量值进行范围清数，请确认。", "IntegratedModeHelper_12", "epm-epml-business", new Object[0]);
        if (!storageScheme.isRunAsVar()) {
            return;
        }
        if (StringUtils.isEmpty(storageScheme.getVarcfg())) {
            return;
        }
        List<IMVariableConfig> varConfigs = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
        if (varConfigs == null) {
            return;
        }
        if (varConfigs.stream().noneMatch(IMVariableConfig::isEnabled)) {
            return;
        }
        UiData data = JSONUtils.parse(storageScheme.getContent(), UiData.class);
        if (data == null || data.getFlowNodes().isEmpty()) {
            return;
        }
        List<FuncEnvExt> usedVariables = getUsedVariables(data);
        List<String> vars = usedVariables.stream().map(FuncEnvExt::getVariableNumber).collect(Collectors.toList());
        if (vars.isEmpty()) {
            throw new KDBizException(notUsed);
        }
    }

    /**
     * Opens the calculated-field editor with every field that reaches the node from upstream,
     * fields of the node itself excluded. Each field carries its mapped model column number as
     * "mp_number"; an existing script also passes the field's number, script, return type and name
     * for editing.
     */
    public void calcFields(AbstractFormPlugin plugin, JSONObject obj, String key, String targetFormId) {
        JSONObject newValue = obj.getJSONObject("data");
        UiData data = JSONUtils.parse(newValue.getString("data"), UiData.class);
        FlowNodeSerialize node = JSONUtils.parse(newValue.getString("node"), FlowNodeSerialize.class);
        CalcField calcField = JSONUtils.parse(newValue.getString("calcField"), CalcField.class);
        if (data == null || node == null) {
            return;
        }
        //在计算公式中引用的字段如果没有重命名，做成与数据模型中的字段一致
        List<TableField> fs = IntegratedModeUtils.getFields(node, data.getFlowNodes(), data.getFlowEdges()).stream().filter(x -> !Objects.equals(x.getFromTable(), node.getAliasNumber())).collect(Collectors.toList());
        Map<String, String> transferMap = new HashMap<>(0);
        Long modelId = IDUtils.toLong(data.getModelId());
        Map<String, Long> map = new HashMap<>(0);
        for (FlowNodeSerialize n : data.getFlowNodes().stream().filter(x -> x.getType() == FlowNodeTypeEnum.Table).collect(Collectors.toList())) {
            map.put(n.getAliasNumber(), IDUtils.toLong(n.getFromModelId()));
        }
        // Same grouping as unionModelConvert, but over all upstream fields rather than only
        // checked ones. Fields left unmapped get an empty "mp_number".
        for (Map.Entry<Long, List<TableField>> entry : fs.stream().collect(Collectors.groupingBy(x -> map.getOrDefault(x.getFromTable(), 0L))).entrySet()) {
            Long fromModelId = entry.getKey();
            List<TableField> fields = entry.getValue();
            initDataModelFields(modelId, fromModelId, fields, transferMap);
        }

        JSONObject params = new JSONObject();
        List<JSONObject> fields = new ArrayList<>(0);
        for (TableField f : fs) {
            JSONObject field = new JSONObject();
            field.put("is_primary_key", false);
            field.put("field", f.getNumber());
            field.put("is_required", f.getRequired());
            field.put("data_type", f.getDataType());
            field.put("id", f.getId());
            field.put("label", f.getName());
            field.put("nodeid", f.getNodeId());
            field.put("nodename", f.getNodeName());
            String outputNumber = IntegratedModeUtils.getFieldUniqueName(f);
            String mpNumber = transferMap.getOrDefault(outputNumber, "");
            field.put("mp_number", mpNumber);
            fields.add(field);
        }
        params.put("fields", fields);
        params.put("field", "");
        params.put(IntegratedModeConstants.EpdmAnalysisFuncEnum.modelid.s(), data.getModelId());
        if (calcField != null && StringUtils.isNotEmpty(calcField.getScript())) {
            params.put(IntegratedModeConstants.EpdmAnalysisFuncEnum.field.s(), calcField.getNumber());
            params.put(IntegratedModeConstants.EpdmAnalysisFuncEnum.script.s(), calcField.getScript());
            params.put(IntegratedModeConstants.EpdmAnalysisFuncEnum.returntype.s(), calcField.getDataType());
            // 请注意这里使用的是名称，而不是编码
            params.put(IntegratedModeConstants.EpdmAnalysisFuncEnum.fieldname.s(), calcField.getName());
        }
        FormOpener.showForm(plugin, targetFormId, "", params, key);
    }

    /**
     * Opens a single-select member F7 for one dimension of a biz model. It stops silently when the
     * model id is 0, the biz model is missing or the dimension number is not found; the choice
     * returns via "memberf7_callback".
     */
    public void f7Click(AbstractFormPlugin plugin, JSONObject obj) {
        JSONObject data = obj.getJSONObject("data");
        String dimNumber = data.getString("dimNumber");
        String nodeId = data.getString("nodeId");
        Long modelId = IDUtils.toLong(data.getString("modelId"));
        Long bizModelId = IDUtils.toLong(data.getString("bizModelId"));
        if (modelId == 0L) {
            return;
        }
        ModelCache modelCache = ModelCacheHelper.get(modelId);
        AbstractBizModelBean bmb = modelCache.getBizModelById(bizModelId);
        if (bmb == null) {
            return;
        }
        Collection<IBaseBizModelDim> dimCollection = bmb.getBizModelDimCollection();
        Optional<IBaseBizModelDim> first = dimCollection.stream().filter(x -> Objects.equals(dimNumber, x.getNumber())).findFirst();
        if (!first.isPresent()) {
            return;
        }
        SdkMemberF7Parameter parmater = null;
        // EMR models build the F7 from the biz model and dimension number. Others use the
        // dimension id and hide custom properties.
        if (modelCache.getModel().getAppTypeEnum() == AppTypeEnum.EMR) {
            parmater = NewMemberF7Utils.createParameter(modelId, bmb.getId(), dimNumber);
        } else {
            parmater = NewMemberF7Utils.createParmater(modelId, first.get().getDimensionId());
            parmater.setShowCustomProperty(false);
        }
        parmater.setMultiSelect(false);
        NewMemberF7Utils.openF7(plugin.getView(), parmater, new CloseCallBack(plugin, "memberf7_callback"));
    }

    /**
     * Turns the calculated-field editor's returned map into a CalcField and sends it as
     * EVENT_CALC_FIELD. Each call gets a fresh id, so re-editing yields a new id; any other return
     * type is ignored.
     */
    public void calcFieldCallback(AbstractFormPlugin plugin, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof Map) {
            Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
            String script = map.getOrDefault("script", "");
            String type = map.getOrDefault("returntype", "");
            String number = map.getOrDefault("field", "");
            String name = map.getOrDefault(IntegratedModeConstants.EpdmAnalysisFuncEnum.fieldname.s(), "");
            String modelId = map.getOrDefault(IntegratedModeConstants.EpdmAnalysisFuncEnum.modelid.s(), "");
            CalcField f = new CalcField();
            f.setDataType(type);
            f.setScript(script);
            f.setName(name);
            f.setNumber(number);
            f.setId(ID.genStringId());
            f.setModelId(modelId);
            SendToVue(plugin.getView(), new PluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_CALC_FIELD.name(), f));
        }
    }

    public abstract void deploy(AbstractFormPlugin plugin, UiData data);

    /**
     * Any exception from the check counts as "no data".
     */
    public boolean hasData(BizTableRequest request) {
        try {
            return BizModelQueryServiceHelper.hasData(request);
        } catch (Exception ignore) {
        }
        return false;
    }

    public abstract void doDeleteTable(AbstractFormPlugin plugin);

    /**
     * Saves the flow sent by the client. A storage scheme that runs by variable while no filter
     * uses one makes checkVariableNotUsed throw, and the message is then shown and nothing is
     * saved.
     */
    public void save(AbstractFormPlugin plugin, JSONObject obj) {
        try {
            UiData data = JSONUtils.parse(obj.getString("data"), UiData.class);
            if (Objects.isNull(data)) {
                return;
            }
            String dataModelId = plugin.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString();
            EPDM_UNDM_TASK task = IntegratedModeUtils.getStorageScheme(dataModelId);
            checkVariableNotUsed(task);
            IntegratedModeUtils.saveConfig(plugin.getView(), JSONUtils.toString(data));
            plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OperationMsgUtil_7", "epm-epbs-common", new Object[0]));
        } catch (Exception ex) {
            plugin.getView().showErrorNotification(ex.getMessage());
        }

    }


    /**
     * Aligns each table node's stored fields with the model's current fields, matching numbers
     * case-insensitively. Fields gone from the model are removed, and new model fields are
     * appended unchecked with EMR properties applied. Labels of both go to the given lists; nodes
     * with id 0 or a failed field lookup are skipped.
     */
    private void syncFieldsWithModel(UiData data, List<String> removedFields, List<String> addedFields) {
        if (data == null || CollectionUtils.isEmpty(data.getFlowNodes())) {
            return;
        }
        List<FlowNodeSerialize> tableNodes = data.getFlowNodes().stream()
                .filter(x -> x.getType() == FlowNodeTypeEnum.Table && x.getTable() != null)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(tableNodes)) {
            return;
        }
        Map<Long, Long> dataModelMainIdMap = DataModelHelper.getDataModelMainIdMap(
                tableNodes.stream()
                        .map(x -> IDUtils.toLong(x.getFromModelId()))
                        .filter(IDUtils::isNotNull)
                        .collect(Collectors.toList()));
        for (FlowNodeSerialize node : tableNodes) {
            long modelId = IDUtils.toLong(node.getFromModelId());
            if (modelId == 0) {
                continue;
            }
            // Unlike queryTableInfo, the field service is asked for the main model id here.
            long fromModelId = dataModelMainIdMap.getOrDefault(modelId, modelId);
            Map<String, Object> params = new HashMap<>(3);
            params.put("model", fromModelId);
            params.put("compatible", true);
            params.put("cols", new ArrayList<>());
            EPDMDataResponse<List<Map<String, Object>>> fieldsResponse =
                    (EPDMDataResponse<List<Map<String, Object>>>) DispatchServiceHelper
                            .invokeBizService("epm", "epdm", "MainModelService", "fields",
                                    new Object[]{params});
            if (fieldsResponse == null || !"OK".equals(fieldsResponse.getMessage())) {
                continue;
            }
            List<TableField> tableFields = node.getTable().getTableFields();
            // Keyed by lower-case field number; two fields differing only in case keep the later
            // one.
            Map<String, Map<String, Object>> modelFieldMap = new HashMap<>(0);
            for (Map<String, Object> item : fieldsResponse.getData()) {
                String fieldNumber = item.get("field") != null ? item.get("field").toString() : "";
                if (StringUtils.isNotEmpty(fieldNumber)) {
                    modelFieldMap.put(fieldNumber.toLowerCase(), item);
                }
            }
            List<TableField> fieldsToRemove = tableFields.stream()
                    .filter(x -> StringUtils.isNotEmpty(x.getNumber())
                            && !modelFieldMap.containsKey(x.getNumber().toLowerCase()))
                    .collect(Collectors.toList());
            for (TableField field : fieldsToRemove) {
                removedFields.add(node.getName() + "[" + field.getNumber() + "]" + field.getName());
            }
            // Removal must come before the existing-number set is built, or a removed field could
            // block re-adding a field of the same number.
            tableFields.removeAll(fieldsToRemove);
            Map<String, IBaseBizModelDim> dimMap = new HashMap<>(0);
            // Dimension data is read by the node's own model id, not the main id, so EMR
            // properties can be applied to added fields.
            JSONObject mdModel = mdModelExt.get().queryDataModelBizExt(modelId);
            if (mdModel != null) {
                Long mdModelId = mdModel.getLong("modelId");
                Long busModelId = mdModel.getLong("busModelId");
                if (mdModelId != null && busModelId != null) {
                    ModelCache mc = ModelCacheHelper.get(mdModelId);
                    AbstractBizModelBean bmb = mc.getBizModelById(busModelId);
                    if (bmb != null) {
                        Collection<IBaseBizModelDim> dims = bmb.getBizModelDimCollection();
                        for (IBaseBizModelDim dim : dims) {
                            dimMap.put(dim.getNumber().toLowerCase(Locale.ENGLISH), dim);
                        }
                    }
                }
            }
            Set<String> existingFieldNumbers = tableFields.stream()
                    .filter(x -> StringUtils.isNotEmpty(x.getNumber()))
                    .map(x -> x.getNumber().toLowerCase())
                    .collect(Collectors.toSet());
            for (Map.Entry<String, Map<String, Object>> entry : modelFieldMap.entrySet()) {
                if (existingFieldNumbers.contains(entry.getKey())) {
                    continue;
                }
                Map<String, Object> item = entry.getValue();
                String fieldNumber = item.get("field").toString();
                TableField field = new TableField();
                field.setNumber(fieldNumber);
                field.setName(item.getOrDefault("content", fieldNumber).toString());
                field.setDataType(item.getOrDefault("datatype", "varchar").toString());
                field.setRequired(Boolean.TRUE.equals(item.getOrDefault("required", false)));
                field.setFromTable(node.getAliasNumber());
                // Same id rule as queryTableInfo, here with the main model id, e.g. "50--amount".
                field.setId(item.getOrDefault("id", fromModelId + "--" + fieldNumber).toString());
                field.setDescription(item.getOrDefault("remark", "").toString());
                boolean isPreset = "1".equals(item.getOrDefault("label", "0"));
                Map<String, Object> memo = new HashMap<>(0);
                memo.put("dataLen", item.getOrDefault("datalen", 0));
                memo.put("isPreset", isPreset);
                if (item.get("srcfield") != null) {
                    memo.put("srcfield", String.valueOf(item.get("srcfield")));
                }
                field.setMemo(memo);
                field.setChecked(false);
                applyEmrFieldProps(field, dimMap);
                tableFields.add(field);
                addedFields.add(node.getName() + "[" + fieldNumber + "]" + field.getName());
            }
        }
    }

    /**
     * Sets output properties on a newly added field. "fmoney" is renamed to "fmon", and a field
     * matching a field bean takes its length (for strings), metric, must-input and
     * dynamic-calculation flags.
     */
    private void applyEmrFieldProps(TableField field, Map<String, IBaseBizModelDim> dimMap) {
        String fieldNumberLower = field.getNumber().toLowerCase(Locale.ENGLISH);
        if ("fmoney".equals(fieldNumberLower)) {
            field.setRename("fmon");
        }
        IBaseBizModelDim bizModelDim = dimMap.get(fieldNumberLower);
        if (bizModelDim instanceof BizModelFieldBean) {
            BizModelFieldBean bean = (BizModelFieldBean) bizModelDim;
            if (BizModelErDataTypeEnum.STRING == bean.getDataType()) {
                field.setLength(bean.getFieldSize());
            }
            field.setMetric(bean.isMetric());
            field.setMustInput(bean.getMustInput());
            field.setDynamicCal(bean.getBizModelStorageType() == BizModelStorageTypeEnum.DYNAMIC_CALC);
        }
    }

    /**
     * Sends the chosen member number as EVENT_F7. A list sends its first member and a single range
     * sends its own; an empty list or any other return sends nothing.
     */
    public void f7ClickCallback(AbstractFormPlugin plugin, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof ArrayList) {
            ArrayList<MemberRange> result = (ArrayList<MemberRange>) closedCallBackEvent.getReturnData();
            if (result.isEmpty()) {
                return;
            }
            SendToVue(plugin.getView(), new PluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_F7.name(), result.get(0).getMemberNumber()));
        } else if (closedCallBackEvent.getReturnData() instanceof MemberRange) {
            MemberRange result = (MemberRange) closedCallBackEvent.getReturnData();
            SendToVue(plugin.getView(), new PluginCallbackEvent<>(IntegratedModeConstants.RequestType.EVENT_F7.name(), result.getMemberNumber()));
        }
    }
}
