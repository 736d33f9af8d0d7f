/*
 * Static helpers for integrated (combination) data models. They open the matching form, work out
 * which fields a flow graph of nodes and edges produces, and read deployment and table state. They
 * also persist two kinds of rows: storage-scheme tasks in epdm_undm_task, keyed by linkmodelid,
 * and UI configuration JSON in epdm_dm_cps_model, keyed by linkrowid. Creating a combination model
 * goes through a dispatched create service and then saveConfig. Storage schemes read back with
 * defaults when no task row exists. Schedule fields are stripped of leading zeros on read and
 * padded by save on insert.
 */
package kd.epm.epbs.business.integratedmode;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.bean.BaseModelBean;
import kd.epm.epbs.common.bean.epdm.IMVariableConfig;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.DDLWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.epdm.CataLogPresetEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.enums.rules.RuleConfigFieldTypeEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.CalcField;
import kd.epm.epbs.common.integratedmode.EPDM_UNDM_TASK;
import kd.epm.epbs.common.integratedmode.FieldSelectNodeConfig;
import kd.epm.epbs.common.integratedmode.FlowEdge;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.GroupBySummaryField;
import kd.epm.epbs.common.integratedmode.GroupBySummaryTypeEnum;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.JoinNodeConfig;
import kd.epm.epbs.common.integratedmode.JoinNodeId;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.WriteTargetField;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class IntegratedModeUtils {

    /**
     * Only tableExists writes to this logger, when the existence check throws.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(IntegratedModeUtils.class);

    /**
     * 是否组合表
     * @param dataModelId
     * @return
     */
    public static boolean isCombo(Long dataModelId){
        // Reads just the id and type of one data model row. No row gives false, and any type other
        // than the DataComb number gives false as well.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type", new QFilter("id", "=", dataModelId).toArray());
        return !Objects.isNull(dynamicObject) && ResourceTypeEnum.DataComb.getNumber().equals(dynamicObject.getString("type"));
    }
    /**
     * For a combination model, the page id is the caller's page id plus the data model id, so
     * asking for the same model again finds and activates the open tab instead of opening a second
     * one. Any other case, including a null or empty id, opens the add-new list form modally with
     * the close key "to_integrated_model".
     */
    public static void openForm(AbstractFormPlugin plugin, Long dataModelId, Long modelId, Long domainId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("modelId", modelId);
        params.put("domainId", domainId);
        if(IDUtils.isNotNull(dataModelId) && isCombo(dataModelId)){
            params.put("datamodel", dataModelId);
            // For example, caller page "abc" and data model 123 give page id "abc123", which is
            // the key the main view is searched with.
            String pageId = plugin.getView().getPageId() + dataModelId;
            IFormView mainView = plugin.getView().getMainView();
            // The child view is looked up only when a main view exists. After activate,
            // sendFormAction passes the activation on to the client.
            if (mainView != null && mainView.getView(pageId)!= null){
                IFormView childView = mainView.getView(pageId);
                childView.activate();
                plugin.getView().sendFormAction(childView);
            }else{
                // isAddNew is false here, so the form id ends in "_integrated_mode". The empty
                // close key means buildFormShowParameter attaches no close callback.
                FormShowParameter formShowParameter = buildFormShowParameter(plugin, getEmrCMModelEntityKey(dataModelId, modelId, false),
                        "", params, pageId);
                plugin.getView().showForm(formShowParameter);
            }
        }else {
            // Non-combination path: the modal list form gets the app marker and the localized
            // catalog parameters instead of the model ids.
            params.put("source_app", "epm");
            params.putAll(getCatalogParam());
            FormOpener.showForm(plugin,
                    getEmrCMModelEntityKey(dataModelId, modelId,true),
                    null,
                    params,
                    "to_integrated_model",
                    ShowType.Modal);
        }
    }

    /**
     * modelId is passed to isCombo, so this overload treats it as a data model id. A combination
     * model opens in a main new tab whose page id is the caller's page id plus that id. Otherwise
     * the add-new form opens modally, with the catalog preselected only when catalogId is not
     * null.
     */
    public static void openForm(AbstractFormPlugin plugin, Long catalogId, Long modelId) {
        Map<String, Object> params = new HashMap<>(16);
        if(IDUtils.isNotNull(modelId) && isCombo(modelId)){
            params.put("datamodel", modelId);
            FormOpener.showForm(plugin,
                    getEmrCMModelEntityKey(modelId, null, false),
                    "",
                    params,
                    "refresh_list",
                    ShowType.MainNewTabPage,
                    plugin.getView().getPageId() + modelId);
        }else {
            if(IDUtils.isNotNull(catalogId)) {
                params.put("catalog", catalogId);
            }
            params.put("source_app", "epm");
            params.putAll(getCatalogParam());
            FormOpener.showForm(plugin,
                    getEmrCMModelEntityKey(null, null,true),
                    null,
                    params,
                    "to_integrated_model",
                    ShowType.Modal);
        }
    }

    /**
     * Builds a form number as appId plus a suffix. appId defaults to "epdm". A combination row
     * supplies its own appid. When no data model row is found and modelId is not empty, the cached
     * model's app number is used. A row that exists but is not a combination keeps "epdm" and
     * ignores modelId.
     */
    public static String getEmrCMModelEntityKey(Long dataModelId, Long modelId, boolean isAddNew) {
        String entityKey = isAddNew ? "_im_list_add" : "_integrated_mode";
        String appId = "epdm";

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type,appid", new QFilter("id", "=", dataModelId).toArray());
        if (dynamicObject != null) {
            boolean isComb = ResourceTypeEnum.DataComb.getNumber().equals(dynamicObject.getString("type"));
            if (isComb) {
                // 组合表取appid
                appId = dynamicObject.getString("appid");
            }
        }else if (IDUtils.isNotEmptyLong(modelId)){
            BaseModelBean model = ModelCacheHelper.getModel(modelId);
            if (model != null){
                appId = model.getAppTypeEnum().getAppNum();
            }
        }
        // Falls back when the composed form number is not registered in metadata. For example,
        // appid "bcm" with isAddNew false yields "bcm_integrated_mode" only if that number exists,
        // and "epdm_integrated_mode" otherwise.
        if (!MetadataDao.checkNumber(appId + entityKey)) {
            appId = "epdm";
        }
        return appId + entityKey;
    }

    /**
     * The right-side open style is computed from the calling view's app id. A close callback is
     * attached only when closeKey is non-empty, and the form always opens in EDIT status with the
     * given custom params.
     */
    private static FormShowParameter buildFormShowParameter(AbstractFormPlugin plugin,String formId,
                                                            String closeKey,Map<String, Object> params,String pageId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setPageId(pageId);
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, plugin.getView(), plugin.getView().getFormShowParameter().getAppId());
        if(!StringUtils.isEmpty(closeKey)) {
            formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closeKey));
        }
        formShowParameter.setCustomParams(params);
        formShowParameter.setStatus(OperationStatus.EDIT);
        return formShowParameter;

    }
    /**
     * Four localized labels for the catalog picker. The filter value is the EPM root long number
     * followed by a % wildcard.
     */
    public static Map<String,String> getCatalogParam(){
        Map<String, String> catalogParamMap = new HashMap<>(16);
        catalogParamMap.put("catalog_alias", ResManager.loadKDString("模型集", "CatalogUtil_1", "epm-epml-common", new Object[0]));
        catalogParamMap.put("catalog_alias_parent", ResManager.loadKDString("上级模型集", "CatalogUtil_2", "epm-epml-common", new Object[0]));
        catalogParamMap.put("catalog_f7_title", ResManager.loadKDString("模型集选择", "CatalogUtil_3", "epm-epml-common", new Object[0]));
        catalogParamMap.put("long_number_filter", CataLogPresetEnum.EPM_ROOT.getLongNumber() + "%");
        return catalogParamMap;
    }
    /**
     * Each id falls back to 0L when missing from the map. If IDUtils.isNull holds for any of the
     * three, the method returns without opening anything; otherwise it hands off to the
     * four-argument openForm.
     */
    public static void showIMForm(AbstractFormPlugin plugin, Map<String, Object> map)
    {
        Long dataModelId=IDUtils.toLong(map.getOrDefault("datamodel",0L));
        Long modelId = IDUtils.toLong(map.getOrDefault("modelId",0L));
        Long domainId = IDUtils.toLong(map.getOrDefault("domainId",0L));
        if(IDUtils.isNull(dataModelId) || IDUtils.isNull(modelId) || IDUtils.isNull(domainId)){
            return;
        }
        openForm(plugin, dataModelId, modelId, domainId);
    }

    /**
     * Appends "Type" to the name of the DataType that getParamType resolves, so null input goes
     * through NullType and unknown names go through StringType.
     */
    public static String getParamTypeString(String p){
        return getParamType(p).getName()+"Type";
    }
    public static DataType getParamType(String p){
        if(p==null){
            return DataType.NullType;
        }
        // Matching ignores case. Unknown names become StringType, and null becomes NullType.
        switch (p.toLowerCase()){
            case "boolean": return DataType.BooleanType;
            case "integer": return DataType.IntegerType;
            // Several spellings share a type: "bigint" and "long" give LongType, "decimal" and
            // "bigdecimal" give BigDecimalType, and "datetime" and "date" give DateType.
            case "bigint":
            case "long": return DataType.LongType;
            case "decimal":
            case "bigdecimal": return DataType.BigDecimalType;
            case "datetime":
            case "date": return DataType.DateType;
            case "double": return DataType.DoubleType;
            default: return DataType.StringType;
        }
    }

    /**
     *
     * @param node 需要获取增益字段的节点及节点之前all节点
     * @param nodes 所有节点
     * @param edges 所有边
     * @return 当前节点的增益字段
     */
    public static List<TableField> getFields(FlowNodeSerialize node, List<FlowNodeSerialize> nodes, List<FlowEdge> edges){
        // The node's kind is decided by the first non-null config, checked in the order table,
        // join, fieldSelect, filter, group, calc, writeTarget. Join, filter and calc recurse into
        // upstream nodes, so starting from the last node pulls in fields from the whole graph.
        // Edges and join references must not form a cycle, or the recursion never ends.
        if(node == null){
            return new ArrayList<>(0);
        }
        List<TableField> result;
        if(node.getTable() != null){
            TableNodeConfig config = node.getTable();
            // Only checked fields are kept. The stream holds the config's own TableField objects,
            // so stamping node number and name changes them in place.
            result = config.getTableFields().stream().filter(TableField::getChecked).collect(Collectors.toList());
            result.forEach(f -> {
                f.setNodeId(node.getNumber());
                f.setNodeName(node.getName());
            });
        }
        else if(node.getJoin() != null){
            JoinNodeConfig config = node.getJoin();
            // A join that names no node pair contributes no fields at all.
            JoinNodeId joinNodeId = config.getJoinNodeId();
            if(joinNodeId == null){
                return new ArrayList<>(0);
            }
            List<TableField> fields = new ArrayList<>();
            // Each side is resolved by id, and a missing side is skipped. A join where only one
            // reference resolves therefore returns just that side's fields.
            FlowNodeSerialize node1 = findNodeById(nodes, joinNodeId.getNode1());
            if(node1 != null){
                List<TableField> f1 = getFields(node1, nodes, edges);
                if(CollectionUtils.isNotEmpty(f1)){
                    // Upstream results are filtered again because join and group results can still
                    // contain unchecked fields.
                    fields.addAll(f1.stream().filter(TableField::getChecked).collect(Collectors.toList()));
                }
            }
            FlowNodeSerialize node2 = findNodeById(nodes, joinNodeId.getNode2());
            if(node2 != null){
                List<TableField> f2 = getFields(node2, nodes, edges);
                if(CollectionUtils.isNotEmpty(f2)){
                    fields.addAll(f2.stream().filter(TableField::getChecked).collect(Collectors.toList()));
                }
            }

            Map<String, Boolean> map = new HashMap<>(0);
            // The JSON round trip makes fresh TableField copies, so the checked overrides below do
            // not change the upstream nodes' objects.
            List<TableField> rst = JSONUtils.parseArray(JSONUtils.toString(fields),TableField.class);
            if(CollectionUtils.isNotEmpty(config.getTableFields())){
                for(TableField field : config.getTableFields()){
                    // The key joins id and source table without a separator. For example, id "f1"
                    // from "JT2" becomes "f1JT2", which keeps equal ids from different tables
                    // apart.
                    map.put(field.getId() + field.getFromTable(), field.getChecked());
                }
            }

            // Guards against parseArray returning null for the serialized list.
            if(rst == null){
                return new ArrayList<>(0);
            }
            for(TableField field : rst){
                // The join's own config only sets the checked flag on fields that still come from
                // upstream. Config entries with no upstream match are ignored, and upstream fields
                // absent from the config keep checked true. Unchecked fields stay in the returned
                // list.
                if(map.containsKey(field.getId() + field.getFromTable())){
                    field.setChecked(map.get(field.getId() + field.getFromTable()));
                }
            }
            result = rst;
        }
        else if(node.getFieldSelect() != null){
            FieldSelectNodeConfig config = node.getFieldSelect();
            result = config.getTableFields().stream().filter(TableField::getChecked).collect(Collectors.toList());
            result.forEach(f -> {
                f.setNodeId(node.getNumber());
                f.setNodeName(node.getName());
            });
        }
        else if(node.getFilter() != null){
            // A filter node passes through its parent's checked fields unchanged. The parent is
            // the source of the first edge that targets this node.
            FlowNodeSerialize parent = findNodeParent(node, edges, nodes);
            if(parent == null){
                return new ArrayList<>(0);
            }
            result = getFields(parent, nodes, edges).stream().filter(TableField::getChecked).collect(Collectors.toList());
        }
        else if(node.getGroup() != null){
            // Group-by fields are added without a checked filter. Each summary field then expands
            // into one output field per summary type.
            List<GroupBySummaryField> summaryFields = node.getGroup().getSummaryFields();
            result = new ArrayList<>(0);
            result.addAll(node.getGroup().getGroupByFields());
            result.forEach(f -> {
                f.setNodeId(node.getNumber());
                f.setNodeName(node.getName());
            });
            for(GroupBySummaryField summaryField : summaryFields){
                // Summary entries that are null or have no summary types produce no output.
                if(summaryField == null || summaryField.getSummaryType().isEmpty()){
                    continue;
                }
                for(GroupBySummaryTypeEnum type : summaryField.getSummaryType()){
                    // Each summary type gets its own copy of the summary field through a JSON
                    // round trip, so the renamed fields do not share state.
                    TableField field = JSONUtils.parse(JSONUtils.toString(summaryField),TableField.class);
                    // Average becomes a decimal helper field. For example, id "amt", number "amt"
                    // and name "Amount" turn into "amt_div", "amtdiv" and "Amount(div)".
                    if(type == GroupBySummaryTypeEnum.Average){
                        if(field != null){
                            field.setId(field.getId()+"_div");
                            field.setNumber(field.getNumber()+"div");
                            field.setName(field.getName()+"(div)");
                            field.setDataType(DataType.BigDecimalType.getName().toLowerCase());
                            field.setNodeId(node.getNumber());
                            field.setNodeName(node.getName());
                            result.add(field);
                        }
                    }
                    else if (field != null){
                        // Other types append their code: the id gets "_" plus the code, the number
                        // gets the code directly, and the name gets it in parentheses. Count is
                        // typed long and every other type decimal.
                        field.setId(field.getId()  + "_" + type.getCode());
                        field.setNumber(field.getNumber()  + type.getCode());
                        field.setName(field.getName() + "(" + type.getCode() + ")");
                        if(type == GroupBySummaryTypeEnum.Count){
                            field.setDataType(DataType.LongType.getName().toLowerCase());
                        }else {
                            field.setDataType(DataType.BigDecimalType.getName().toLowerCase());
                        }
                        field.setNodeId(node.getNumber());
                        field.setNodeName(node.getName());
                        result.add(field);
                    }
                }
            }
        }
        else if(node.getCalc() != null){
            // A calc node yields its parent's checked fields followed by one checked, non-required
            // field per calc definition. Each such field has the calc node's alias number as its
            // source table.
            FlowNodeSerialize parent = findNodeParent(node, edges, nodes);
            if(parent == null){
                return new ArrayList<>(0);
            }
            result = getFields(parent, nodes, edges).stream().filter(TableField::getChecked).collect(Collectors.toList());
            for(CalcField calcField : node.getCalc().getCalcFields()){
                TableField f = new TableField();
                f.setId(calcField.getId());
                f.setNumber(calcField.getNumber());
                f.setName(calcField.getName());
                f.setDataType(calcField.getDataType());
                f.setFromTable(node.getAliasNumber());
                f.setChecked(true);
                f.setRequired(false);
                f.setNodeId(node.getNumber());
                f.setNodeName(node.getName());
                result.add(f);
            }
        }else if(node.getWriteTarget() != null){
            // A null target list yields no fields. Each WriteTargetField is cast to TableField,
            // and this holds only for subtypes.
            List<WriteTargetField> targetFields = node.getWriteTarget().getTargetFields();
            if (targetFields == null){
                return new ArrayList<>();
            }
            result = targetFields.stream()
                    .map(TableField.class::cast)
                    .collect(Collectors.toList());
            result.forEach(f -> {
                f.setNodeId(node.getNumber());
                f.setNodeName(node.getName());
            });
        }else {
            result = new ArrayList<>(0);
        }
        // Fields whose memo field_type equals the VIRTUAL code are dropped, and fields without a
        // memo are kept. Because this runs at every recursion level, virtual fields never reach
        // downstream nodes.
        return result.stream().filter(
                e -> e.getMemo() == null || !RuleConfigFieldTypeEnum.VIRTUAL.getCode().equals(e.getMemo().get("field_type"))
        ).collect(Collectors.toList());
    }

    /**
     * Uses only the first edge whose target is this node, so with several incoming edges the later
     * ones are ignored. Returns null when no edge matches or the edge's source id is not among the
     * nodes.
     */
    public static FlowNodeSerialize findNodeParent(FlowNodeSerialize node, List<FlowEdge> edges, List<FlowNodeSerialize> nodes) {
        FlowEdge edge = edges.stream().filter(e -> e.getTarget().equals(node.getId())).findFirst().orElse(null);
        if(edge == null){
            return null;
        }
        return findNodeById(nodes, edge.getSource());
    }

    /**
     * Linear scan returning the first node with an equal id, or null when none matches.
     */
    private static FlowNodeSerialize findNodeById(List<FlowNodeSerialize> nodes, String id) {
        return nodes.stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
    }
    /**
     * 获取给定 UiData 对象中的字段。
     * 如果指定参数 isIncludeFrom，则返回的字段映射中包括字段来源
     */
    public static Map<String, String> getFields(UiData data, boolean isIncludeFrom) {
        // Maps field number to display name for checked fields of the last node. When
        // isIncludeFrom is set, the key is prefixed with the source table: fromTable "JT1" and
        // number "amount" give "JT1_amount". Duplicate keys keep the last field seen.
        Map<String, String> map = new HashMap<>(0);
        List<TableField> tableFields = getTableFields(data);
        for(TableField tableField : tableFields){
            String prefix = isIncludeFrom ? tableField.getFromTable() + "_" : "";
            // Needed because a join's field list can still hold fields whose checked flag was
            // overridden to false.
            if(tableField.getChecked()){
                map.put(prefix + tableField.getNumber(), tableField.getName());
            }
        }
        return map;
    }
    /**
     * 获取给定 UiData 对象中的表字段列表。
     */
    private static List<TableField> getTableFields(UiData data) {
        // Resolution starts from the node that IntegratedModeConverter.getLastNode picks. Without
        // one the result is empty.
        FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
        if(lastNode == null){
            return new ArrayList<>(0);
        }
        return getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
    }


    /**
     * 是否结构表
     * @param dataModelId
     * @return
     */
    public static boolean isStruct(Long dataModelId){
        // Same single-row lookup as isCombo, but matches the DataStruct type number; no row gives
        // false.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "id, type", new QFilter("id", "=", dataModelId).toArray());
        return !Objects.isNull(dynamicObject) && ResourceTypeEnum.DataStruct.getNumber().equals(dynamicObject.getString("type"));
    }

    /**
     * RATIO, NUMBER and CURRENCY map to BigDecimalType; ENUMTP and STRING to StringType; DATETIME
     * to DateType; LONG to LongType; INTEGER to IntegerType. Any other value, including null,
     * falls back to StringType. The lookup lists are rebuilt on every call.
     */
    public static DataType convertBizModelErDataTypeEnum2DataType(BizModelErDataTypeEnum source) {
        List<BizModelErDataTypeEnum> arrayDecimal = Arrays.asList(BizModelErDataTypeEnum.RATIO, BizModelErDataTypeEnum.NUMBER, BizModelErDataTypeEnum.CURRENCY);
        List<BizModelErDataTypeEnum> arrayString = Arrays.asList(BizModelErDataTypeEnum.ENUMTP, BizModelErDataTypeEnum.STRING);
        List<BizModelErDataTypeEnum> arrayDate = Collections.singletonList(BizModelErDataTypeEnum.DATETIME);
        List<BizModelErDataTypeEnum> arrayLong = Collections.singletonList(BizModelErDataTypeEnum.LONG);
        List<BizModelErDataTypeEnum> arrayInteger = Collections.singletonList(BizModelErDataTypeEnum.INTEGER);

        if (arrayDecimal.contains(source)) {
            return DataType.BigDecimalType;
        } else if (arrayString.contains(source)) {
            return DataType.StringType;
        } else if (arrayDate.contains(source)) {
            return DataType.DateType;
        } else if (arrayLong.contains(source)) {
            return DataType.LongType;
        } else if (arrayInteger.contains(source)) {
            return DataType.IntegerType;
        }
        return DataType.StringType;
    }

    /**
     * Accepts either a DataType name or a DbFieldDateTypeEnum number, compared case-sensitively
     * with equals. LongType matches only its DataType name. Null or unmatched text becomes
     * StringType.
     */
    public static DataType convertStringToDataType(String dataType) {
        if (DataType.BigDecimalType.getName().equals(dataType) ||
                DbFieldDateTypeEnum.DECIMAL.getNumber().equals(dataType) ||
                DbFieldDateTypeEnum.BIGDECIMAL.getNumber().equals(dataType)) {
            return DataType.BigDecimalType;
        } else if (DataType.StringType.getName().equals(dataType) ||
                DbFieldDateTypeEnum.VARCHAR.getNumber().equals(dataType)) {
            return DataType.StringType;
        } else if (DataType.DateType.getName().equals(dataType) ||
                DbFieldDateTypeEnum.DATETIME.getNumber().equals(dataType)) {
            return DataType.DateType;
        } else if (DataType.LongType.getName().equals(dataType)) {
            return DataType.LongType;
        } else if (DataType.IntegerType.getName().equals(dataType) ||
                DbFieldDateTypeEnum.INTEGER.getNumber().equals(dataType)) {
            return DataType.IntegerType;
        } else {
            return DataType.StringType;
        }
    }
    /**
     * 判断某个模型是否发布
     *  - 部署状态
     *  - 是否已建表
     * @param dataModelId
     * @return
     */
    public static Boolean isDeploy(Long dataModelId) {
        // Both conditions must hold: the oldest storage-scheme row has depstatus "3", and the data
        // model row reports its table as existing. With no task row, getStorageScheme supplies
        // depstatus "0", so the result is false.
        EPDM_UNDM_TASK storageScheme = getStorageScheme(dataModelId + "");
        return "3".equals(storageScheme.getDepstatus()) && isDDL(dataModelId);
    }

    /**
     * 判断某个模型的部署表是否存在
     * @param dataModelId
     * @return
     */
    public static Boolean isDDL(Long dataModelId) {
        // Reads only the tableexists flag. A missing data model row counts as false.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(), "tableexists", new QFilter("id", "=", dataModelId).toArray());
        return dynamicObject != null && dynamicObject.getBoolean("tableexists");
    }

    /**
     * 批量判断模型部署表结构是否存在
     *
     * @param dataModelIds
     * @return
     */
    public static Map<Long, Boolean> isDDL(List<Long> dataModelIds) {
        // Ids with no data model row are absent from the returned map rather than mapped to false,
        // and no matching rows at all gives an empty map.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(EpdmDatamodelEnum.getFormId(), "tableexists,id", new QFilter("id", "in", dataModelIds).toArray());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return new HashMap<>(0);
        }
        return dynamicObjectCollection.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getBoolean("tableexists")));
    }


    /**
     * 批量判断是否发布
     * @param dataModelIds
     * @return key 模型id value 是否发布成功
     */
    public static Map<Long, Boolean> isDeploy(List<Long> dataModelIds) {
        // Unlike the single-id isDeploy, this batch form does not check depstatus or tables. It
        // marks a model true when its stored UI config has a non-empty bizModelId. Rows with empty
        // content are skipped, and ids with no config row are absent from the map.
        Map<Long, Boolean> result = new HashMap<>(0);
        QFilter filter = new QFilter("linkrowid", "in", dataModelIds);
        DynamicObjectCollection queries = QueryServiceHelper.query("epdm_dm_cps_model", "linkrowid,content",
                new QFilter[] {filter});
        if (CollectionUtils.isEmpty(queries)) {
            return new HashMap<>(0);
        }
        for (DynamicObject query : queries) {
            String content = query.getString("content");
            Long id = query.getLong("linkrowid");
            if(StringUtils.isEmpty(content)){
                continue;
            }
            UiData uiData = JSONUtils.parse(content, UiData.class);
            // 判断bizmodelid
            if (uiData != null && !Strings.isNullOrEmpty(uiData.getBizModelId())) {
                result.put(id,true);
            }else {
                result.put(id,false);
            }
        }
        return result;
    }

    /**
     * 获取字段的唯一名称（同表字段number可能重复）
     * @param field
     * @return
     */
    public static String getFieldUniqueName(TableField field) {
        // Appends the integer left after removing "JT" from the source table. For example, number
        // "amount" with fromTable "JT02" gives "amount2". A null or non-numeric source table
        // throws inside the try, and the plain number is returned instead.
        try {
            return field.getNumber() + Integer.parseInt(field.getFromTable().replace("JT", ""));
        } catch (Exception e) {
            return field.getNumber();
        }
    }

    /**
     * Drops leading zeros from numeric text, so "05" reads as "5". Non-numeric values such as "*"
     * or "?", and null, are returned unchanged because the parse exception is caught.
     */
    public static String removeZero(String str) {
        try {
            int i = Integer.parseInt(str);
            return String.valueOf(i);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * Pads numbers to at least two digits: "5" becomes "05" and "123" stays "123". Non-numeric
     * text and null come back unchanged. This is the inverse of removeZero, applied when saving.
     */
    public static String addZero(String str) {
        try {
            int i = Integer.parseInt(str);
            return String.format("%02d", i);
        } catch (Exception e) {
            return str;
        }
    }

    /**
     * 根据部署记录id，获取存储方案实体
     * @param id
     * @return
     */
    public static EPDM_UNDM_TASK getStorageSchemeById(Long id) {
        // Looks up by the task's own primary id. Unlike getStorageScheme by model id, it returns
        // null when no row exists instead of defaults.
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_undm_task",
                "number,name,act,type,varcfg,runstatus,depstatus,content,linkmodelid,month,week,day,hour,minute,schedule_id",
                new QFilter[] {filter});
        if (result == null) {
            return null;
        }
        return getStorageScheme(result, result.getString("linkmodelid"));
    }

    /**
     * 存储方案
     * @param dataModelId
     * @return
     */
    public static EPDM_UNDM_TASK getStorageScheme(String dataModelId) {
        // When several task rows share a linkmodelid, the earliest by createtime is used. When
        // none exist, a default scheme tied to this model id is built instead.
        QFilter filter = new QFilter("linkmodelid", "=", IDUtils.toLong(dataModelId));
        DynamicObjectCollection results = QueryServiceHelper.query("epdm_undm_task",
                "number,name,act,type,varcfg,runstatus,depstatus,content,linkmodelid,month,week,day,hour,minute,schedule_id",
                new QFilter[] {filter}, "createtime asc");
        if (CollectionUtils.isEmpty(results)) {
            // 未配置
            return getStorageScheme(null, dataModelId);
        }
        return getStorageScheme(results.get(0), dataModelId);
    }

    /**
     * With no row, every call gets the same fixed default values; runstatus and depstatus are "0",
     * so isDeploy reads such a model as not deployed. From a stored row, month, day, hour and
     * minute pass through removeZero while week is copied as stored.
     */
    private static EPDM_UNDM_TASK getStorageScheme(DynamicObject result, String dataModelId) {
        EPDM_UNDM_TASK task = new EPDM_UNDM_TASK();
        if(result == null){
            task.setAct("1");
            task.setType("1");
            task.setMinute("*");
            task.setHour("1");
            task.setDay("*");
            task.setMonth("*");
            task.setWeek("?");
            task.setRunstatus("0");
            task.setDepstatus("0");
            task.setLinkmodelid(IDUtils.toLong(dataModelId));
            return task;
        }
        task.setNumber(result.getString("number"));
        task.setName(result.getString("name"));
        task.setAct(result.getString("act"));
        task.setType(result.getString("type"));
        task.setVarcfg(result.getString("varcfg"));
        task.setRunstatus(result.getString("runstatus"));
        task.setDepstatus(result.getString("depstatus"));
        task.setContent(result.getString("content"));
        task.setLinkmodelid(IDUtils.toLong(result.getString("linkmodelid")));
        task.setMonth(removeZero(result.getString("month")));
        task.setDay(removeZero(result.getString("day")));
        task.setHour(removeZero(result.getString("hour")));
        task.setMinute(removeZero(result.getString("minute")));
        task.setWeek(result.getString("week"));
        task.setSchedule(result.getString("schedule_id"));
        return task;
    }

    /**
     * Always inserts a new row under a fresh global id, stamped with the current user as creator.
     * Minute, hour, day and month are padded with addZero, which mirrors the stripping on read.
     * The save and its success log entry both run inside the TXUtils.requiresNew callback, and the
     * new id is returned.
     */
    public static Long save(EPDM_UNDM_TASK item) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        Long id = DB.genGlobalLongId();
        cfg.set("id",id);
        cfg.set("linkmodelid",item.getLinkmodelid());
        cfg.set("act",item.getAct());
        cfg.set("type",item.getType());
        cfg.set("varcfg",item.getVarcfg());
        cfg.set("minute",addZero(item.getMinute()));
        cfg.set("hour",addZero(item.getHour()));
        cfg.set("day",addZero(item.getDay()));
        cfg.set("month",addZero(item.getMonth()));
        cfg.set("week",item.getWeek());
        cfg.set("content",item.getContent());
        cfg.set("name",item.getName());
        cfg.set("number",item.getNumber());
        cfg.set("runstatus",item.getRunstatus());
        cfg.set("depstatus",item.getDepstatus());
        cfg.set("creatorid", RequestContext.get().getCurrUserId());
        cfg.set("schedule",item.getSchedule());
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{cfg});
            OperationLogUtil.writeLog(EpbsIntegratedModelHelper.APP_ID,
                    EpbsIntegratedModelHelper.ENTITY_ID,
                    OperationTypeEnum.SAVE,
                    OperationMsgUtil.getSaveSucTipWithNumber(item.getNumber())
            );
        });
        return id;
    }


    /**
     * 判断编码是否存在
     * @param number
     * @return
     */
    private static boolean dataModelNumberExists(String number) {
        // True when any data model, in any catalog, already uses this number.
        QFilter qFilter = new QFilter("number","=",number);
        return QueryServiceHelper.exists(EpdmDatamodelEnum.getFormId(), new QFilter[]{qFilter});
    }

    /**
     * Despite the name, this only creates: an existing number raises an error before anything is
     * written. It calls MainModelService.create through DispatchServiceHelper with a single
     * primary "fid" field, then stores the UiData JSON against the returned id with saveConfig. A
     * failed response is logged as a failed save and rethrown with the service's message.
     */
    public static Long saveOrUpdateByLinkedModeId(UiData data,String catalog){
        try{
            String number=data.getNumber();
            String table=data.getTableName();
            if(StringUtils.isEmpty(table)){
                // Derives and writes back a table name when none is set. For example, number
                // "sales" gives "t_epdm_sales".
                table = getTableName(data.getNumber());
                data.setTableName(table);
            }
            String name=data.getName();
            boolean numberExists = dataModelNumberExists(number);
            if(numberExists){
                throw new KDBizException(ResManager.loadKDString("编码已存在。","NumberRuleUtils_4", "epm-epbs-common", new Object[0]));
            }
            Long rowId = 0L;
            Map<String,Object> params = new HashMap<>(0);
            params.put("number",number);
            params.put("name",name);
            params.put("type", ResourceTypeEnum.DataComb.getNumber());
            params.put("table",table);
            params.put("catalog",catalog);
            params.put("biz",  "bcm");
            params.put("appid",  "epdm");
            // When IDUtils.isNotNull holds for the model id, a non-empty source app number from
            // the cached model replaces both the "bcm" and "epdm" defaults.
            long modelId = D.l(data.getModelId());
            if (IDUtils.isNotNull(modelId)) {
                // 使用源模型的应用编码
                String srcAppNum = ModelCacheHelper.getModel(modelId).getSrcAppNum();
                if (StringUtils.isNotEmpty(srcAppNum)) {
                    params.put("biz",  srcAppNum);
                    params.put("appid",  srcAppNum);
                }
            }
            params.put("ispreset","N");
            List<Map<String, Object>> details = new ArrayList<>();
            Map<String, Object> overwrite = new HashMap<>();
            overwrite.put("required", "Y");
            overwrite.put("isprimary", "Y");
            overwrite.put("datatype", "long");
            // buildField accepts only keys it already defines, so these three overrides turn "fid"
            // into a required primary key of datatype long.
            Map<String, Object> fid = buildField("fid", overwrite);
            details.add(fid);
            params.put("details",details);
            if (StringUtils.isNotEmpty(data.getBizModelId())){
                // The business extension string joins model id, domain id and business model id
                // with commas, and is set only when a business model id is present.
                params.put("bizext",data.getModelId() + "," + data.getDomainId() + "," + data.getBizModelId());
            }
            EPDMDataResponse<Map<String,Object>> response = (EPDMDataResponse<Map<String, Object>>)
                    DispatchServiceHelper.invokeBizService("epm","epdm","MainModelService", "create", new Object[]{params});
            if(!response.isSuccess()){
                OperationLogUtil.writeLog(
                        EpbsIntegratedModelHelper.APP_ID,
                        EpbsIntegratedModelHelper.ENTITY_ID,
                        OperationTypeEnum.SAVE,
                        OperationMsgUtil.getSaveFialTipWithNumber(number)
                );
                throw new KDBizException(response.getMessage());
            }
            // The new row id comes from the "id" entry of the response data. It is written into
            // the UiData before serializing, so the stored config carries its own row id.
            rowId = IDUtils.toLong(response.getData().get("id").toString());
            data.setId(rowId+"");
            saveConfig(rowId, JSONUtils.toString(data));
            OperationLogUtil.writeLog(
                    EpbsIntegratedModelHelper.APP_ID,
                    EpbsIntegratedModelHelper.ENTITY_ID,
                    OperationTypeEnum.SAVE,
                    OperationMsgUtil.getSaveSucTipWithNumber(number)
            );
            return rowId;
        }catch (KDBizException ex){
            throw ex;
        }
    }

    /**
     * Loads the current scheme, or the defaults when none exists, replaces only the variable
     * config, and then updates or inserts by linkmodelid. A model without a scheme therefore gets
     * a new row holding the default schedule values.
     */
    public static void saveVariables(String dataModelId,String variables){
        EPDM_UNDM_TASK storageScheme = getStorageScheme(dataModelId);
        storageScheme.setVarcfg(variables);
        saveOrUpdateByLinkedModeId(storageScheme);
    }

    /**
     * Copies the earliest task row of the source model into a new row linked to the target model,
     * and throws if the source has none. Column values are copied as stored, so no zero padding or
     * stripping is needed. No check is made for an existing target row; later lookups by
     * linkmodelid read the earliest by createtime.
     */
    public static void copyByLinkModelId(Long sourceLinkModelId,Long targetLinkModelId) {
        QFilter filter = new QFilter("linkmodelid", "=", sourceLinkModelId);
        DynamicObjectCollection results = QueryServiceHelper.query("epdm_undm_task",
                "id", new QFilter[] {filter}, "createtime asc");
        DynamicObject sourceResult = CollectionUtils.isEmpty(results) ? null : results.stream().findFirst().orElse(null);
        if(Objects.isNull(sourceResult)){
            throw new KDBizException(ResManager.loadKDString("未找到原始部署方案数据，linkmodelid: %s", "IntegratedModeUtils_4", "epm-epbs-business", sourceLinkModelId));
        }
        long sourceId = sourceResult.getLong("id");
        DynamicObject sourceCfg = BusinessDataServiceHelper.loadSingle(sourceId, "epdm_undm_task");
        DynamicObject newCfg = BusinessDataServiceHelper.newDynamicObject("epdm_undm_task");
        Long newId = DB.genGlobalLongId();
        newCfg.set("id", newId);
        newCfg.set("act", sourceCfg.get("act"));
        newCfg.set("type", sourceCfg.get("type"));
        newCfg.set("minute", sourceCfg.get("minute"));
        newCfg.set("hour", sourceCfg.get("hour"));
        newCfg.set("day", sourceCfg.get("day"));
        newCfg.set("month", sourceCfg.get("month"));
        newCfg.set("week", sourceCfg.get("week"));
        newCfg.set("content", sourceCfg.get("content"));
        newCfg.set("name", sourceCfg.get("name"));
        newCfg.set("number", sourceCfg.get("number"));
        newCfg.set("varcfg", sourceCfg.get("varcfg"));
        newCfg.set("linkmodelid", targetLinkModelId);
        newCfg.set("runstatus", sourceCfg.get("runstatus"));
        newCfg.set("depstatus", sourceCfg.get("depstatus"));
        newCfg.set("creatorid", RequestContext.get().getCurrUserId());
        newCfg.set("schedule", sourceCfg.get("schedule"));
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{newCfg});
        });
    }

    /**
     * Updates the earliest task row for the model, or delegates to save when there is none. On
     * update the full row is loaded and overwritten, and the modifier is set to the current user.
     * Unlike save, minute, hour, day and month are written as given, without addZero. Returns the
     * id of the row written.
     */
    public static Long saveOrUpdateByLinkedModeId(EPDM_UNDM_TASK item) {
        QFilter filter = new QFilter("linkmodelid", "=", IDUtils.toLong(item.getLinkmodelid()));
        DynamicObjectCollection results = QueryServiceHelper.query("epdm_undm_task",
                "id,content", new QFilter[] {filter}, "createtime asc");
        DynamicObject result = CollectionUtils.isEmpty(results) ? null : results.stream().findFirst().orElse(null);
        if(Objects.isNull(result)){
            return save(item);
        }
        long id = result.getLong("id");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "epdm_undm_task");
        cfg.set("act",item.getAct());
        cfg.set("type",item.getType());
        cfg.set("minute",item.getMinute());
        cfg.set("hour",item.getHour());
        cfg.set("day",item.getDay());
        cfg.set("month",item.getMonth());
        cfg.set("week",item.getWeek());
        cfg.set("content",item.getContent());
        cfg.set("name",item.getName());
        cfg.set("number",item.getNumber());
        cfg.set("varcfg",item.getVarcfg());
        cfg.set("linkmodelid",item.getLinkmodelid());
        cfg.set("runstatus",item.getRunstatus());
        cfg.set("depstatus",item.getDepstatus());
        cfg.set("modifierid", RequestContext.get().getCurrUserId());
        cfg.set("schedule",item.getSchedule());
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.update(cfg);
            OperationLogUtil.writeLog(EpbsIntegratedModelHelper.APP_ID,
                    EpbsIntegratedModelHelper.ENTITY_ID,
                    OperationTypeEnum.UPDATE,
                    OperationMsgUtil.getSaveSucTipWithNumber(item.getNumber())
            );
        });
        return id;
    }


    /**
     * An empty UiData is returned both when no config row exists and when its content is empty.
     * Otherwise the stored JSON is parsed.
     */
    public static UiData getUiData(Long modelId) {
        QFilter filter = new QFilter("linkrowid", "=", modelId);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "linkrowid,content",
                new QFilter[] {filter});
        if(!Objects.isNull(result)){
            String content = result.getString("content");
            return StringUtils.isEmpty(content) ? new UiData() : JSONUtils.parse(content, UiData.class);
        }
        return new UiData();
    }

    /**
     * 通过列定义和数据行集合来构建一个包含数据行的Map列表
     * 返回的Map中键是字段的名称，值是该字段在每行数据中的值。
     * @param columns 包含字段名称(name)和对应于数据行中的字段编号(code)的映射关系
     * @param rows 待处理的数据行，每行数据包含了一个或多个字段的信息。
     * @return 包含指定字段数据的行集合，每行以Map的形式表示，其中键是字段名称，值是字段对应的数据。
     */
    public static List<Map<String, Object>> convert2Map(List<IMColumn> columns, List<JSONObject> rows) {
        // Every value is stored as text, and a missing or null cell becomes "". For example,
        // column name "Amount" with code "c1" turns row {"c1": 5} into {"Amount": "5"}. Columns
        // sharing a name keep the last one.
        List<Map<String, Object>> list = new ArrayList<>(0);
        for(JSONObject jsonObject : rows) {
            Map<String, Object> map = new HashMap<>(0);
            for(IMColumn column : columns){
                String name = column.getName();
                String code = column.getCode();
                String value = Objects.toString(jsonObject.get(code), "");
                map.put(name,value);
            }
            list.add(map);
        }
        return list;
    }

    public static boolean tableExists(String number) {
        try {
            String conn = EPDMConstant.getDBRoute().getRouteKey();
            String table = number;
            // A "table@route" value selects a route: "t_x@r1" checks table "t_x" on route "r1".
            // "t_x@" splits into one part, so the whole text, "@" included, is checked on the
            // default route.
            if(number.contains("@") && number.split("@").length>1){
                conn = number.split("@")[1];
                table = number.split("@")[0];
            }
            AbsDataSource ds = EpbsDataSourceFactory.getDataSource(conn, true);
            // A data source obtained without a route is given the default EPDM route before the
            // DDL check.
            if(ds.dbRoute() == null){
                ds.setDbRoute(EPDMConstant.getDBRoute());
            }
            DDLWrapper ddlWrapper = DDLWrapper.factory(ds);
            return ddlWrapper.tableExists(ds, table);
        }
        catch (Exception e) {
            // Any failure, from lookup to DDL, is logged and reported as the table not existing.
            logger.error(e);
            return false;
        }
    }

    /**
     * 判断两个 JSON 字符串解析后的内容是否相等。
     * @param s1 JSON 字符串 1
     * @param s2 JSON 字符串 2
     * @return 如果两个 JSON 字符串解析后相等，则返回 true，否则返回 false
     */
    public static boolean equals(String s1, String s2){
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Compares parsed Jackson trees, so key order and whitespace do not matter, but
            // different numeric node types, such as 1 and 1.0, compare unequal. Unparsable JSON
            // yields false.
            return mapper.readTree(s1).equals(mapper.readTree(s2));
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    /**
     * 通过number获得物理表名称
     * @param number
     * @return
     */
    public static String getTableName(String number){
        // The "epdm" prefix test ignores case, but the number is kept as given. "Sales" gives
        // "t_epdm_Sales", and "EPDM_x" gives "t_EPDM_x".
        return "t_" + (number.toLowerCase().startsWith("epdm") ? number : "epdm_" + number);
    }

    /**
     * Returns a full field definition with defaults. Overwrite entries replace only keys the
     * defaults already contain, so unknown keys are dropped silently. The datatype default is
     * varchar unless overwrite supplies one.
     */
    public static Map<String,Object> buildField(String field, Map<String, Object> overwrite) {
        Map<String, Object> detail = new HashMap<>(0);
        detail.put("field", field);
        detail.put("content", field);
        detail.put("datatype", overwrite == null ? "varchar" : overwrite.getOrDefault("datatype", "varchar"));
        detail.put("label", DataModelHelper.transLabelValueByApi("1"));
        detail.put("standard", "0");
        detail.put("reftype", "other");
        detail.put("reffield", "");
        detail.put("ref", "");
        detail.put("showfields", field);
        detail.put("required", "N");
        detail.put("isprimary", "N");
        detail.put("type", "Title");
        detail.put("remark", "");
        detail.put("idxname", "");
        detail.put("idxord", 0);
        detail.put("isunique","N");
        detail.put("resMainId", 0L);
        if(null != overwrite && !overwrite.isEmpty()){
            overwrite.forEach((k,v) -> {
                if(detail.containsKey(k)){
                    detail.put(k, v);
                }
            });
        }
        return detail;
    }

    /**
     * 在 view 中保存数据模型的配置。
     *
     * @param view
     * @param config
     */
    public static void saveConfig(IFormView view, String config) {
        // The data model id comes from the view's "datamodel" custom parameter. Nothing is saved
        // when IDUtils.isNull holds for it.
        Long rowId = (Long) view.getFormShowParameter().getCustomParam("datamodel");
        if(!IDUtils.isNull(rowId)){
            saveConfig(rowId, config);
        }
    }


    /**
     * Upserts the config row for linkedId. The JSON is parsed only to get a number for the log
     * message, with the row id used when parsing returns null. Inserts and updates each run in a
     * TXUtils.requiresNew callback, and the operation log is written after the callback, with a
     * different operation type for each path.
     */
    public static void saveConfig(Long linkedId, String config) {
        try {
            UiData data = JSONUtils.parse(config, UiData.class);
            QFilter filter = new QFilter("linkrowid", "=", linkedId);
            DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content",
                    new QFilter[] {filter});
            if(Objects.isNull(result)){
                DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_dm_cps_model");
                Long id = DB.genGlobalLongId();
                cfg.set("id", id);
                cfg.set("linkrowid", linkedId);
                cfg.set("content", config);
                TXUtils.requiresNew(tx -> {
                    SaveServiceHelper.save(new DynamicObject[]{cfg});
                });
                String number = data == null ? id.toString() : data.getNumber();
                OperationLogUtil.writeLog(EpbsIntegratedModelHelper.APP_ID,
                        EpbsIntegratedModelHelper.ENTITY_ID,
                        OperationTypeEnum.SAVE,
                        OperationMsgUtil.getSaveSucTipWithNumber(number)
                );
            }else{
                TXUtils.requiresNew(tx -> {
                    // The existing row is reloaded inside the callback so only its content column
                    // is replaced before update.
                    DynamicObject row = BusinessDataServiceHelper.loadSingle(result.getLong("id"), "epdm_dm_cps_model");
                    row.set("content", config);
                    SaveServiceHelper.update(row);
                });
                String number = data == null ? result.getString("id") : data.getNumber();
                OperationLogUtil.writeLog(EpbsIntegratedModelHelper.APP_ID,
                        EpbsIntegratedModelHelper.ENTITY_ID,
                        OperationTypeEnum.UPDATE,
                        OperationMsgUtil.getSaveSucTipWithNumber(number)
                );
            }
        } catch (KDBizException ex) {
            throw ex;
        }
    }


    /**
     * Copies the source config text verbatim into a new row for the target, and throws if the
     * source has none. Any id or number inside the JSON still belongs to the source. Unlike
     * saveConfig, no operation log entry is written.
     */
    public static void copyConfig(Long sourceLinkedId, Long targetLinkedId) {
        QFilter filter = new QFilter("linkrowid", "=", sourceLinkedId);
        DynamicObject sourceResult = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content",
                new QFilter[] {filter});
        if(Objects.isNull(sourceResult)){
            throw new KDBizException(ResManager.loadKDString("未找到原始配置数据，linkrowid: %s", "IntegratedModeUtils_3", "epm-epbs-business",sourceLinkedId));
        }
        String config = sourceResult.getString("content");

        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_dm_cps_model");
        Long id = DB.genGlobalLongId();
        cfg.set("id", id);
        cfg.set("linkrowid", targetLinkedId);
        cfg.set("content", config);
        TXUtils.requiresNew(tx -> {
            SaveServiceHelper.save(new DynamicObject[]{cfg});
        });
    }

    /**
     * 将一个 FlowNodeSerialize 对象转换成另一种格式的 FlowNodeSerialize，
     * 其中将一些字段的操作类型为 'Average' 的字段，添加 'Count' 和 'Sum' 两个操作类型。
     * @param node 待转换实体
     * @return 转换后的实体
     */
    public static FlowNodeSerialize divConvertTransfer(FlowNodeSerialize node){
        // Works on a JSON deep copy and returns that copy only when the node has group summary
        // fields. Otherwise the original node object itself is returned. For example, summary
        // types [Average] become [Average, Count, Sum], and types already present are not added
        // twice.
        FlowNodeSerialize newNode = JSONUtils.parse(JSONUtils.toString(node), FlowNodeSerialize.class);
        if(newNode != null
                && node.getGroup() != null
                && !CollectionUtils.isEmpty(node.getGroup().getSummaryFields())){
            newNode.getGroup().getSummaryFields().forEach(x->{
                if(x.getSummaryType().contains(GroupBySummaryTypeEnum.Average)){
                    // 平均值依赖Count和Sum，缺少时补齐
                    if(!x.getSummaryType().contains(GroupBySummaryTypeEnum.Count)){
                        x.getSummaryType().add(GroupBySummaryTypeEnum.Count);
                    }
                    if(!x.getSummaryType().contains(GroupBySummaryTypeEnum.Sum)){
                        x.getSummaryType().add(GroupBySummaryTypeEnum.Sum);
                    }
                }
            });
            return newNode;
        }
        return node;
    }

    /**
     * 在给定的表字段列表和流节点序列化对象中筛选出已知变量的集合
     *
     * @param fields 包含表字段的列表
     * @param node   流节点序列化对象
     * @return 不是（自己）别名的字段编号的集合
     */
    public static Set<String> getKnownVars(List<TableField> fields, FlowNodeSerialize node) {
        // Keeps the numbers of fields whose source table differs from this node's alias, which
        // excludes fields the node itself produced, such as calc fields. Fields and alias that are
        // both null count as equal and are excluded. The set removes duplicate numbers.
        return fields.stream().filter(x->!Objects.equals(x.getFromTable(), node.getAliasNumber())).map(TableField::getNumber).collect(Collectors.toSet());
    }

    /**
     * 获取变量的名称与值映射
     * @param variables
     * @return
     */
    public static Map<String,Object> getVariableNumberValueMap(List<IMVariableConfig> variables){
        Map<String, Object> map = new HashMap<>(0);
        for(IMVariableConfig config : variables){
            if("v_period".equals(config.getNumber())){
                // Uses the server's current date. For example, November with offset 3 gives 14,
                // clamped to 12, which gives "M12"; January with offset -2 gives -1, clamped to 1,
                // which gives "M01".
                int monthValue = LocalDate.now().getMonthValue() + config.getValue().getOffset();
                // 保证monthValue始终在[1-12]之间
                monthValue = Math.max(1 ,Math.min(12, monthValue));
                map.put(config.getNumber(), String.format("M%02d", monthValue));
            }
            else if("v_year".equals(config.getNumber())){
                // The year variable is the current year plus the offset, as text, with no
                // clamping: offset -1 in 2024 gives "2023".
                map.put(config.getNumber(), (LocalDate.now().getYear() + config.getValue().getOffset()) + "");
            }
            else{
                // Any other variable maps to its member numbers as stored. Variables sharing a
                // number keep the last one in the list.
                map.put(config.getNumber(), config.getValue().getMemberNumbers());
            }
        }
        return map;
    }

    /**
     * 获取变量集合
     * @return
     */
    public static List<IMVariableConfig> getVariables(String dataModelId){
        // Variables come from the varcfg JSON of the model's earliest storage scheme. An empty
        // config or an empty parsed array gives an empty list, and disabled variables are dropped.
        EPDM_UNDM_TASK storageScheme = getStorageScheme(dataModelId);
        if(Strings.isNullOrEmpty(storageScheme.getVarcfg())){
            return new ArrayList<>(0);
        }
        List<IMVariableConfig> array = JSONUtils.parseArray(storageScheme.getVarcfg(), IMVariableConfig.class);
        if(CollectionUtils.isEmpty(array)){
            return new ArrayList<>(0);
        }
        return array.stream().filter(IMVariableConfig::isEnabled).collect(Collectors.toList());
    }
}
